/*
 * Sets a view to VISIBLE or GONE from a flag. goneIf and visibleIf are exact inverses of each
 * other.
 */
package app.device2;

import android.view.View;

public class ViewVisibility {

    public static void goneIf(View view, boolean condition) {
        view.setVisibility(condition ? View.GONE : View.VISIBLE);
    }

    public static void visibleIf(View view, boolean condition) {
        view.setVisibility(condition ? View.VISIBLE : View.GONE);
    }

}
