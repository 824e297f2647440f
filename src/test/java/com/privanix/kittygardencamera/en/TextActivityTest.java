/*
 * Drives the text screen end to end. Typed text must appear in every font row, and the four colour
 * bars set the colour. Tapping a font row finishes the screen with the text, the colour parts and
 * the font name as result extras. A second screen, built after the first is destroyed, must show
 * the same bar positions, so the colour is kept between runs.
 */
package com.privanix.kittygardencamera.en;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.privanix.TestSupport;
import com.privanix.helper.FontUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TextActivityTest {

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
    }

    @Test
    public void colourAndFontComeBackAndTheColoursAreRemembered() {
        ActivityController<TextActivity> controller = Robolectric.buildActivity(TextActivity.class).setup();
        TextActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.previewView)).setText("Hello");
        // every font row shows the typed text at once, before any colour bar moves
        shadowOf(Looper.getMainLooper()).idle();
        ListView fonts = activity.findViewById(R.id.fontList);
        // The font list holds two fonts, and both rows are laid out as children, so each can be
        // checked for the typed text.
        assertEquals(2, fonts.getChildCount());
        for (int i = 0; i < fonts.getChildCount(); i++) {
            assertEquals("Hello", ((TextView) fonts.getChildAt(i)).getText().toString());
        }
        ((SeekBar) activity.findViewById(R.id.redBar)).setProgress(200);
        ((SeekBar) activity.findViewById(R.id.greenBar)).setProgress(100);
        ((SeekBar) activity.findViewById(R.id.blueBar)).setProgress(50);
        ((SeekBar) activity.findViewById(R.id.alphaBar)).setProgress(150);

        assertEquals(2, fonts.getAdapter().getCount());
        // Lays the list rows out again so that child 1 exists for the click that follows.
        shadowOf(fonts).populateItems();
        // Picks the second font, at position 1; the result's font name must map back to the object
        // the adapter holds at that same position.
        fonts.performItemClick(fonts.getChildAt(1), 1, 1);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // the keys CameraActivity and GalleryActivity read
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Hello", result.getStringExtra("text"));
        assertEquals(200, result.getIntExtra("red_color", 0));
        assertEquals(100, result.getIntExtra("green", 0));
        assertEquals(50, result.getIntExtra("blue", 0));
        assertEquals(150, result.getIntExtra("alpha", 0));
        // The font name is turned back into a font through FontUtils, and assertSame below
        // requires the very adapter item, not an equal copy.
        Object font = FontUtils.getInstance(activity).getFont(result.getStringExtra("font_name"));
        assertNotNull(font);
        assertSame(fonts.getAdapter().getItem(1), font);

        // The first screen is destroyed before the second is built, so the bar values can only
        // come from state that outlives the activity.
        controller.pause().stop().destroy();
        TextActivity again = Robolectric.buildActivity(TextActivity.class).setup().get();
        assertEquals(200, ((SeekBar) again.findViewById(R.id.redBar)).getProgress());
        assertEquals(100, ((SeekBar) again.findViewById(R.id.greenBar)).getProgress());
        assertEquals(50, ((SeekBar) again.findViewById(R.id.blueBar)).getProgress());
        assertEquals(150, ((SeekBar) again.findViewById(R.id.alphaBar)).getProgress());
    }
}
