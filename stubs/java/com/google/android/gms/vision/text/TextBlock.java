// Stand-in for Google Mobile Vision's TextBlock (play-services-vision): a piece of text found in
// a frame and its box in frame pixels, as the recognition host hands it over.
package com.google.android.gms.vision.text;

import android.graphics.Rect;

public class TextBlock {

    private final String value;
    private final Rect boundingBox;

    public TextBlock(String value, Rect boundingBox) {
        this.value = value;
        this.boundingBox = boundingBox;
    }

    public String getValue() {
        return value;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }
}
