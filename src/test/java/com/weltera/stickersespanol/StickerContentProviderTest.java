/*
 * Robolectric tests that query the sticker content provider through a ContentResolver, as WhatsApp
 * does. setUp lays pack 1's tray and first sticker into the sticker folder and copies the app-4
 * catalogue in as contents.json, so the provider reads files laid out as the app writes them. The
 * helpers build URIs under the provider authority, and open returns null when the provider gives
 * no descriptor.
 */
package com.weltera.stickersespanol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The content provider that WhatsApp reads, on files laid out as the app writes them. */
@RunWith(RobolectricTestRunner.class)
public class StickerContentProviderTest {
    private static final String AUTHORITY = "content://com.weltera.stickersespanol.stickercontentprovider/";
    private ContentResolver resolver;
    private File folder;

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
        resolver = TestHost.application().getContentResolver();
        // This is the same folder that TestHost.packFolder builds on, so copyPack places files
        // where the provider looks.
        folder = new File(MainActivity.stickersDirectory, MainActivity.stickerFolderName);
        TestHost.copyPack("1", "tray.png", "01.webp");
        Files.copy(Paths.get("stubs/server/data/app-4.json"), new File(folder, MainActivity.contentsFileName).toPath());
    }

    private Cursor query(String path) {
        return resolver.query(Uri.parse(AUTHORITY + path), null, null, null, null);
    }

    private byte[] open(String path) throws Exception {
        // A refused asset shows up as a null descriptor, so the helper passes null through instead
        // of reading.
        AssetFileDescriptor file = resolver.openAssetFileDescriptor(Uri.parse(AUTHORITY + path), "r");
        if (file == null) {
            return null;
        }
        try (InputStream in = file.createInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void servesMetadataAndStickersOfThePacks() {
        Cursor all = query("metadata");
        assertEquals(2, all.getCount());
        // A whole-table query returns one row per pack in the catalogue, each with ten columns.
        assertEquals(10, all.getColumnCount());
        all.moveToFirst();
        assertEquals("1", all.getString(all.getColumnIndex("sticker_pack_identifier")));
        assertEquals("Saludos", all.getString(all.getColumnIndex("sticker_pack_name")));
        assertEquals("Weltera", all.getString(all.getColumnIndex("sticker_pack_publisher")));
        assertEquals("tray.png", all.getString(all.getColumnIndex("sticker_pack_icon")));
        assertEquals("stickers@weltera.example", all.getString(all.getColumnIndex("sticker_pack_publisher_email")));
        assertEquals("https://weltera.example/licencia", all.getString(all.getColumnIndex("sticker_pack_license_agreement_website")));
        assertTrue(all.getString(all.getColumnIndex("android_play_store_link")).endsWith("id=com.weltera.stickersespanol"));

        Cursor one = query("metadata/2");
        assertEquals(1, one.getCount());
        one.moveToFirst();
        assertEquals("Fútbol", one.getString(one.getColumnIndex("sticker_pack_name")));
        // An unknown identifier yields an empty cursor rather than null or an exception, and the
        // stickers query below behaves the same way.
        assertEquals(0, query("metadata/9").getCount());

        Cursor stickers = query("stickers/1");
        assertEquals(6, stickers.getCount());
        stickers.moveToFirst();
        assertEquals("01.webp", stickers.getString(0));
        // A sticker's emojis come back as one string joined by commas, in catalogue order.
        assertEquals("👋,😀", stickers.getString(1));
        assertEquals(0, query("stickers/9").getCount());

        // The metadata table and a pack's sticker list get dir types, while a single pack gets an
        // item type. Assets are typed image/png for the tray and image/webp for a sticker.
        assertEquals("vnd.android.cursor.dir/vnd.com.weltera.stickersespanol.stickercontentprovider.metadata", resolver.getType(Uri.parse(AUTHORITY + "metadata")));
        assertEquals("vnd.android.cursor.item/vnd.com.weltera.stickersespanol.stickercontentprovider.metadata", resolver.getType(Uri.parse(AUTHORITY + "metadata/1")));
        assertEquals("vnd.android.cursor.dir/vnd.com.weltera.stickersespanol.stickercontentprovider.stickers", resolver.getType(Uri.parse(AUTHORITY + "stickers/1")));
        assertEquals("image/png", resolver.getType(Uri.parse(AUTHORITY + "stickers_asset/1/tray.png")));
        assertEquals("image/webp", resolver.getType(Uri.parse(AUTHORITY + "stickers_asset/1/01.webp")));
    }

    @Test
    public void opensOnlyTheFilesAPackLists() throws Exception {
        // A metadata query runs first here, while servesFilesOfANewPackBeforeAnyQuery covers
        // opening without one.
        query("metadata");
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/res/1/tray.png")), open("stickers_asset/1/tray.png"));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/res/1/01.webp")), open("stickers_asset/1/01.webp"));
        // secret.txt lies in pack 1's folder but no pack lists it, so opening it must give null.
        // Pack 9 is unknown and also gives null.
        Files.write(new File(folder, "1/secret.txt").toPath(), "x".getBytes(StandardCharsets.UTF_8));
        assertNull(open("stickers_asset/1/secret.txt"));
        assertNull(open("stickers_asset/9/tray.png"));
    }

    @Test
    public void servesFilesOfANewPackBeforeAnyQuery() throws Exception {
        // A pack that no query has seen, as when the provider's process starts again.
        TestHost.copyPack("1", "02.webp");
        // Pack 1's folder is renamed to nuevo and contents.json is rewritten with a single pack of
        // that id, so the files match only the new catalogue.
        new File(folder, "1").renameTo(new File(folder, "nuevo"));
        String pack = "{\"sticker_packs\": [{\"identifier\": \"nuevo\", \"name\": \"Nuevo\", \"publisher\": \"Weltera\","
                + " \"tray_image_file\": \"tray.png\", \"stickers\": [{\"image_file\": \"02.webp\", \"emojis\": []}]}]}";
        Files.write(new File(folder, MainActivity.contentsFileName).toPath(), pack.getBytes(StandardCharsets.UTF_8));
        assertEquals("image/webp", resolver.getType(Uri.parse(AUTHORITY + "stickers_asset/nuevo/02.webp")));
        // The nuevo tray is the tray copied for pack 1, so its bytes are compared with pack 1's
        // served tray.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/res/1/tray.png")), open("stickers_asset/nuevo/tray.png"));
    }

    @Test
    public void unreadableContentsJsonFails() throws Exception {
        File contents = new File(folder, MainActivity.contentsFileName);
        // A pack with only an identifier lacks the required keys, so the query must throw with the
        // contents.json message prefix.
        Files.write(contents.toPath(), "{\"sticker_packs\": [{\"identifier\": \"1\"}]}".getBytes(StandardCharsets.UTF_8));
        try {
            query("metadata");
            fail("a pack without its fields was served");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("contents.json file has some issues"));
        }
        // Deleting the file must fail in the same way rather than return an empty cursor.
        contents.delete();
        try {
            query("metadata");
            fail("a missing contents.json was served");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("contents.json file has some issues"));
        }
    }
}
