package tn.creativeteam.chargi;

import android.content.pm.Signature;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric uses this in place of SampleApplication. A device always gives the app's signing
 * certificate, Robolectric gives none: set a fake one before the app reads it.
 */
public class TestSampleApplication extends SampleApplication {
    @Override
    public void onCreate() {
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{1, 2, 3, 4})};
        super.onCreate();
    }
}
