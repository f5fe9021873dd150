// Stand-in for the Play services vision MultiProcessor (com.google.android.gms.vision): gives every detected
// item its own tracker from the factory. A tracker hears onNewItem and onUpdate while its item
// is seen, onMissing for frames without it, and onDone once it has been missing for more than
// MAX_GAP_FRAMES frames in a row or the processor is released.
package com.google.android.gms.vision;

import android.util.SparseArray;
import android.util.SparseIntArray;

public class MultiProcessor<T> implements Detector.Processor<T> {

    private static final int MAX_GAP_FRAMES = 3;

    private final Factory<T> factory;
    private final SparseArray<Tracker<T>> trackers = new SparseArray<>();
    private final SparseIntArray missedFrames = new SparseIntArray();

    public MultiProcessor(Factory<T> factory) {
        this.factory = factory;
    }

    @Override
    public void receiveDetections(Detector.Detections<T> detections) {
        SparseArray<T> items = detections.getDetectedItems();
        for (int i = 0; i < items.size(); i++) {
            int id = items.keyAt(i);
            T item = items.valueAt(i);
            Tracker<T> tracker = trackers.get(id);
            if (tracker == null) {
                tracker = factory.create(item);
                trackers.put(id, tracker);
                tracker.onNewItem(id, item);
            }
            missedFrames.delete(id);
            tracker.onUpdate(detections, item);
        }
        for (int i = trackers.size() - 1; i >= 0; i--) {
            int id = trackers.keyAt(i);
            if (items.indexOfKey(id) >= 0) {
                continue;
            }
            Tracker<T> tracker = trackers.valueAt(i);
            int missed = missedFrames.get(id) + 1;
            if (missed > MAX_GAP_FRAMES) {
                trackers.removeAt(i);
                missedFrames.delete(id);
                tracker.onDone();
            } else {
                missedFrames.put(id, missed);
                tracker.onMissing(detections);
            }
        }
    }

    @Override
    public void release() {
        for (int i = 0; i < trackers.size(); i++) {
            trackers.valueAt(i).onDone();
        }
        trackers.clear();
        missedFrames.clear();
    }

    public interface Factory<T> {
        Tracker<T> create(T item);
    }
}
