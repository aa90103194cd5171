package tn.creativeteam.chargi;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.google.android.gms.vision.text.TextBlock;

import tn.creativeteam.chargi.camera.GraphicOverlay;

/**
 * Graphic instance that draws the guide box of the recognition zone within an associated
 * graphic overlay view: red while no TextBlock is attached, green once one is.
 */
public class OcrGraphic extends GraphicOverlay.Graphic {

    // Paints for the Rectangle determining the recognition zone and text to show the detected code.
    private static Paint sRectPaint;
    private static Paint sTextPaint;
    /**
     * Null means no detection, which selects the red box and makes contains() always false.
     */
    private final TextBlock mText;
    private int mId;

    private static final int TEXT_COLOR = Color.WHITE;

    OcrGraphic(GraphicOverlay overlay, TextBlock text) {
        super(overlay);

        mText = text;

        // The paints are static and built by the first instance only. draw() later changes colour
        // and width on this shared paint, so each branch sets them before drawing.
        if (sRectPaint == null) {
            sRectPaint = new Paint();
            sRectPaint.setColor(TEXT_COLOR);
            sRectPaint.setStyle(Paint.Style.STROKE);
            sRectPaint.setStrokeWidth(4.0f);
        }

        if (sTextPaint == null) {
            sTextPaint = new Paint();
            sTextPaint.setColor(TEXT_COLOR);
            sTextPaint.setTextSize(54.0f);
        }
        // Redraw the overlay, as this graphic has been added.
        postInvalidate();
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public TextBlock getTextBlock() {
        return mText;
    }

    /**
     * Checks whether a point is within the bounding box of this graphic.
     * The provided point should be relative to this graphic's containing overlay.
     * @param x An x parameter in the relative context of the canvas.
     * @param y A y parameter in the relative context of the canvas.
     * @return True if the provided point is contained within this graphic's bounding box.
     */
    @Override
    public boolean contains(float x, float y) {
        if (mText == null) {
            return false;
        }
        // The bounding box is in frame coordinates and is translated into view coordinates before
        // comparing. The strict comparisons exclude points on the edge.
        RectF rect = new RectF(mText.getBoundingBox());
        rect.left = translateX(rect.left);
        rect.top = translateY(rect.top);
        rect.right = translateX(rect.right);
        rect.bottom = translateY(rect.bottom);
        return (rect.left < x && rect.right > x && rect.top < y && rect.bottom > y);
    }

    /**
     * Draws the guide box on the supplied canvas, red without a detected text block and green with one.
     */
    @Override
    public void draw(Canvas canvas) {

        if (mText == null) {

            // GuideBox bounds are already in view pixels, so no translation is needed. Before the
            // first GuideBox draw they are all zero and the rectangle is empty.
            Rect r = new Rect(OcrDetectorProcessor.GuideBox.left, OcrDetectorProcessor.GuideBox.top, OcrDetectorProcessor.GuideBox.right, OcrDetectorProcessor.GuideBox.bottom);


            sRectPaint.setStyle(Paint.Style.STROKE);
            sRectPaint.setColor(Color.RED);
            sRectPaint.setStrokeWidth(5);
            canvas.drawRect(r, sRectPaint);
        } else {

            Rect r = new Rect(OcrDetectorProcessor.GuideBox.left, OcrDetectorProcessor.GuideBox.top, OcrDetectorProcessor.GuideBox.right, OcrDetectorProcessor.GuideBox.bottom);

            sRectPaint.setStyle(Paint.Style.STROKE);
            sRectPaint.setColor(Color.GREEN);
            sRectPaint.setStrokeWidth(5);
            canvas.drawRect(r, sRectPaint);
        }

    }


    public float getDecalageY(int y) {
        return y - this.translateY(y);
    }

    /**
     * Undoes the height scaling, turning a view y into a frame y; with a factor of 2.0, 700
     * becomes 350.
     */
    public float scaleYInv(float vertical) {
        return vertical / mOverlay.mHeightScaleFactor;
    }
    public float translateYInv(float y) {
        return scaleYInv(y);
    }
}
