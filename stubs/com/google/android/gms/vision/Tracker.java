// Stand-in for the Play services vision Tracker (com.google.android.gms.vision): follows one detected item
// from its first sighting until it is gone. All callbacks do nothing unless overridden.
package com.google.android.gms.vision;

public abstract class Tracker<T> {

    public void onNewItem(int id, T item) {
    }

    public void onUpdate(Detector.Detections<T> detections, T item) {
    }

    public void onMissing(Detector.Detections<T> detections) {
    }

    public void onDone() {
    }
}
