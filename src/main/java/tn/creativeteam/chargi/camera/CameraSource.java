package tn.creativeteam.chargi.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;

/**
 * Runs the back camera on a preview surface and hands each preview frame to the detector as a
 * grayscale bitmap.
 */
public class CameraSource {

    private static final String TAG = "CameraSource";

    /**
     * The guide box strip (rows height/2 - height/16 to height/2 + height/16, the band GuideBox
     * leaves clear) of the latest frame. USSDInstallationActivity shows it.
     */
    public static Bitmap bitmap;

    private Detector<?> mDetector;
    private Camera mCamera;
    private Camera.Size mPreviewSize;

    public CameraSource(Context context, Detector<?> detector) {
        mDetector = detector;
    }

    /**
     * Opens the back camera and starts the preview on the given surface.
     */
    public void start(SurfaceHolder holder) throws IOException {
        mCamera = Camera.open();
        mPreviewSize = mCamera.getParameters().getPreviewSize();
        Log.d(TAG, "Preview size: " + mPreviewSize.width + "x" + mPreviewSize.height);
        mCamera.setPreviewDisplay(holder);
        mCamera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                receivePreviewFrame(data);
            }
        });
        mCamera.startPreview();
    }

    public Camera.Size getPreviewSize() {
        return mPreviewSize;
    }

    /**
     * A preview frame is NV21: its first width*height bytes are the luma plane, one gray value a
     * pixel.
     */
    private void receivePreviewFrame(byte[] data) {
        int w = mPreviewSize.width;
        int h = mPreviewSize.height;
        int[] pixels = new int[w * h];
        for (int i = 0; i < w * h; i++) {
            int y = data[i] & 0xff;
            pixels[i] = 0xff000000 | (y << 16) | (y << 8) | y;
        }
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.setPixels(pixels, 0, w, 0, 0, w, h);

        // The strip is kept before the detector runs, so it is the frame a found code comes from.
        int top = h / 2 - h / 16;
        int bottom = h / 2 + h / 16;
        bitmap = Bitmap.createBitmap(bmp, 0, top, w, bottom - top);

        Frame frame = new Frame.Builder().setBitmap(bmp).build();
        mDetector.receiveFrame(frame);
    }

    /**
     * Stops the preview and releases the camera.
     */
    public void stop() {
        if (mCamera == null) {
            return;
        }
        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
    }

    /**
     * Stops the camera and releases the detector.
     */
    public void release() {
        stop();
        mDetector.release();
    }
}
