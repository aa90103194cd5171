// Stand-in for Google Mobile Vision's Detector (play-services-vision): detect() is left to the
// subclass; receiveFrame hands what it finds to the processor.
package com.google.android.gms.vision;

import android.util.SparseArray;

/**
 * receiveFrame runs the subclass's detect and passes the result to the processor, if one is set;
 * release drops it.
 */
public abstract class Detector<T> {

    private Processor<T> processor;

    public abstract SparseArray<T> detect(Frame frame);

    public void receiveFrame(Frame frame) {
        SparseArray<T> items = detect(frame);
        if (processor != null) {
            processor.receiveDetections(new Detections<T>(items));
        }
    }

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    public void release() {
        if (processor != null) {
            processor.release();
            processor = null;
        }
    }

    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);

        void release();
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
}
