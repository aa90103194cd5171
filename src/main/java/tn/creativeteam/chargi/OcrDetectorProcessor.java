/*
 * Reads OCR text detections from camera frames and hands a numeric secret code found inside an
 * on-screen capture strip to the USSD installation screen. For each batch, receiveDetections
 * clears the overlay, adds a guide-box graphic and builds a capture rectangle from the static
 * bounds that GuideBox.onDraw stores. It then accepts a text block lying wholly inside that
 * rectangle whose space-free value is all digits and at least MainActivity.minSecretCodeLength
 * long. It sends the trimmed and raw values by intent and finishes the host activity. GuideBox
 * must have drawn once before detections arrive, since its static fields start at zero.
 */
package tn.creativeteam.chargi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.text.TextBlock;

import tn.creativeteam.chargi.camera.GraphicOverlay;

public class OcrDetectorProcessor implements Detector.Processor<TextBlock> {

    private Activity activity;

    // Graphic elements variables
    private GraphicOverlay<OcrGraphic> mGraphicOverlay;

    // Code detection variable
    public static boolean isCodeDetected = false;
    /**
     * Guards the launch so that later frames with a matching block do not start the installation
     * activity a second time.
     */
    private boolean ussdSendingActivityIsOpened = false;
    String secretCodeBrut;
    String secretCode;



    OcrDetectorProcessor(GraphicOverlay<OcrGraphic> ocrGraphicOverlay, Activity activity) {
        this.mGraphicOverlay = ocrGraphicOverlay;
        this.activity=activity;
    }

    /**
     * Called by the detector to deliver detection results.
     * A numeric text block found inside the guide box is taken as the secret code and
     * handed to the USSD installation activity.
     */
    @Override
    public void receiveDetections(Detector.Detections<TextBlock> detections) {

        // Drops the previous frame's graphics; the graphic added next has no text block, so it
        // draws the guide box in red until a valid code is found.
        mGraphicOverlay.clear();

        OcrGraphic ocrGraph = new OcrGraphic(mGraphicOverlay, null);
        mGraphicOverlay.add(ocrGraph);

        SparseArray<TextBlock> items = detections.getDetectedItems();

        ViewGroup.LayoutParams layoutParams=OcrCaptureActivity.mPreview.getLayoutParams();
        int h=layoutParams.height;
        int w=layoutParams.width;
        Log.e("----layout Height", String.valueOf(h));
        Log.e("----layout Width", String.valueOf(w));
        Log.e("Left", String.valueOf(GuideBox.left));
        Log.e("top", String.valueOf(GuideBox.top));
        Log.e("right", String.valueOf(GuideBox.right));
        Log.e("bottom", String.valueOf(GuideBox.bottom));
        Log.e("----H Guide:", String.valueOf(GuideBox.height));
        Log.e("----H OCR Act:", String.valueOf(OcrCaptureActivity.height));
        Log.e("----w Guide:", String.valueOf(GuideBox.width));
        Log.e("----w OCR Act:", String.valueOf(OcrCaptureActivity.width));
        Log.e("bottom", String.valueOf(GuideBox.bottom));

        // Repeats the strip that GuideBox draws, centred with a half-height of height/16. For a
        // height of 1600 this gives 800 - 100 = 700 and 800 + 100 = 900.
        int top = (OcrCaptureActivity.height / 2 - OcrCaptureActivity.height / 16);
        int bottom = (OcrCaptureActivity.height / 2 + OcrCaptureActivity.height / 16);
        Log.e("----GuideBox top:", String.valueOf(GuideBox.top));
        Log.e("----top:", String.valueOf(top));

        int marge=OcrCaptureActivity.height-GuideBox.height;


        // Code pour effectuer la zone de capture
        OcrGraphic og = new OcrGraphic(mGraphicOverlay, null);
        // translateYInv divides by the overlay's height scale factor, taking view coordinates back
        // to the detector's frame coordinates so the rectangle can be compared with TextBlock
        // bounding boxes. For example, top 700 with a factor of 2.0 becomes 350.
        int topp=(int)og.translateYInv(GuideBox.top);
        int bott=(int)og.translateYInv(GuideBox.bottom);
        Rect r = new Rect(GuideBox.left, topp, GuideBox.right, bott);


        Log.e("----top:", String.valueOf(GuideBox.top));
        Log.e("----topp:", String.valueOf(topp));
        Log.e("----bottom:", String.valueOf(GuideBox.bottom));
        Log.e("----bott:", String.valueOf(bott));
        Log.e("----marge:", String.valueOf(marge));

        for (int i = 0; i < items.size(); i++) {
            TextBlock item = items.valueAt(i);
            if (item != null && item.getValue() != null) {
                Log.d("Processor", "Text detected!");
            }

            // Rect.contains(Rect) is true only when the whole bounding box lies inside r. A block
            // crossing the strip's edge is ignored.
            if (r.contains(item.getBoundingBox())) {


                // Removing the spaces lets grouped digits such as "1234 5678" pass the digit
                // check. The raw value is kept as well and sent alongside.
                secretCode = item.getValue().replace(" ", "");
                secretCodeBrut = item.getValue();
                Log.e("Processor", "Text detected (Secret code)!");

                // Verification de la validation du code secret détecté
                if (isNumber(secretCode) && secretCode.length() >= MainActivity.minSecretCodeLength) {

                    // Update graphics overlay
                    mGraphicOverlay.clear();
                    // A graphic built with the detected block draws the guide box in green to show
                    // a hit.
                    OcrGraphic graph = new OcrGraphic(mGraphicOverlay, item);
                    mGraphicOverlay.add(graph);

                    // Set the code detection flag to true.
                    // Note: this flag is may used on the camera closing event to return the
                    // good answer (result_ok or result_cancel)
                    isCodeDetected = true;

                    // Send an intent to the USSD installation activity
                    if (!ussdSendingActivityIsOpened) {
                        Intent ussdInstallationActivityIntent = new Intent(activity, USSDInstallationActivity.class);
                        ussdInstallationActivityIntent.putExtra(MyConstants.DETECTED_SECRET_CODE_TRIMMED, secretCode);
                        ussdInstallationActivityIntent.putExtra(MyConstants.DETECTED_SECRET_CODE_BRUT, secretCodeBrut);
                        // The flag is set before the activity starts, so a frame delivered
                        // meanwhile cannot launch a second one.
                        ussdSendingActivityIsOpened = true;
                        activity.startActivity(ussdInstallationActivityIntent);

                        // Finishing the capture activity closes the camera screen once the code is
                        // handed over.
                        activity.finish();

                    }
                }
            }

        }
    }

