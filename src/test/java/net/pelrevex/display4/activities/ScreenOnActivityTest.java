/*
 * Tests that the wake-up activity sets the window flags to turn the screen on, show over the lock
 * screen and keep the screen on, and that it finishes by itself after ten seconds.
 */
package net.pelrevex.display4.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Started by intent: wakes the screen over the lock screen for ten seconds. */
@RunWith(RobolectricTestRunner.class)
public class ScreenOnActivityTest {

    @Test
    public void wakesTheScreenForTenSeconds() {
        ScreenOnActivity screen = Robolectric.buildActivity(ScreenOnActivity.class).setup().get();
        int wake = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // Masking with the three flags checks that all three are set, whatever other flags the
        // window has.
        assertEquals(wake, screen.getWindow().getAttributes().flags & wake);

        // The activity must still be open at 9 s. After one more second it must be finishing,
        // which bounds the timeout to between 9 and 10 s.
        ShadowLooper.idleMainLooper(9000, TimeUnit.MILLISECONDS);
        assertFalse(screen.isFinishing());
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertTrue(screen.isFinishing());
    }
}
