// Stand-in for Google Mobile Vision's TextRecognizer (play-services-vision): the recognition
// engine lives in the Google Play services host, which is not here, so this recognizer finds
// no text in a frame.
package com.google.android.gms.vision.text;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

public class TextRecognizer extends Detector<TextBlock> {

    private TextRecognizer() {
    }

    @Override
    public SparseArray<TextBlock> detect(Frame frame) {
        return new SparseArray<TextBlock>();
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public TextRecognizer build() {
            return new TextRecognizer();
        }
    }
}
