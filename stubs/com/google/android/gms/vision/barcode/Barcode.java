// Stand-in for the Play services vision Barcode (com.google.android.gms.vision.barcode.Barcode): one
// decoded code, its raw value and where it lies in the frame.
package com.google.android.gms.vision.barcode;

import android.graphics.Rect;

public class Barcode {

    public final String rawValue;

    private final Rect boundingBox;

    public Barcode(String rawValue, Rect boundingBox) {
        this.rawValue = rawValue;
        this.boundingBox = boundingBox;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }
}
