/*
 * Checks under Robolectric that pressing the close button of StopActivity leaves the activity
 * finishing.
 */
package net.pelrevex.display4.activities;

import static org.junit.Assert.assertTrue;

import net.pelrevex.displaypro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The stand-down notice closes the app's task. */
@RunWith(RobolectricTestRunner.class)
public class StopActivityTest {

    @Test
    public void closeEndsTheTask() {
        // setup() takes the activity through create, start and resume, so its layout and click
        // listener exist before the click.
        StopActivity stop = Robolectric.buildActivity(StopActivity.class).setup().get();
        stop.findViewById(R.id.btnStopClose).performClick();
        assertTrue(stop.isFinishing());
    }
}