    /**
     * Frees the resources associated with this detection processor.
     */
    @Override
    public void release() {
        // Clears the overlay so no guide box remains after the detector stops.
        mGraphicOverlay.clear();
    }



    /**
     * Returns true only if every character parses as a single-digit integer. Any other character
     * returns false at once. An empty string returns false because v is never set.
     */
    public static boolean isNumber(String Entier) {
        boolean v = false;
        for (int i = 0; i < Entier.length(); i++) {
            try {
                Integer.parseInt(String.valueOf(Entier.charAt(i)));
                v = true;
            } catch (Exception e) {
                return false;
            }
        }
        return v;
    }

    // A definir dans une classe à part
    public static class GuideBox extends View {

        /**
         * Shared by every GuideBox and replaced by a new Paint on each draw.
         */
        public static Paint paint;
        // Left,top, right, bottom are used to define the Rect guidBox
        // width and height are used to quickly access the height and the width values of the camera surface canvas
        public static int left, top, right, bottom, width,height;

        public GuideBox(Context context) {
            super(context);
        }

        /**
         * Shades two translucent white bands, from 0 to h/2 - h/16 and from h/2 + h/16 to h. This
         * leaves a clear strip of height h/8 as the capture zone; on a 1600-pixel canvas the bands
         * cover 0–700 and 900–1600.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            paint=new Paint();
            int x0 = 0;
            int y0 = 0;
            int dx =  canvas.getWidth();
            int dy = (canvas.getHeight()/2 - canvas.getHeight()/16);

            int x1 = 0;
            int y1 = (canvas.getHeight()/2 + canvas.getHeight()/16);
            int dx1 = canvas.getWidth();
            int dy1 = (canvas.getHeight());

            int stroke=(canvas.getHeight()/2 - canvas.getHeight()/16);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            // Alpha is out of 255, so the bands stay mostly see-through over the preview.
            paint.setAlpha(MyConstants.GUIDE_BOX_TRANSPARENCY);

            Log.e("stroke", String.valueOf(stroke));
            Log.e("x0", String.valueOf(x0));
            Log.e("dx", String.valueOf(dx));
            Log.e("x0+dx", String.valueOf(x0+dx));
            Log.e("Canvas width", String.valueOf(canvas.getWidth()));
            Log.e("Canvas height", String.valueOf(canvas.getHeight()));
            canvas.drawRect(x0, y0, dx, dy, paint);
            canvas.drawRect(x1, y1, dx1, dy1, paint);

            // These are static fields, so the most recent draw of any GuideBox sets the bounds
            // that the processor and OcrGraphic read.
            this.left = x0;
            this.top = dy;
            this.right = dx;
            this.bottom = y1;
            this.width = canvas.getWidth();
            this.height = canvas.getHeight();
        }
    }








    /**
     * Pauses the running thread for 500 ms and then starts the same activity that
     * receiveDetections starts.
     */
    public class thread extends Thread {
        /**
         * Waits 500 ms and then performs the same launch as receiveDetections, using the code
         * fields as they are when it wakes.
         */
        @Override
        public void run() {

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            Intent ussdInstallationActivityIntent = new Intent(activity, USSDInstallationActivity.class);
            ussdInstallationActivityIntent.putExtra(MyConstants.DETECTED_SECRET_CODE_TRIMMED, secretCode);
            ussdInstallationActivityIntent.putExtra(MyConstants.DETECTED_SECRET_CODE_BRUT, secretCodeBrut);
            // Sets the same launch flag that receiveDetections checks.
            ussdSendingActivityIsOpened = true;
            activity.startActivity(ussdInstallationActivityIntent);
            activity.finish();

        }
    }


}
