/*
 * Robolectric tests for adding a pack to WhatsApp from a list row button and from the pack screen.
 * Each test starts the list through TestHost and taps a button. It then checks the URIs enqueued
 * to the shadow DownloadManager, the toasts, the installing flag and the intent started for
 * result. Downloads finish only when TestHost.completeDownload writes the file and sends the
 * completion broadcast, so each test chooses the completion order.
 */
package com.weltera.stickersespanol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** Adding a pack to WhatsApp: the buttons, the downloads and the WhatsApp step. */
@RunWith(RobolectricTestRunner.class)
public class AddPackTest {

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
        TestHost.grantStorage();
    }

    /**
     * Returns the URIs of the requests recorded so far in id order, since recordedRequests walks
     * ids from 0 upward.
     */
    static List<String> requestedUris() {
        List<String> uris = new ArrayList<>();
        for (ShadowDownloadManager.ShadowRequest request : TestHost.recordedRequests()) {
            uris.add(request.getUri().toString());
        }
        return uris;
    }

    @Test
    public void rowButtonDownloadsMissingFilesThenHandsPackToWhatsApp() throws Exception {
        MainActivity main = TestHost.startList();
        // The tray is already on disk, so only the six sticker files of pack 1 are expected in the
        // queue, not tray.png.
        TestHost.copyPack("1", "tray.png");
        TestHost.tapRowButton(main, 0);

        List<String> expected = new ArrayList<>();
        for (int i = 1; i <= 6; i++) {
            expected.add(TestHost.server.url() + "1/0" + i + ".webp");
        }
        assertEquals(expected, requestedUris());
        assertTrue(main.installing);
        assertEquals("Saludos " + main.getString(R.string.download_message), ShadowToast.getTextOfLatestToast());

        // Completing all six requests in order writes 06.webp last. Only after that last
        // completion does installing drop to false and the WhatsApp intent start.
        List<File> written = TestHost.completeDownloads();
        assertEquals(new File(TestHost.packFolder("1"), "06.webp"), written.get(5));
        assertTrue(written.get(5).length() > 0);
        assertEquals(main.getString(R.string.download_completed), ShadowToast.getTextOfLatestToast());
        assertFalse(main.installing);
        Intent whatsApp = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", whatsApp.getAction());
        assertEquals("1", whatsApp.getStringExtra("sticker_pack_id"));
        assertEquals("com.weltera.stickersespanol.stickercontentprovider", whatsApp.getStringExtra("sticker_pack_authority"));
        assertEquals("Saludos", whatsApp.getStringExtra("sticker_pack_name"));
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void packGoesToWhatsAppOnlyAfterItsLastDownloadCompletes() throws Exception {
        MainActivity main = TestHost.startList();
        TestHost.tapRowButton(main, 1);
        List<ShadowDownloadManager.ShadowRequest> requests = TestHost.recordedRequests();
        // Pack 2 has nothing on disk, so its tray and three stickers make four requests.
        assertEquals(4, requests.size());

        // The file enqueued last finishes first.
        TestHost.completeDownload(requests.get(3));
        // Completion runs 3, 0, 1, 2. No intent may appear after the first three completions, and
        // the completion of request 2, the last outstanding one, releases it.
        for (int i = 0; i < 3; i++) {
            assertNull(shadowOf(main).getNextStartedActivityForResult());
            assertTrue(main.installing);
            TestHost.completeDownload(requests.get(i));
        }
        assertEquals("2", shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra("sticker_pack_id"));
        assertFalse(main.installing);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void packScreenButtonAddsItsPack() {
        MainActivity main = TestHost.startList();
        ListView list = main.findViewById(R.id.listPackStikers);
        // Tapping row 1 only records the intent. The test then builds PackActivity from it, and
        // its add button is the first Button found in a depth-first walk of the content view.
        list.performItemClick(list.getChildAt(1), 1, 0);
        PackActivity pack = Robolectric.buildActivity(PackActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TestHost.button(pack.findViewById(android.R.id.content)).performClick();

        String url = TestHost.server.url();
        List<String> expected = new ArrayList<>();
        // From the pack screen with nothing on disk, the tray is expected before the stickers.
        expected.add(url + "2/tray.png");
        expected.add(url + "2/01.webp");
        expected.add(url + "2/02.webp");
        expected.add(url + "2/03.webp");
        assertEquals(expected, requestedUris());
        assertEquals("Fútbol " + main.getString(R.string.download_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void packWithAllFilesPresentGoesToWhatsAppAtOnce() throws Exception {
        MainActivity main = TestHost.startList();
        TestHost.copyPack("2", "tray.png", "01.webp", "02.webp", "03.webp");
        TestHost.tapRowButton(main, 1);
        assertEquals(0, requestedUris().size());
        assertEquals("2", shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra("sticker_pack_id"));

        // Without WhatsApp nothing takes the intent.
        shadowOf(TestHost.application()).checkActivities(true);
        TestHost.tapRowButton(main, 1);
        assertEquals(main.getString(R.string.error_adding_sticker_pack), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileNameLeavingStickerFolderIsNotEnqueued() {
        // appQuery is set before startList so the first catalogue fetch uses it, and
        // TestHost.setUp resets it for the next test. For this catalogue only these two files of
        // pack 3 may be enqueued.
        MainActivity.appQuery = "?app=5";
        MainActivity main = TestHost.startList();
        TestHost.tapRowButton(main, 0);
        String url = TestHost.server.url();
        List<String> expected = new ArrayList<>();
        expected.add(url + "3/tray.png");
        expected.add(url + "3/01.webp");
        assertEquals(expected, requestedUris());
    }

    @Test
    public void foreignCompletionBroadcastBeforeAnyEnqueueIsIgnored() {
        MainActivity main = TestHost.startList();
        // Id 42 was never enqueued, so the receiver must neither toast nor start WhatsApp. Idling
        // the main looper delivers the broadcast before the checks.
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 42L));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }
}
