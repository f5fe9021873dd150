/*
 * Draws one detected barcode on a GraphicOverlay as a stroked box with the barcode's raw value
 * below its left edge. setBarcode stores the latest detection and asks the overlay to redraw. draw
 * reads that detection and maps its bounding box from preview coordinates to view coordinates.
 * Each new instance takes the next color in a rotation shared by all instances.
 */
package net.pelrevex.display4.core;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.vision.barcode.Barcode;

public class BarcodeGraphic extends GraphicOverlay.Graphic {
    private static final int[] COLORS = new int[] {
            Color.BLUE,
            Color.CYAN,
            Color.GREEN
    };

    /**
     * Shared by all instances, and each constructor advances it before reading, so the first
     * graphic gets CYAN (index 1), then GREEN, then BLUE, then CYAN again.
     */
    private static int colorIndex = 0;

    private Paint textPaint;
    private Paint boxPaint;

    /**
     * Volatile, so a barcode set by setBarcode on one thread is seen by draw on another.
     */
    private volatile Barcode barcode;

    private int barcodeId;

    BarcodeGraphic(GraphicOverlay overlay) {
        super(overlay);

        colorIndex = (colorIndex + 1) % COLORS.length;
        int assignedColor = COLORS[colorIndex];

        this.boxPaint = new Paint();
        boxPaint.setColor(assignedColor);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(4.0f);

        this.textPaint = new Paint();
        textPaint.setColor(assignedColor);
        textPaint.setTextSize(36.0f);
    }

    @Override
    public void draw(Canvas canvas) {
        // Reads the field once, so the null check and the drawing below use the same object even
        // if setBarcode replaces it mid-draw.
        Barcode barcode = this.barcode;

        if (barcode == null) {
            return;
        }

        RectF rect = new RectF(barcode.getBoundingBox());

        // The corners go through translateX/translateY, which scale preview coordinates to the
        // view and mirror x when the overlay is set to the front camera.
        rect.left = translateX(rect.left);
        rect.top = translateY(rect.top);
        rect.right = translateX(rect.right);
        rect.bottom = translateY(rect.bottom);

        canvas.drawRect(rect, boxPaint);

        // Drawn with its baseline on the box's bottom edge, starting at its left x.
        canvas.drawText(barcode.rawValue, rect.left, rect.bottom, textPaint);
    }

    public void setId(int id) {
        this.barcodeId = id;
    }

    void setBarcode(Barcode barcode) {
        this.barcode = barcode;
        // Posts an invalidate on the overlay, so onDraw runs again with the new barcode.
        update();
    }
}
