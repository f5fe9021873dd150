// Stand-in for androidx.constraintlayout.widget.ConstraintLayout, whose AAR resources do not link
// with this build's aapt. A plain container: children are placed as in a FrameLayout, and
// constraint attributes in a layout are not read.
package androidx.constraintlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ConstraintLayout extends FrameLayout {

    public ConstraintLayout(Context context) {
        super(context);
    }

    public ConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
