// Stand-in for the data-binding runtime's DataBindingUtil (androidx.databinding), which is served
// only as an AAR. It also takes the place of the generated mapper that tells which binding class
// belongs to a layout.
package androidx.databinding;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import app.ui.display.DeviceInfoBindingImpl;

public class DataBindingUtil {

    /**
     * Sets the layout as the activity's content and returns the binding for it. The root of a
     * bound layout carries the tag "layout/NAME_0", which names the layout the binding was made
     * for.
     */
    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T setContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        View root = content.getChildAt(content.getChildCount() - 1);
        Object tag = root.getTag();
        String name = activity.getResources().getResourceEntryName(layoutId);
        if (!("layout/" + name + "_0").equals(tag)) {
            throw new IllegalArgumentException("The root of layout " + name + " has no binding tag, found " + tag);
        }
        switch (name) {
            case "activity_main":
                return (T) new DeviceInfoBindingImpl(null, root);
            default:
                throw new IllegalArgumentException("No binding class for layout " + name);
        }
    }
}
