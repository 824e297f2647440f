/*
 * Tests DecorationView by drawing it into a bitmap and reading pixel colours, with native graphics
 * so real images are drawn. Stickers come from the database as images 1 and 2 of group 1, which
 * draw red and blue, placed at given centres. Touches are single-pointer MotionEvents, and a
 * listener records the last event and counts selections. The tests cover hit-testing of the
 * topmost item, dragging, drawing order, duplicate, remove and remove-all, and the handle that
 * turns and scales the selected item.
 */
package com.privanix.views;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.camera.model.DecorationModel;
import com.privanix.TestSupport;
import com.privanix.contracts.IDecorSelectionListener;
import com.privanix.data.ImageHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DecorationViewTest {

    /**
     * Image ids in group 1; assertColour checks which channel dominates, not an exact colour.
     */
    private static final int RED = 1, BLUE = 2;

    private DecorationView view;
    /**
     * Starts empty, so a test that never fires the listener sees neither event.
     */
    private String lastEvent = "";
    private int selections;

    @Before
    public void setUp() {
        TestSupport.setUpDatabase(RuntimeEnvironment.getApplication());
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        view = new DecorationView(controller.get());
        view.setDecorSelectionListener(new IDecorSelectionListener() {
            public void decorItemSelected() {
                lastEvent = "selected";
                selections++;
            }

            public void decorItemDeselected() {
                lastEvent = "deselected";
            }
        });
        // The view is attached and the activity made visible so it is laid out, and getWidth and
        // getHeight are non-zero for assertColour.
        controller.get().setContentView(view);
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aTouchSelectsTheTopmostItemAndDragsIt_emptySpaceDeselects() {
        sticker(RED, 100, 100);
        sticker(BLUE, 100, 100);
        view.addText("I", 0, 255, 0, 255, Typeface.DEFAULT);
        // addImage with true and addText each select the new item, so three additions give three
        // selections.
        assertEquals(3, selections);

        // (300, 400) lies outside every item, so this touch deselects.
        touch(MotionEvent.ACTION_DOWN, 300, 400);
        assertEquals("deselected", lastEvent);

        // Red and blue both cover (100, 100); the touch must pick blue, added last and drawn on
        // top.
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        assertEquals("selected", lastEvent);
        // A move of (50, 150) carries blue to (150, 250), uncovering red at (100, 100); the green
        // text is expected at (200, 200).
        touch(MotionEvent.ACTION_MOVE, 150, 250);
        touch(MotionEvent.ACTION_UP, 150, 250);
        assertColour(Color.BLUE, 150, 250);
        assertColour(Color.RED, 100, 100);
        assertColour(Color.GREEN, 200, 200);
    }

    @Test
    public void moveUpAndDownChangeTheDrawingOrderAndStopAtTheEnds() {
        sticker(RED, 100, 100);
        sticker(BLUE, 140, 140);

        // Blue is selected and already topmost, so moving it up leaves blue on top at the overlap
        // (120, 120).
        view.moveSelectedItemUp();
        assertColour(Color.BLUE, 120, 120);
        // Moving blue down puts red on top; the second move down finds blue already at the bottom
        // and changes nothing.
        view.moveSelectedItemDown();
        assertColour(Color.RED, 120, 120);
        view.moveSelectedItemDown();
        assertColour(Color.RED, 120, 120);
        view.moveSelectedItemUp();
        assertColour(Color.BLUE, 120, 120);

        // delete with nothing selected removes nothing and leaves moving up working
        touch(MotionEvent.ACTION_DOWN, 300, 400);
        view.removeSelectedImage();
        assertColour(Color.BLUE, 120, 120);
        // Red spans 38 to 162 and blue 78 to 202, so (60, 60) lies only in red; selecting red and
        // moving it up puts it over blue.
        touch(MotionEvent.ACTION_DOWN, 60, 60);
        view.moveSelectedItemUp();
        assertColour(Color.RED, 120, 120);
    }

    @Test
    public void moveUpWithNothingSelectedKeepsTheOrder() {
        sticker(RED, 100, 100);
        sticker(BLUE, 140, 140);
        touch(MotionEvent.ACTION_DOWN, 300, 400);
        // With nothing selected, moving up must not reorder, so blue stays on top.
        view.moveSelectedItemUp();
        assertColour(Color.BLUE, 120, 120);
    }

    @Test
    public void emptyOrBlankTextAddsNothing() {
        view.addText("", 0, 255, 0, 255, Typeface.DEFAULT);
        view.addText("  ", 0, 255, 0, 255, Typeface.DEFAULT);
        // Neither call fires a selection, so no item was added.
        assertEquals(0, selections);
    }

    @Test
    public void paintRelativeViewDrawsWithoutItsImageFile() {
        Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // The view is drawn straight into a 100 by 100 bitmap without being laid out or attached.
        new PaintRelativeView(view.getContext()).draw(new Canvas(b));
        assertEquals(Color.BLUE, b.getPixel(10, 10));
    }

    @Test
    public void duplicateAndRemoveActOnTheSelectedItem_removeAllClearsEverything() {
        sticker(RED, 100, 100);
        sticker(BLUE, 140, 140);
        // (215, 215) is past blue's edge at 202, so it starts transparent.
        assertColour(Color.TRANSPARENT, 215, 215);

        // The copy is selected, making the third selection, and is drawn offset from blue so that
        // it covers (215, 215).
        view.duplicateSelectedImage();
        assertEquals(3, selections);
        assertColour(Color.BLUE, 215, 215);

        // Removing the copy deselects and leaves the original blue in place.
        view.removeSelectedImage();
        assertEquals("deselected", lastEvent);
        assertColour(Color.TRANSPARENT, 215, 215);
        assertColour(Color.BLUE, 120, 120);

        // With nothing selected after the removal, duplicate and remove do nothing: the count
        // stays 3 and blue remains.
        view.duplicateSelectedImage();
        view.removeSelectedImage();
        assertEquals(3, selections);
        assertColour(Color.BLUE, 120, 120);

        view.removeAllDecorations();
        assertColour(Color.TRANSPARENT, 120, 120);
        // After removeAllDecorations, nothing is left to select at the old spot.
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        assertEquals("deselected", lastEvent);
    }

    @Test
    public void theZoomHandleRotatesAndScalesTheSelectedItem() {
        // Blue spans 38 to 162 on both axes around its centre (100, 100).
        sticker(BLUE, 100, 100);
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_UP, 100, 100);

        // the handle sits on the top right corner (162, 38); turn it 45 degrees and twice as far
        touch(MotionEvent.ACTION_DOWN, 180, 60);
        // The pointer moves by (119, 64). Added to the corner, that gives (281, 102), which is
        // (181, 2) from the centre instead of (62, -62): a turn of about 45 degrees at about 2.06
        // times the distance.
        touch(MotionEvent.ACTION_MOVE, 299, 124);
        touch(MotionEvent.ACTION_UP, 299, 124);

        // Blue now reaches (230, 100), past its old edge at 162, while (200, 200) is left
        // uncovered and touching there deselects.
        assertColour(Color.BLUE, 230, 100);
        assertColour(Color.TRANSPARENT, 200, 200);
        touch(MotionEvent.ACTION_DOWN, 200, 200);
        assertEquals("deselected", lastEvent);
        touch(MotionEvent.ACTION_DOWN, 230, 100);
        assertEquals("selected", lastEvent);
    }

    private void sticker(int imageId, float x, float y) {
        DecorationModel dm = ImageHelper.getInstance(RuntimeEnvironment.getApplication()).getDecoration(1, imageId);
        dm.xPos = x;
        dm.yPos = y;
        // The position is set on the model before addImage, so the sticker is drawn centred there.
        view.addImage(dm, true);
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        // dispatchTouchEvent goes through the view's normal touch handling, so selection and drag
        // logic run as for a real touch.
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    private void assertColour(int expected, int x, int y) {
        // A fresh full-size bitmap per check, so it shows only the view's current drawing.
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        int p = b.getPixel(x, y);
        String msg = Integer.toHexString(p) + " at " + x + "," + y;
        if (expected == Color.TRANSPARENT) {
            // For transparent, only alpha is checked, so any colour with alpha 0 passes.
            assertEquals(msg, 0, Color.alpha(p));
        } else {
            // Picks the channel that should dominate. A pixel passes when that channel is above
            // 150 and no other is higher, e.g. (200, 40, 40) passes for red but (140, 20, 20)
            // fails.
            int c = expected == Color.RED ? Color.red(p) : expected == Color.GREEN ? Color.green(p) : Color.blue(p);
            assertTrue(msg, c > 150 && c == Math.max(Color.red(p), Math.max(Color.green(p), Color.blue(p))));
        }
    }
}
