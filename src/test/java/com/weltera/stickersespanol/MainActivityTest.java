/*
 * Robolectric tests for the list screen: the catalogue it fetches and shows, the copy of that
 * catalogue saved as contents.json, swipe-to-refresh, and the storage permission request. Most
 * tests grant storage first and use TestHost.startList, which waits until every list row is laid
 * out. The permission test instead builds the activity itself so it can see the request.
 */
package com.weltera.stickersespanol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The pack list, its refresh and the storage permission. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
    }

    @Test
    public void listShowsServedPacksAndKeepsCatalogue() throws Exception {
        TestHost.grantStorage();
        MainActivity activity = TestHost.startList();
        assertNotNull(activity.findViewById(R.id.Swipe));
        assertNotNull(activity.findViewById(R.id.adView));
        ListView list = activity.findViewById(R.id.listPackStikers);
        // The app-4 catalogue holds two packs, and row 1 shows the second pack's name and
        // publisher.
        assertEquals(2, list.getCount());

        View row = list.getChildAt(1);
        assertEquals("Fútbol", ((TextView) row.findViewById(R.id.textView3)).getText().toString());
        assertEquals("Ana Pérez", ((TextView) row.findViewById(R.id.textView2)).getText().toString());
        StickerPack pack = (StickerPack) list.getItemAtPosition(1);
        assertEquals(TestHost.server.url() + "2/tray.png", pack.getProfileImage());
        assertEquals(TestHost.server.url() + "2/03.webp", pack.getImage3());
        // Pack 2 has three stickers, so the fourth and fifth preview slots hold empty strings,
        // while pack 1 fills all five.
        assertEquals("", pack.getImage4());
        assertEquals("", pack.getImage5());
        assertEquals(TestHost.server.url() + "1/05.webp", ((StickerPack) list.getItemAtPosition(0)).getImage5());

        // The catalogue is saved under .appSticker4 in the stickers directory. Comparing the
        // toString of both parsed objects ignores formatting differences from the served file.
        File contents = new File(MainActivity.stickersDirectory + "/.appSticker4", MainActivity.contentsFileName);
        String served = new String(Files.readAllBytes(Paths.get("stubs/server/data/app-4.json")), StandardCharsets.UTF_8);
        String written = new String(Files.readAllBytes(contents.toPath()), StandardCharsets.UTF_8);
        assertEquals(new JSONObject(served).toString(), new JSONObject(written).toString());
    }

    @Test
    public void listShowsWhenCatalogueCannotBeSaved() {
        TestHost.grantStorage();
        // A folder where contents.json should go makes its write fail.
        File contents = new File(MainActivity.stickersDirectory + "/.appSticker4", MainActivity.contentsFileName);
        // The list must still show both packs, and the directory must be left where contents.json
        // would have gone.
        contents.mkdirs();
        MainActivity activity = TestHost.startList();
        assertEquals(2, ((ListView) activity.findViewById(R.id.listPackStikers)).getCount());
        assertTrue(contents.isDirectory());
    }

    @Test
    public void refreshFetchesCatalogueAgainUnlessInstalling() {
        TestHost.grantStorage();
        MainActivity activity = TestHost.startList();
        ListView list = activity.findViewById(R.id.listPackStikers);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.Swipe);
        // The listener is read from SwipeRefreshLayout's private mListener field, so onRefresh can
        // be called directly without a swipe gesture.
        SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(swipe, "mListener");

        Object shown = list.getAdapter();
        int requests = TestHost.server.catalogueRequests.get();
        refresh.onRefresh();
        // A new adapter shows that the refreshed catalogue arrived, and the server's counter
        // confirms exactly one more catalogue request.
        TestHost.idleUntil(() -> list.getAdapter() != shown);
        assertEquals(requests + 1, TestHost.server.catalogueRequests.get());
        assertEquals(2, list.getCount());

        // While installing is true, a refresh must neither reach the server nor replace the
        // adapter.
        activity.installing = true;
        Object rebuilt = list.getAdapter();
        refresh.onRefresh();
        // A plain idle is used rather than idleUntil, because nothing should change and waiting
        // for a change would time out.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(requests + 1, TestHost.server.catalogueRequests.get());
        assertSame(rebuilt, list.getAdapter());
    }

    @Test
    public void storagePermissionIsAskedAndItsAnswerHandled() {
        // Storage was not granted, so setup asks for WRITE_EXTERNAL_STORAGE with request code
        // 1000.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1000, asked.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);

        // Denial shows permission_fail, yet the list is still expected to fill, as the following
        // wait shows.
        activity.onRequestPermissionsResult(1000, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permission_fail), ShadowToast.getTextOfLatestToast());

        ListView list = activity.findViewById(R.id.listPackStikers);
        TestHost.idleUntil(() -> list.getAdapter() != null);
        Object shown = list.getAdapter();
        int requests = TestHost.server.catalogueRequests.get();
        // Granting triggers one more catalogue fetch, seen as a new adapter and a counter one
        // higher.
        activity.onRequestPermissionsResult(1000, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        TestHost.idleUntil(() -> list.getAdapter() != shown);
        assertEquals(requests + 1, TestHost.server.catalogueRequests.get());
    }
}
