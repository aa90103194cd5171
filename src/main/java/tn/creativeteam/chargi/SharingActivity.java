/*
 * Without READ_PHONE_STATE, the activity asks for it and the permission callback carries on from
 * there. With it, the device ids are stored and the link is shared at once. On every path,
 * shareInvitationLink is the last step and finishes the activity, which never sets a layout of its
 * own. The ids are written to the "chargi" preferences file.
 */
package tn.creativeteam.chargi;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.parse.ParseUser;

import java.util.Random;

/**
 * Shares the invitation link and finishes. The link path is "/invid", 10 random characters,
 * '1' or '0' for a signed-in sender, then the sender's 10-character user id ("0000000000" when
 * signed out): HandleDeepLinksActivity reads it back. This device's IMEI and SIM serial are kept
 * so that HandleDeepLinksActivity can tell a link opened on the sender's own device.
 */
public class SharingActivity extends AppCompatActivity {
    private static final String TAG = "SharingActivity";
    /**
     * There are 62 characters, and nextInt(62) returns 0 to 61, so every index is valid.
     */
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    MyConstants.MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
        } else {
            saveSenderDeviceInfo();
            shareInvitationLink();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != MyConstants.MY_PERMISSIONS_REQUEST_READ_PHONE_STATE) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // On a denied or cancelled request no ids are written, and values saved earlier stay in
        // place.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            saveSenderDeviceInfo();
        }
        // The link is shared either way.
        shareInvitationLink();
    }

    private void saveSenderDeviceInfo() {
        // getDeviceId and getSimSerialNumber need READ_PHONE_STATE. This method is called only
        // once that permission is known to be granted.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        SharedPreferences prefs = getSharedPreferences("chargi", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("senderImei", telephonyManager.getDeviceId());
        editor.putString("senderSimSerialNumber", telephonyManager.getSimSerialNumber());
        // commit writes synchronously, so the ids are stored before the share chooser opens.
        editor.commit();
    }

    private void shareInvitationLink() {
        Random random = new Random();
        StringBuilder path = new StringBuilder("/invid");
        for (int i = 0; i < 10; i++) {
            // Ten draws with repetition allowed, for example "aB3xQ9kLm0".
            path.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        ParseUser user = ParseUser.getCurrentUser();
        if (user != null) {
            // The object id is appended as it is. The fixed link length of 6+10+1+10 = 27 holds
            // only when the id has 10 characters.
            path.append('1').append(user.getObjectId());
        } else {
            path.append('0').append("0000000000");
        }
        String link = getString(R.string.invitation_link_base) + path;
        Log.d(TAG, "Invitation link: " + link);

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_invitation_subject));
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_invitation_text) + " " + link);
        // The chooser wraps the send intent, so the user picks the app that carries the subject
        // and text.
        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_chooser_title)));
        // The activity finishes right after starting the chooser, so returning from the share does
        // not come back here.
        finish();
    }
}
