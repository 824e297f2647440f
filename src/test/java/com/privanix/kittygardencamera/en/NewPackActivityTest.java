/*
 * Checks that NewPackActivity shows the stickers of the group named by its GROUP_ID extra,
 * read-only and with a working close button, and that CameraSettings opens. Each test reads the
 * database that TestSupport builds before it. In that database group 2 holds two stickers and
 * group 20 holds none.
 */
package com.privanix.kittygardencamera.en;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import com.privanix.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewPackActivityTest {

    @Before
    public void setUp() {
        // Rebuilt before every test, so counts such as the two stickers of group 2 do not depend
        // on what an earlier test wrote.
        TestSupport.setUpDatabase(RuntimeEnvironment.getApplication());
    }

    @Test
    public void showsTheGroupsStickersNotSelectableAndCloseFinishes() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewPackActivity.class).putExtra("GROUP_ID", 2);
        NewPackActivity activity = Robolectric.buildActivity(NewPackActivity.class, intent).setup().get();
        // Runs whatever the activity queued on the main thread, so the adapter is filled before
        // the grid is counted.
        shadowOf(Looper.getMainLooper()).idle();

        GridView grid = activity.findViewById(R.id.gridView);
        assertEquals(2, grid.getAdapter().getCount());
        // The grid gets no layout pass here, so child views exist only after this call; without it
        // getChildAt(0) would be null.
        shadowOf(grid).populateItems();
        // performItemClick returns false when no item-click listener is set, so false proves that
        // a sticker here cannot be picked.
        assertFalse(grid.performItemClick(grid.getChildAt(0), 0, 0));
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.closeBtn).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aGroupWithNoStickersNorPreviewsYetShowsAnEmptyGrid() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewPackActivity.class).putExtra("GROUP_ID", 20);
        NewPackActivity activity = Robolectric.buildActivity(NewPackActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((GridView) activity.findViewById(R.id.gridView)).getAdapter().getCount());
    }

    @Test
    public void withoutAGroupItFinishes() {
        // With no GROUP_ID extra there is no group to show, and the activity finishes during
        // setup.
        NewPackActivity activity = Robolectric.buildActivity(NewPackActivity.class).setup().get();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cameraSettingsOpens() {
        CameraSettings settings = Robolectric.buildActivity(CameraSettings.class).setup().get();
        assertNotNull(settings.findViewById(R.id.rootView));
        assertFalse(settings.isFinishing());
    }
}
