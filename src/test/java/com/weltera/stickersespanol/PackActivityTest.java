/*
 * Robolectric tests for opening the pack screen from a list row. They check the screen's name,
 * publisher, tray image and sticker grid, the Up button that closes it, and that a row tap opens
 * nothing while a pack is installing.
 */
package com.weltera.stickersespanol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The pack screen, opened from a row of the list. */
@RunWith(RobolectricTestRunner.class)
public class PackActivityTest {

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
        TestHost.grantStorage();
    }

    @Test
    public void rowTapOpensPackScreenAndUpClosesIt() {
        MainActivity main = TestHost.startList();
        ListView list = main.findViewById(R.id.listPackStikers);
        // Tapping row 0 only records the started intent, and the test builds PackActivity from
        // that intent to run the screen.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(PackActivity.class.getName(), opened.getComponent().getClassName());

        PackActivity pack = Robolectric.buildActivity(PackActivity.class, opened).setup().get();
        assertTrue(pack.getSupportActionBar().isShowing());
        assertEquals("Saludos", ((TextView) pack.findViewById(R.id.pack_name)).getText().toString());
        assertEquals("Weltera", ((TextView) pack.findViewById(R.id.author)).getText().toString());
        ImageView tray = pack.findViewById(R.id.tray_image);
        // The tray loads off the main thread, so the test idles until the ImageView has a drawable
        // or the ten-second limit passes.
        TestHost.idleUntil(() -> tray.getDrawable() != null);

        RecyclerView grid = pack.findViewById(R.id.recyclerStickers);
        List<String> expected = new ArrayList<>();
        for (int i = 1; i <= 6; i++) {
            expected.add(TestHost.server.url() + "1/0" + i + ".webp");
        }
        assertEquals(6, grid.getAdapter().getItemCount());
        // The adapter's private stickerUrls must list pack 1's six sticker URLs in file order.
        assertEquals(expected, ReflectionHelpers.getField(grid.getAdapter(), "stickerUrls"));

        // android.R.id.home is the action bar's Up item, and clicking it must finish the activity.
        shadowOf(pack).clickMenuItem(android.R.id.home);
        assertTrue(pack.isFinishing());
    }

    @Test
    public void rowTapWhileInstallingShowsWait() {
        MainActivity main = TestHost.startList();
        // Setting installing directly stands for a download in progress, so the tap must start
        // nothing and must toast installingWait.
        main.installing = true;
        ListView list = main.findViewById(R.id.listPackStikers);
        list.performItemClick(list.getChildAt(1), 1, 0);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.installingWait), ShadowToast.getTextOfLatestToast());
    }
}
