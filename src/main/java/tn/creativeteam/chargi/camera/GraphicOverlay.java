package tn.creativeteam.chargi.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A view drawn over the camera preview that draws its graphics. The scale factors turn frame
 * coordinates into view coordinates; they stay 1.0 until the preview size is known.
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {

    // The graphics are changed from the detector's callbacks and drawn on the UI thread.
    private final Object mLock = new Object();
    private List<T> mGraphics = new ArrayList<>();
    private int mPreviewWidth, mPreviewHeight;
    public float mWidthScaleFactor = 1.0f;
    public float mHeightScaleFactor = 1.0f;

    /**
     * Something to draw on the overlay, in frame coordinates translated by the overlay's factors.
     */
    public static abstract class Graphic {
        protected GraphicOverlay mOverlay;

        public Graphic(GraphicOverlay overlay) {
            mOverlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        public abstract boolean contains(float x, float y);

        public float translateX(float x) {
            return x * mOverlay.mWidthScaleFactor;
        }

        public float translateY(float y) {
            return y * mOverlay.mHeightScaleFactor;
        }

        public void postInvalidate() {
            mOverlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void add(T graphic) {
        synchronized (mLock) {
            mGraphics.add(graphic);
        }
        postInvalidate();
    }

    public void clear() {
        synchronized (mLock) {
            mGraphics.clear();
        }
        postInvalidate();
    }

    /**
     * Keeps the camera preview size; the factors are set from it as soon as the view has a size.
     */
    public void setCameraInfo(int previewWidth, int previewHeight) {
        synchronized (mLock) {
            mPreviewWidth = previewWidth;
            mPreviewHeight = previewHeight;
            setScaleFactors(getWidth(), getHeight());
        }
        postInvalidate();
    }

    private void setScaleFactors(int viewWidth, int viewHeight) {
        if (mPreviewWidth != 0 && mPreviewHeight != 0 && viewWidth != 0 && viewHeight != 0) {
            mWidthScaleFactor = (float) viewWidth / (float) mPreviewWidth;
            mHeightScaleFactor = (float) viewHeight / (float) mPreviewHeight;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (mLock) {
            setScaleFactors(canvas.getWidth(), canvas.getHeight());
            for (Graphic graphic : mGraphics) {
                graphic.draw(canvas);
            }
        }
    }
}
