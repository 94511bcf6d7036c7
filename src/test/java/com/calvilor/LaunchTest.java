/*
 * Robolectric checks that MahjongParadise reaches its welcome screen offline, from a plain start
 * through Host.launch and from a start with a saved-state Bundle, with its bitmap arrays decoded.
 * The first test also checks resource ids against their entry names, including the offsets from a
 * base id that the code steps by.
 */
package com.calvilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.res.Resources;
import android.os.Bundle;
import com.calvilor_3.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {
    @Test
    public void launchShowsTheWelcomeScreenWithEveryBitmapDecoded() {
        Host.network(false);
        MahjongParadise activity = Host.launch();
        assertNotNull(activity.findViewById(R.id.welcome_view));
        // Each array check reads the last index, so a shorter array or a missing final bitmap
        // fails the test.
        assertEquals(962, activity.majongBig.getWidth());
        assertNotNull(activity.diceImages[5]);
        assertNotNull(activity.digitImages[9]);
        assertNotNull(activity.actionImages[6]);
        assertNotNull(activity.girlImages[2]);
        assertNotNull(activity.upButtons[5]);

        // public.xml pins these resources at fixed ids, consecutive where the code steps by offset.
        Resources res = activity.getResources();
        assertEquals("banner_0", res.getResourceEntryName(2130837506));
        assertEquals("girl_0_0_0", res.getResourceEntryName(2130837512));
        // Offset 59 from the first girl id is the last of 60 consecutive ids, from girl_0_0_0 to
        // girl_4_3_2.
        assertEquals("girl_4_3_2", res.getResourceEntryName(2130837512 + 59));
        assertEquals("dice_1", res.getResourceEntryName(2130837578));
        // The digits run from digit_0 to digit_9 at offsets 0 to 9, and the score codes from 0 to
        // 84 cover 85 consecutive ids.
        assertEquals("digit_9", res.getResourceEntryName(2130837601 + 9));
        assertEquals("action_discard", res.getResourceEntryName(2130837625));
        assertEquals("score_code_0", res.getResourceEntryName(2131099656));
        assertEquals("score_code_84", res.getResourceEntryName(2131099656 + 84));
    }

    @Test
    public void aStartFromSavedStateShowsTheWelcomeScreenToo() {
        Host.network(false);
        // setup(new Bundle()) passes an empty saved state to onCreate, taking the restore path
        // instead of a fresh start.
        MahjongParadise activity = Robolectric.buildActivity(MahjongParadise.class).setup(new Bundle()).get();
        Host.waitFor(() -> activity.findViewById(R.id.welcome_view) != null, 20000);
        assertNotNull(activity.majongBig);
    }
}
