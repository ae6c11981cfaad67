/*
 * Walks through the app as a user would under Robolectric and prints each step. It covers the pack
 * list with tray and preview URLs, the first pack's screen, the add-to-WhatsApp downloads, and
 * what WhatsApp would then read from the content provider. It asserts nothing, so a failure shows
 * only as an exception, such as calling moveToFirst on a null cursor.
 */
package com.weltera.stickersespanol;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: runs the app under Robolectric against the stand-in server as a user would, and
 * prints what its screens show. Not part of the test run: mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        TestHost.setUp();
        TestHost.grantStorage();
        System.out.println("Servidor de stickers: " + MainActivity.stickersUrl);
        MainActivity main = TestHost.startList();
        ListView list = main.findViewById(R.id.listPackStikers);
        System.out.println("== Lista de packs ==");
        for (int i = 0; i < list.getCount(); i++) {
            StickerPack pack = (StickerPack) list.getItemAtPosition(i);
            System.out.println(((TextView) list.getChildAt(i).findViewById(R.id.textView3)).getText() + " | "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.textView2)).getText());
            System.out.println("  bandeja: " + pack.getProfileImage());
            // Empty preview slots are empty strings, printed as (vacía) so they stay visible in
            // the output.
            for (String preview : new String[]{pack.getImage1(), pack.getImage2(), pack.getImage3(), pack.getImage4(), pack.getImage5()}) {
                System.out.println("  vista previa: " + (preview.isEmpty() ? "(vacía)" : preview));
            }
        }

        list.performItemClick(list.getChildAt(0), 0, 0);
        // The intent that the row tap started is replayed into a PackActivity built and set up
        // here.
        PackActivity packScreen = Robolectric.buildActivity(PackActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        System.out.println("== Pantalla del pack ==");
        System.out.println(((TextView) packScreen.findViewById(R.id.pack_name)).getText() + " | "
                + ((TextView) packScreen.findViewById(R.id.author)).getText() + " | bandeja: " + packScreen.findPack("1").getTrayImageUrl());
        RecyclerView grid = packScreen.findViewById(R.id.recyclerStickers);
        for (Object sticker : (Iterable<?>) ReflectionHelpers.getField(grid.getAdapter(), "stickerUrls")) {
            System.out.println("  sticker: " + sticker);
        }
        shadowOf(packScreen).clickMenuItem(android.R.id.home);

        System.out.println("== Añadir a WhatsApp (botón de la primera fila) ==");
        TestHost.tapRowButton(main, 0);
        System.out.println("aviso: " + ShadowToast.getTextOfLatestToast());
        // completeDownloads fetches every enqueued file over HTTP and sends the completion
        // broadcasts in enqueue order. The toast printed after it is the completion message.
        for (File file : TestHost.completeDownloads()) {
            System.out.println("  descargado: " + file + " (" + file.length() + " bytes)");
        }
        System.out.println("aviso: " + ShadowToast.getTextOfLatestToast());
        // The intent started for result carries the authority and pack id that build the provider
        // URIs below.
        Intent whatsApp = shadowOf(main).getNextStartedActivityForResult().intent;
        System.out.println("intent: " + whatsApp.getAction() + " " + whatsApp.getExtras());

        System.out.println("== Lo que WhatsApp lee del proveedor ==");
        ContentResolver resolver = main.getContentResolver();
        String base = "content://" + whatsApp.getStringExtra("sticker_pack_authority") + "/";
        String id = whatsApp.getStringExtra("sticker_pack_id");
        try (Cursor metadata = resolver.query(Uri.parse(base + "metadata/" + id), null, null, null, null)) {
            metadata.moveToFirst();
            for (int i = 0; i < metadata.getColumnCount(); i++) {
                System.out.println("  " + metadata.getColumnName(i) + " = " + metadata.getString(i));
            }
            // The tray file name comes from the sticker_pack_icon column, so the asset opened is
            // whatever file the metadata names.
            printAsset(resolver, base + "stickers_asset/" + id + "/" + metadata.getString(metadata.getColumnIndex("sticker_pack_icon")));
        }
        try (Cursor stickers = resolver.query(Uri.parse(base + "stickers/" + id), null, null, null, null)) {
            while (stickers.moveToNext()) {
                // Column 0 of a stickers row is the file name and column 1 holds the emojis joined
                // by commas.
                System.out.println("  sticker " + stickers.getString(0) + " emojis " + stickers.getString(1));
                printAsset(resolver, base + "stickers_asset/" + id + "/" + stickers.getString(0));
            }
        }
    }

    /**
     * Opens a provider asset read-only and prints its byte count. Try-with-resources closes both
     * the descriptor and its stream.
     */
    private static void printAsset(ContentResolver resolver, String uri) throws Exception {
        try (AssetFileDescriptor file = resolver.openAssetFileDescriptor(Uri.parse(uri), "r");
             InputStream in = file.createInputStream()) {
            System.out.println("    " + uri + ": " + in.readAllBytes().length + " bytes");
        }
    }
}
