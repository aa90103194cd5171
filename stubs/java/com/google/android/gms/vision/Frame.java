// Stand-in for Google Mobile Vision's Frame (play-services-vision): an image (a Bitmap) handed
// to a Detector; built by Frame.Builder().setBitmap(bitmap).build().
package com.google.android.gms.vision;

import android.graphics.Bitmap;

public class Frame {

    // Read by the recognition engine of the host, which is not here.
    private Bitmap bitmap;

    private Frame() {
    }

    public static class Builder {

        private final Frame frame = new Frame();

        public Builder setBitmap(Bitmap bitmap) {
            frame.bitmap = bitmap;
            return this;
        }

        public Frame build() {
            return frame;
        }
    }
}
