/*
 * SurfaceView with only the constructor used when inflating from XML layouts.
 */
package net.pelrevex.display4.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class CustomSurfaceView extends SurfaceView {
    public CustomSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
