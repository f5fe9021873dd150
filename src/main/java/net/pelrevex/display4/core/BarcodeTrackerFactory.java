package net.pelrevex.display4.core;

import android.content.Context;

import s2.MultiProcessor;
import s2.Tracker;
import t2.ActionEvent;

public class BarcodeTrackerFactory implements MultiProcessor.Factory<ActionEvent> {
    private GraphicOverlay<BarcodeGraphic> overlay;
    private Context context;

    public BarcodeTrackerFactory(GraphicOverlay<BarcodeGraphic> overlay, Context context) {
        this.overlay = overlay;
        this.context = context;
    }

    /**
     * Each tracker gets its own graphic on the shared overlay. The stored context must implement
     * BarcodeUpdateListener, or this throws.
     */
    @Override
    public Tracker<ActionEvent> create(ActionEvent actionEvent) {
        BarcodeGraphic graphic = new BarcodeGraphic(overlay);
        return new BarcodeTracker(overlay, graphic, context);
    }
}
