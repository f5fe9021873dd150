/*
 * Follows one barcode through the vision tracker callbacks and keeps its graphic on the shared
 * overlay in step with it. A new item is reported once to the listener, each update puts the
 * graphic on the overlay and hands it the latest barcode, and a missing or finished item takes the
 * graphic off.
 */
package net.pelrevex.display4.core;

import android.content.Context;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

public class BarcodeTracker extends Tracker<Barcode> {
    private GraphicOverlay<BarcodeGraphic> overlay;
    private BarcodeGraphic graphic;
    private BarcodeUpdateListener listener;

    BarcodeTracker(GraphicOverlay<BarcodeGraphic> overlay, BarcodeGraphic graphic, Context context) {
        this.overlay = overlay;
        this.graphic = graphic;

        // The context must implement BarcodeUpdateListener; anything else throws at construction.
        if (context instanceof BarcodeUpdateListener) {
            this.listener = (BarcodeUpdateListener) context;
        }
        else {
            throw new RuntimeException("Hosting activity must implement BarcodeUpdateListener");
        }
    }

    @Override
    public void onNewItem(int id, Barcode item) {
        graphic.setId(id);
        // The listener hears only about new items, not about later updates of the same one.
        listener.onBarcodeDetected(item);
    }

    @Override
    public void onUpdate(Detector.Detections<Barcode> detectionResults, Barcode item) {
        // Called on every update, but the overlay keeps a set, so repeats leave one entry; this
        // also puts the graphic back after onMissing removed it.
        overlay.add(graphic);
        graphic.setBarcode(item);
    }

    @Override
    public void onDone() {
        overlay.remove(graphic);
    }

    @Override
    public void onMissing(Detector.Detections<Barcode> detectionResults) {
        overlay.remove(graphic);
    }

    public interface BarcodeUpdateListener {
        void onBarcodeDetected(Barcode barcode);
    }
}
