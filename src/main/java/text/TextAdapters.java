package text;

import android.text.TextUtils;
import android.widget.TextView;

/**
 * Text setter the bindings use: the view's text is replaced only when it differs, so an
 * unchanged value causes no relayout. Null counts as empty.
 */
public class TextAdapters {

    public static void setText(TextView view, CharSequence text) {
        if (TextUtils.equals(text == null ? "" : text, view.getText())) {
            return;
        }
        view.setText(text);
    }
}
