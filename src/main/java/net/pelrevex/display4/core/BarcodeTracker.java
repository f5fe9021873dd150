package net.pelrevex.display4.core;

import android.content.Context;

import s2.Detector;
import s2.Tracker;
import t2.ActionEvent;

/**
 * Tracks one barcode: its graphic is shown while updates arrive and removed when missing or done.
 */
public class BarcodeTracker extends Tracker<ActionEvent> {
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
    public void onNewItem(int id, ActionEvent item) {
        graphic.setId(id);
        listener.onBarcodeDetected(item);
    }

    @Override
    public void onUpdate(Detector.Detections<ActionEvent> detectionResults, ActionEvent item) {
        // Adding on every update is harmless, because the overlay's set ignores repeated adds of
        // the same graphic.
        overlay.add(graphic);
        graphic.setBarcode(item);
    }

    @Override
    public void onDone() {
        overlay.remove(graphic);
    }

    @Override
    public void onMissing(Detector.Detections<ActionEvent> detectionResults) {
        // Removal is not final; a later onUpdate adds the graphic back.
        overlay.remove(graphic);
    }

    public interface BarcodeUpdateListener {
        void onBarcodeDetected(ActionEvent barcode);
    }
}
