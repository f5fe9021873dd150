package callback;

import android.view.View;

/**
 * Click listener a binding hands to its views: a click calls back the binding with the id this
 * listener was made with, so one binding can tell its listeners apart.
 */
public final class ClickHandler implements View.OnClickListener {

    public interface ClickCallback {
        void onClick(int callbackId, View view);
    }

    private final ClickCallback callback;

    private final int callbackId;

    public ClickHandler(ClickCallback callback, int callbackId) {
        this.callback = callback;
        this.callbackId = callbackId;
    }

    @Override
    public void onClick(View view) {
        callback.onClick(callbackId, view);
    }
}
