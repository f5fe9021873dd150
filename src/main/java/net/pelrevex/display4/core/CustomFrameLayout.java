/*
 * Frame layout that copies its own size into MediaPlayerActivity's static screenWidth and
 * screenHeight whenever either changes, and raises sizeChanged for the activity to act on.
 */
package net.pelrevex.display4.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import net.pelrevex.display4.activities.MediaPlayerActivity;

public class CustomFrameLayout extends FrameLayout {
    public CustomFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A zero width or height is ignored, so a collapsed layout never overwrites the last real
        // size; the flag is only set here, never cleared.
        if (w != 0 && w != MediaPlayerActivity.screenWidth) {
            MediaPlayerActivity.screenWidth = w;
            MediaPlayerActivity.sizeChanged = true;
        }

        if (h != 0 && h != MediaPlayerActivity.screenHeight) {
            MediaPlayerActivity.screenHeight = h;
            MediaPlayerActivity.sizeChanged = true;
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
