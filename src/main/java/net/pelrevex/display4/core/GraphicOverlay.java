/*
 * A view laid over a camera preview that holds a set of graphics and paints each one in onDraw.
 * setCameraInfo supplies the preview size and camera facing. onDraw turns these into scale factors
 * (canvas size over preview size), which the Graphic helpers use to map preview coordinates into
 * view pixels, mirroring x for the front camera. add, remove, clear and setCameraInfo change state
 * under one lock and post an invalidate, so they can be called off the UI thread; onDraw holds the
 * same lock while it draws.
 */
package net.pelrevex.display4.core;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {

    private final Object lock = new Object();

    private int previewWidth;
    private int previewHeight;

    /**
     * Both stay at 1.0 until a draw happens with a nonzero preview size, so coordinates pass
     * through unscaled before setCameraInfo.
     */
    private float widthScaleFactor = 1.0f;
    private float heightScaleFactor = 1.0f;

    // camera facing: 0 = back, 1 = front (mirrored horizontally)
    private int facing = 0;

    /**
     * A set, so adding the same graphic twice keeps one entry.
     */
    private Set<T> graphics = new HashSet<>();

    public abstract static class Graphic {
        private GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        public void update() {
            // postInvalidate can be called from any thread and schedules onDraw on the UI thread.
            overlay.postInvalidate();
        }

        public float scaleX(float f) {
            return f * this.overlay.widthScaleFactor;
        }

        public float scaleY(float f) {
            return f * this.overlay.heightScaleFactor;
        }

        public float translateX(float f) {
            if (this.overlay.facing == 1) {
                // Mirrors around the view width; with width 1080 and scale 1.5, x = 100 becomes
                // 1080 - 150 = 930.
                return (float)this.overlay.getWidth() - scaleX(f);
            }

            return scaleX(f);
        }

        public float translateY(float f) {
            //no need to decrease y points
            return scaleY(f);
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clear() {
        synchronized (this.lock) {
            this.graphics.clear();
        }
        postInvalidate();
    }

    public void add(T t) {
        synchronized (this.lock) {
            this.graphics.add(t);
        }
        postInvalidate();
    }

    public void remove(T t) {
        synchronized (this.lock) {
            this.graphics.remove(t);
        }
        postInvalidate();
    }

    public List<T> getGraphics() {
        synchronized (this.lock) {
            // Returns a copy, so callers can iterate it without holding the lock while the set
            // changes.
            return new Vector<>(this.graphics);
        }
    }

    public float getWidthScaleFactor() {
        return this.widthScaleFactor;
    }

    public float getHeightScaleFactor() {
        return this.heightScaleFactor;
    }

    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (this.lock) {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            this.facing = facing;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (this.lock) {
            // A zero preview size keeps the previous factors, which avoids dividing by zero before
            // setCameraInfo.
            if (this.previewWidth != 0 && this.previewHeight != 0) {
                this.widthScaleFactor = ((float) canvas.getWidth()) / ((float) this.previewWidth);
                this.heightScaleFactor = ((float) canvas.getHeight()) / ((float) this.previewHeight);
            }

            for (T t: this.graphics) {
                t.draw(canvas);
            }
        }
    }
}
