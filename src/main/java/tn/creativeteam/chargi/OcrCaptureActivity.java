/*
 * The camera starts only when two things are ready: the camera source has been built, and the
 * preview surface exists. Both surfaceCreated and the permission grant call startCameraSource. Its
 * guard makes whichever call comes first do nothing, so the later one starts the camera. If camera
 * permission is missing at startup, the source is built only after the user grants it, and a
 * refusal finishes the activity. onPause stops and releases the camera, and onDestroy also
 * releases the recognizer.
 */
package tn.creativeteam.chargi;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.vision.text.TextRecognizer;

import java.io.IOException;

import tn.creativeteam.chargi.camera.CameraSource;
import tn.creativeteam.chargi.camera.GraphicOverlay;

/**
 * Shows the camera preview with the guide box and runs the text recognizer on each frame;
 * OcrDetectorProcessor opens USSDInstallationActivity once a code is found in the box.
 */
public class OcrCaptureActivity extends AppCompatActivity {
    private static final String TAG = "OcrCaptureActivity";

    // Read by OcrDetectorProcessor.
    static SurfaceView mPreview;
    /**
     * These hold the whole display size in pixels from the display metrics, not the size of the
     * preview view.
     */
    static int height, width;

    private GraphicOverlay<OcrGraphic> mGraphicOverlay;
    private CameraSource mCameraSource;
    private boolean mSurfaceAvailable = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ocr_capture);

        mPreview = (SurfaceView) findViewById(R.id.preview);
        // This cast is unchecked. The layout must declare a GraphicOverlay at this id.
        mGraphicOverlay = (GraphicOverlay<OcrGraphic>) findViewById(R.id.graphicOverlay);

        // The guide box goes on top of the preview and the overlay.
        FrameLayout topLayout = (FrameLayout) findViewById(R.id.topLayout);
        // The guide box is added last and fills the whole FrameLayout.
        topLayout.addView(new OcrDetectorProcessor.GuideBox(this), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        height = getResources().getDisplayMetrics().heightPixels;
        width = getResources().getDisplayMetrics().widthPixels;

        // The camera starts once the preview surface exists.
        mPreview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The flag is set before starting, so the guard in startCameraSource passes.
                mSurfaceAvailable = true;
                startCameraSource();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // The camera is stopped in onPause.
                mSurfaceAvailable = false;
            }
        });

        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (rc == PackageManager.PERMISSION_GRANTED) {
            // This only builds the source. The camera starts later, from surfaceCreated.
            createCameraSource();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                    MyConstants.RC_HANDLE_CAMERA_PERM);
        }
    }

    private void createCameraSource() {
        TextRecognizer textRecognizer = new TextRecognizer.Builder(this).build();
        // The recognizer hands each detection result to the processor, which gets this activity to
        // open the next screen.
        textRecognizer.setProcessor(new OcrDetectorProcessor(mGraphicOverlay, this));
        mCameraSource = new CameraSource(this, textRecognizer);
    }

    private void startCameraSource() {
        // Example: the surface exists but permission has not been granted yet. The source is null,
        // so this returns. The grant callback later builds the source and calls this again.
        if (mCameraSource == null || !mSurfaceAvailable) {
            return;
        }
        try {
            // Each start opens the camera again. After stop has released it on pause, the next
            // surfaceCreated reopens it through this path.
            mCameraSource.start(mPreview.getHolder());
            Camera.Size size = mCameraSource.getPreviewSize();
            // The overlay turns frame coordinates into view coordinates using view size divided by
            // preview size. For example, a view 1080 wide over a preview 640 wide gives a factor
            // of 1.6875.
            mGraphicOverlay.setCameraInfo(size.width, size.height);
        } catch (IOException e) {
            Log.e(TAG, "Unable to start camera source.", e);
            // This releases a camera that may have been opened before the failure.
            mCameraSource.stop();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != MyConstants.RC_HANDLE_CAMERA_PERM) {
            // Results for other request codes go to the default handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // The results array is empty when the request was interrupted, and that case is treated as
        // a refusal.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Camera permission granted - initialize the camera source");
            createCameraSource();
            // The surface may already exist by the time the user answers. If so, the camera starts
            // now; otherwise surfaceCreated starts it.
            startCameraSource();
        } else {
            // No scan without the camera.
            Toast.makeText(this, R.string.permission_camera_rationale, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCameraSource != null) {
            // stop releases the camera, so the camera is free while the activity is in the
            // background.
            mCameraSource.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCameraSource != null) {
            // release stops the camera and then releases the text recognizer. The field itself is
            // not cleared.
            mCameraSource.release();
        }
    }
}
