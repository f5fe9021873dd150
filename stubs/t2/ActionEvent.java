// Stand-in for the Play services vision Barcode (renamed t2.ActionEvent): one decoded code, its
// text and where it lies in the frame.
package t2;

import android.graphics.Rect;

public class ActionEvent {

    public final String text;

    private final Rect boundingBox;

    public ActionEvent(String text, Rect boundingBox) {
        this.text = text;
        this.boundingBox = boundingBox;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }
}
