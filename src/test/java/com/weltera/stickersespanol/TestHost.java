package com.weltera.stickersespanol;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import stickerserver.StickerServer;

/** Plays the parts of the device and the server that the start and the tests need. */
final class TestHost {
    /**
     * Static, so a single server is shared by every test in the run.
     */
    static StickerServer server;

    private TestHost() {
    }

    /** Starts the stand-in server once, points the app at it and empties external storage. */
    static void setUp() throws IOException {
        if (server == null) {
            server = new StickerServer();
        }
        // One folder for every test, set before MainActivity fixes its stickersDirectory once per run.
        Path storage = Paths.get("target/external-storage").toAbsolutePath();
        if (Files.exists(storage)) {
            try (Stream<Path> files = Files.walk(storage)) {
                // Walked in reverse order so files go before their folders, which would not delete
                // while still holding entries.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        Files.createDirectories(storage);
        // Every external-storage path the app builds falls under this folder.
        ShadowEnvironment.setExternalStorageDirectory(storage);
        MainActivity.stickersUrl = server.url();
        // Resets the app a test may have switched, so no other test inherits it.
        MainActivity.appQuery = "?app=" + MainActivity.appId;
        // The static set is cleared so ids left by an earlier test cannot count as pending.
        MainActivity.pendingDownloads.clear();
    }

    static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    /** As a user tapping "Allow" on the storage request. */
    static void grantStorage() {
        shadowOf(application()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Idles the main looper until the condition holds, as Volley and Picasso answer on other threads. */
    static void idleUntil(BooleanSupplier condition) {
        // Fails after ten seconds instead of hanging the run.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for the app");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep gives background threads time to post their answers.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle runs whatever was posted along with the condition becoming true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches the app as the manifest declares it and waits until the list shows the catalogue. */
    static MainActivity startList() {
        Intent launch = application().getPackageManager().getLaunchIntentForPackage(application().getPackageName());
        MainActivity activity = (MainActivity) Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ListView list = activity.findViewById(R.id.listPackStikers);
        // Waits until every row is laid out, since tests reach rows through getChildAt.
        idleUntil(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getCount());
        return activity;
    }

    /** The requests that the app enqueued to DownloadManager, which Robolectric only records. */
    static List<ShadowDownloadManager.ShadowRequest> recordedRequests() {
        ShadowDownloadManager manager = shadowOf((DownloadManager) application().getSystemService(Context.DOWNLOAD_SERVICE));
        List<ShadowDownloadManager.ShadowRequest> requests = new ArrayList<>();
        // Ids are taken as 0 up to the count minus one, which is also the order the requests were
        // enqueued.
        for (long id = 0; id < manager.getRequestCount(); id++) {
            requests.add(shadowOf(manager.getRequest(id)));
        }
        return requests;
    }

    /**
     * The device's DownloadManager: fetches the request from its URI, writes the file at its
     * destination and sends the completion broadcast. Returns the file written.
     */
    static File completeDownload(ShadowDownloadManager.ShadowRequest request) throws IOException {
        File destination = new File(request.getDestination().getPath());
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            // REPLACE_EXISTING lets a download overwrite a file a test already copied.
            Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        application().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, request.getId()));
        // Idling delivers the completion broadcast to the app's receiver.
        shadowOf(Looper.getMainLooper()).idle();
        return destination;
    }

    /** Completes every recorded request in the order enqueued. Returns the files written. */
    static List<File> completeDownloads() throws IOException {
        List<File> written = new ArrayList<>();
        for (ShadowDownloadManager.ShadowRequest request : recordedRequests()) {
            written.add(completeDownload(request));
        }
        return written;
    }

    /**
     * Depth-first search for the first Button. Returns null when the view holds none.
     */
    static Button button(View view) {
        if (view instanceof Button) {
            return (Button) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void tapRowButton(MainActivity main, int position) {
        ListView list = main.findViewById(R.id.listPackStikers);
        button(list.getChildAt(position)).performClick();
    }

    static File packFolder(String identifier) {
        // The same layout the app uses: sticker folder, then one folder per pack identifier.
        return new File(MainActivity.stickersDirectory + "/" + MainActivity.stickerFolderName, identifier);
    }

    static void copyPack(String identifier, String... files) throws IOException {
        packFolder(identifier).mkdirs();
        for (String file : files) {
            Path served = Paths.get("stubs/server/data/res", identifier, file);
            // Files.copy without options throws when the file already exists, so copying the same
            // file twice into a pack fails.
            Files.copy(served, new File(packFolder(identifier), file).toPath());
        }
    }
}
