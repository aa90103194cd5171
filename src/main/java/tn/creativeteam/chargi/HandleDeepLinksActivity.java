/*
 * Handles an invitation link opened on this phone. The link path carries the inviting user's id
 * and a connected flag. Once the phone-state permission is granted, the phone's SIM serial number
 * and device id are read. When the flag is set and those ids differ from the sender ids saved in
 * preferences, their SHA-1 hashes are looked up in the Parse "Invitation" class with an OR query.
 * No match saves a new row and shows a thank-you message naming the sender; a match shows the
 * already-invited message. Control runs onCreate, readSimNumber, the permission callback,
 * handleInvitation, the count callback, then insertInvitation and getInvitationSenderName, with
 * state passed through instance fields.
 */
package tn.creativeteam.chargi;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.parse.CountCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HandleDeepLinksActivity extends AppCompatActivity {
    private static final String TAG = "deepLink";
    TextView tv,tvInvitationAcceptenceMessage1;
    /**
     * senderUserId is cut from the link path in onCreate. senderImei and senderSimSerialNumber are
     * loaded from the "chargi" preferences in handleInvitation and default to empty strings, so
     * the equals calls there are never made on null.
     */
    String senderUserId,senderImei,senderSimSerialNumber;
    private AdView mAdView;
    /**
     * Counts denied permission results. Once it passes
     * MyConstants.MAX_NUMBER_OF_SUCCESSIVE_PERMISSION_REQUESTS, no further request is made, so a
     * user who keeps refusing is not asked again and again.
     */
    int numberOfPermissionRequests = 0;
    /**
     * Both flags start false. The connected flag is set from the link path; the other records
     * whether at least one phone id was hashed and queued for the lookup.
     */
    boolean isInvitationSenderConnected,receiverInfoAreWellEncrypted=false;
    /**
     * The raw ids come from TelephonyManager and can be null. The Encrypted fields hold their
     * SHA-1 hashes, which are set in handleInvitation and read again by insertInvitation, so
     * insertInvitation must only run after hashing.
     */
    String receiverImei,receiverSimSerialNumber,receiverImeiEncrypted,receiverSimSerialNumberEncrypted;





    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_handle_deep_links);
        // Only logs the dynamic link result asynchronously. The invitation handling below reads
        // the intent data directly and does not wait for this result.
        handleDeepLink();

        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();

        if (data != null) {
            Log.d("DeepLink","Data: " + data.getPath() +" / size: " + data.getPath().length());
        }
        // Example: a 27-character path has indexes 0 to 26. Index 16 is the flag, and
        // substring(17) gives the 10 characters at 17 to 26 as the user id. Indexes 6 to 15,
        // between "/invid" and the flag, are not read.
        if (data != null && data.getPath().length()==27 && data.getPath().startsWith("/invid")) {
            // Path layout: the character at index 16 flags whether the sender was connected,
            // the rest after it is the sender's user id.
            senderUserId = data.getPath().substring(17);
            isInvitationSenderConnected = data.getPath().charAt(16)=='1';

            // Reads the phone ids and goes on to handleInvitation when permission is already held.
            // Without permission, the flow resumes in onRequestPermissionsResult.
            readSimNumber();

        } else {
            // Any other link opens the main screen instead. finish() only marks the activity to
            // close, so the view lookups and ad request below still run on this path.
            Intent myIntent = new Intent(HandleDeepLinksActivity.this, MainActivity.class);
            startActivity(myIntent);
            finish();
        }


        tv = (TextView) findViewById(R.id.textViewDeepLink);
        // tvInvitationAcceptenceMessage1 is only written from the Parse callbacks started through
        // readSimNumber. Those callbacks are delivered after onCreate returns, so the lookup here
        // comes early enough.
        tvInvitationAcceptenceMessage1 = (TextView) findViewById(R.id.tvInvitationAcceptenceMessage1);

        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    /**
     * Calls the Parse cloud function "getInvitationSenderName" with the sender id as "senderId".
     * It builds the message from three string parts placed around the name and
     * MyConstants.BONUS_INVITATION_ACCEPTANCE_BONUS.
     */
    private void getInvitationSenderName(){
        // Shows the thank-you message with the sender's name, or a generic one if the lookup fails.
        Map<String, String> params = new HashMap<String, String>();
        params.put("senderId", senderUserId);
        ParseCloud.callFunctionInBackground("getInvitationSenderName", params, new FunctionCallback<String>() {
            @Override
            public void done(String userFullName, ParseException e) {
                if (e == null) {
                    tvInvitationAcceptenceMessage1.setText(getString(R.string.invitation_acceptance_message_part_1) + " " + userFullName + " " + getString(R.string.invitation_acceptance_message_part_2) + " " + MyConstants.BONUS_INVITATION_ACCEPTANCE_BONUS + " " + getString(R.string.invitation_acceptance_message_part_3));
                } else {
                    // The fallback joins the generic invitor string to the parts without added
                    // spaces, while the success branch puts a space around each inserted value.
                    tvInvitationAcceptenceMessage1.setText(getString(R.string.invitation_acceptance_message_part_1) +
                            getString(R.string.invitation_acceptance_your_invitor) +
                            getString(R.string.invitation_acceptance_message_part_2) + " " + MyConstants.BONUS_INVITATION_ACCEPTANCE_BONUS + " " + getString(R.string.invitation_acceptance_message_part_3));
                }
            }
        });
    }




    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If the activity is destroyed without having been finished, for example on a
        // configuration change, finish() is called as well.
        if(!isFinishing()){ finish(); }
    }

    /**
     * Runs only after the phone ids have been read. When the link's connected flag is false, it
     * does nothing.
     */
    void handleInvitation(){


        if(isInvitationSenderConnected){
            SharedPreferences prefs = this.getSharedPreferences("chargi", Context.MODE_PRIVATE);
            senderImei = prefs.getString("senderImei", "");
            senderSimSerialNumber = prefs.getString("senderSimSerialNumber", "");
            Log.d("DeepLink","SenderImei : " + senderImei +"  size: " + senderImei.length());
            Log.d("DeepLink","senderSimSerialNumber : " + senderSimSerialNumber +"  size: " + senderSimSerialNumber.length());
            // A phone without a SIM card, or without an IMEI, gives null for it.
            Log.d("DeepLink","receiverImei : " + receiverImei +"  size: " + (receiverImei == null ? 0 : receiverImei.length()));
            Log.d("DeepLink","receiverSimSerialNumber : " + receiverSimSerialNumber +"  size: " + (receiverSimSerialNumber == null ? 0 : receiverSimSerialNumber.length()));
            // A match on either id means this phone carries an id saved as the sender's, so no
            // invitation is recorded and the main screen opens. String.equals(null) is false, so a
            // null receiver id never counts as a match.
            if(senderImei.equals(receiverImei) || senderSimSerialNumber.equals(receiverSimSerialNumber)){

                Intent myIntent = new Intent(HandleDeepLinksActivity.this, MainActivity.class);
                startActivity(myIntent);
            }
            else{

                // Two separate queries on the same class are built because ParseQuery.or combines
                // alternatives. Each one is added only for an id that the phone returned.
                ParseQuery<ParseObject> q1 = ParseQuery.getQuery("Invitation");
                ParseQuery<ParseObject> q2 = ParseQuery.getQuery("Invitation");
                try {
                    // Only the ids that the phone gives are hashed, looked up and saved; with
                    // neither, the invitation cannot be handled.
                    List<ParseQuery<ParseObject>> queries = new ArrayList<ParseQuery<ParseObject>>();
                    if (receiverImei != null) {
                        receiverImeiEncrypted = Sha1.getSha1(receiverImei);
                        q1.whereEqualTo("receiverImei", receiverImeiEncrypted);
                        queries.add(q1);
                    }
                    if (receiverSimSerialNumber != null) {
                        receiverSimSerialNumberEncrypted = Sha1.getSha1(receiverSimSerialNumber);
                        q2.whereEqualTo("receiverSim", receiverSimSerialNumberEncrypted);
                        queries.add(q2);
                    }
                    receiverInfoAreWellEncrypted = !queries.isEmpty();
                    if (!receiverInfoAreWellEncrypted) {
                        Toast.makeText(getBaseContext(), R.string.error_while_handling_invitation, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The OR finds a row whose receiverImei or receiverSim equals the hash, so an
                    // earlier invitation for this phone is found even if only one id is unchanged.
                    // Example: the same SIM moved to a new phone matches on receiverSim, count is
                    // 1, and the already-invited message is shown.
                    ParseQuery<ParseObject> mainQuery = ParseQuery.or(queries);
                    mainQuery.countInBackground(new CountCallback() {
                        @Override
                        public void done(int count, ParseException e) {
                            if (e == null) {
                                // Zero rows means this phone has not been invited before. The row
                                // is saved and the name lookup starts at once, without waiting for
                                // the save to finish.
                                if (count == 0) {

                                    if (receiverInfoAreWellEncrypted) {
                                        insertInvitation();
                                        getInvitationSenderName();
                                    } else {
                                        Toast.makeText(getBaseContext(), R.string.error_while_handling_invitation, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    tvInvitationAcceptenceMessage1.setText(R.string.already_invited_message);
                                }

                            } else {
                                Toast.makeText(getBaseContext(), R.string.error_while_handling_invitation, Toast.LENGTH_LONG).show();
                            }
                        }

                    });
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Writes the sender id and whichever hashes handleInvitation computed, so a phone that
     * returned only one id gets a row with only that column. The save runs in the background with
     * no callback.
     */
    private void insertInvitation(){
        // Parse insert
        ParseObject invitation = new ParseObject("Invitation");
        invitation.put("senderId", senderUserId);
        if (receiverImeiEncrypted != null) invitation.put("receiverImei",receiverImeiEncrypted);
        if (receiverSimSerialNumberEncrypted != null) invitation.put("receiverSim",receiverSimSerialNumberEncrypted);
        invitation.saveInBackground();
    }
    /**
     * Read SIM serial number after testing the permission.
     */
    private void readSimNumber() {

        // When permission is granted, the ids are read and handleInvitation runs at once.
        // Otherwise a request is made, and this method is called again from
        // onRequestPermissionsResult once the user grants it.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    PERMISSION_READ_PHONE_STATE);
        } else {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            receiverSimSerialNumber = telephonyManager.getSimSerialNumber();
            receiverImei = telephonyManager.getDeviceId();
            // insert The information into Parse DB
            handleInvitation();
        }
    }
    /**
     * Called only after a denial. When the system says a rationale should be shown, the
     * explanatory dialog appears and its button makes the request; otherwise the request is made
     * directly.
     */
    private void requestReadPhoneStatePermission() {
        Log.w("deepLink", "Read Phone State permission is not granted. Requesting permission");

        final String[] permissions = new String[]{Manifest.permission.READ_PHONE_STATE};
        // Request the permission directly unless a rationale should be shown first
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)){
            ActivityCompat.requestPermissions(this, permissions, PERMISSION_READ_PHONE_STATE);
        }else {
            // Display alert dialog explaining to user why they need to grant the permission
            openAlertDialogReadPhoneStatePermissionRequired();
        }
    }


    /**
     * Builds a custom dialog from alert_dialog_permission_required with transparent backgrounds.
     * Its button repeats the request with the same request code, so the answer still arrives in
     * onRequestPermissionsResult.
     */
    void openAlertDialogReadPhoneStatePermissionRequired(){
        final Dialog dialog = new Dialog(HandleDeepLinksActivity.this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.alert_dialog_permission_required, null);
        v.setBackgroundColor(Color.TRANSPARENT);
        Button btnGo = (Button) v.findViewById(R.id.btnAlertPermissionRequiredOk);
        final HandleDeepLinksActivity activity = this;
        btnGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] permissions = new String[]{Manifest.permission.READ_PHONE_STATE};
                ActivityCompat.requestPermissions(activity,permissions, PERMISSION_READ_PHONE_STATE);
                dialog.dismiss();
            }
        });

        dialog.setContentView(v);
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    private static final int PERMISSION_READ_PHONE_STATE = MyConstants.MY_PERMISSIONS_REQUEST_READ_PHONE_STATE;
    /**
     * Reads any Firebase Dynamic Link data from the launch intent and only logs it. The listeners
     * are bound to this activity, so they are dropped when it stops.
     */
    void handleDeepLink() {
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        // Get deep link from result (may be null if no link is found)
                        Uri deepLink = null;
                        if (pendingDynamicLinkData != null) {
                            deepLink = pendingDynamicLinkData.getLink();
                        }

                        if (deepLink != null) {
                            Log.d(TAG, deepLink.toString());
                        }else {
                            Log.d(TAG, "getDynamicLink: no link found");
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.w(TAG, "getDynamicLink:onFailure", e);
                    }
                });
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode){
            case PERMISSION_READ_PHONE_STATE :{
                // An empty grantResults array, which the system gives when the request is
                // interrupted, is treated like a denial.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    readSimNumber();
                }else {
                    numberOfPermissionRequests ++;
                    // Example: with a limit of N, denials 1 to N each trigger another request, and
                    // denial N+1 stops asking.
                    if(numberOfPermissionRequests <= MyConstants.MAX_NUMBER_OF_SUCCESSIVE_PERMISSION_REQUESTS) requestReadPhoneStatePermission();
                }
                break;
            }
        }
    }

    public void btnWhyInvitingClicked(View view){
        Intent myIntent = new Intent(HandleDeepLinksActivity.this,WhyInvitingActivity.class);
        startActivity(myIntent);

    }

    /**
     * Opens the main screen without finishing this one, so back returns to the invitation message.
     */
    public void btnStartClicked(View view){
        Intent myIntent = new Intent(HandleDeepLinksActivity.this,MainActivity.class);
        startActivity(myIntent);
    }
}
