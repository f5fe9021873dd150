// Stand-in for the Play services vision BarcodeDetector (com.google.android.gms.vision.barcode): decodes the
// codes in each frame with zxing. A code's tracking id is derived from its text, so the same code
// keeps its id from frame to frame.
package com.google.android.gms.vision.barcode;

import android.graphics.Rect;
import android.util.SparseArray;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

public class BarcodeDetector extends Detector<Barcode> {

    private final GenericMultipleBarcodeReader reader = new GenericMultipleBarcodeReader(new MultiFormatReader());

    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> found = new SparseArray<>();
        int width = frame.getWidth();
        int height = frame.getHeight();
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                new PlanarYUVLuminanceSource(frame.getLuminance(), width, height, 0, 0, width, height, false)));
        Result[] results;
        try {
            results = reader.decodeMultiple(bitmap);
        } catch (NotFoundException e) {
            return found;
        }
        for (Result result : results) {
            found.put(result.getText().hashCode(), new Barcode(result.getText(), bounds(result.getResultPoints(), width, height)));
        }
        return found;
    }

    // The smallest rectangle around the code's finder points, or the whole frame without points.
    private static Rect bounds(ResultPoint[] points, int width, int height) {
        if (points == null || points.length == 0) {
            return new Rect(0, 0, width, height);
        }
        float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
        for (ResultPoint point : points) {
            if (point == null) {
                continue;
            }
            left = Math.min(left, point.getX());
            top = Math.min(top, point.getY());
            right = Math.max(right, point.getX());
            bottom = Math.max(bottom, point.getY());
        }
        if (left > right) {
            return new Rect(0, 0, width, height);
        }
        return new Rect((int) left, (int) top, (int) Math.ceil(right), (int) Math.ceil(bottom));
    }
}
