/*
 * Sets up the application process: it loads a shared font, enables the Parse local datastore and
 * initializes Parse, saves the push installation, and initializes Facebook, Twitter and Mobile
 * Ads. It then logs a Base64 SHA hash of each signing certificate of the app package.
 */
package tn.creativeteam.chargi;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Typeface;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.ads.MobileAds;
import com.parse.Parse;
import com.parse.ParseFacebookUtils;
import com.parse.ParseInstallation;
import com.parse.ParseTwitterUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SampleApplication extends Application {
    private static final String CANARO_EXTRA_BOLD_PATH = "fonts/canaro_extra_bold.otf";
    /**
     * Loaded once at startup and kept in a static field so other classes can share the typeface.
     */
    public static Typeface canaroExtraBold;

    @Override
    public void onCreate() {
        super.onCreate();
        initTypeface();
        // Enable Local Datastore.
        Parse.enableLocalDatastore(this);

        // Runs after the local datastore is enabled, since Parse needs that call to come before
        // initialize.
        Parse.initialize(this);
        Parse.setLogLevel(Parse.LOG_LEVEL_DEBUG);
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        // Stores a sender id on the installation record, then saves it in the background.
        installation.put("GCMSenderId", "YOUR_GCM_SENDER_ID");
        installation.saveInBackground();
        ParseFacebookUtils.initialize(this);
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");


        ParseTwitterUtils.initialize(getString(R.string.twitter_consumer_key),
                getString(R.string.twitter_consumer_secret));
        try {
            Log.d("KeyM-", "before key");

            // Reads the app's own signing certificates; a missing package name is caught and
            // ignored.
            PackageInfo info = getPackageManager().getPackageInfo(
                    "tn.creativeteam.chargi",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                // "SHA" selects SHA-1; each certificate gets its own digest, and each digest is
                // logged in Base64.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash-------------:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

            e.printStackTrace();
        }
    }

    private void initTypeface() {
        canaroExtraBold = Typeface.createFromAsset(getAssets(), CANARO_EXTRA_BOLD_PATH);
    }
}
