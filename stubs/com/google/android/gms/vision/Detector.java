// Stand-in for the Play services vision Detector (com.google.android.gms.vision): finds items in the frames
// it receives and hands each frame's items, keyed by tracking id, to its processor.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    private Processor<T> processor;

    public abstract SparseArray<T> detect(Frame frame);

    public synchronized void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    public synchronized void receiveFrame(Frame frame) {
        SparseArray<T> items = detect(frame);
        if (processor != null) {
            processor.receiveDetections(new Detections<>(items));
        }
    }

    public synchronized void release() {
        if (processor != null) {
            processor.release();
            processor = null;
        }
    }

    public static class Detections<T> {
        private final SparseArray<T> items;

        public Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }

    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);

        void release();
    }
}
