/*
 * Runs the app's main screen: a toolbar with a guillotine slide-down menu whose items close the
 * menu and open other screens, plus a banner ad. It also holds the entry points for scanning a
 * code and choosing a mobile operator. Scanning first reads the operators saved in the Parse local
 * datastore and passes the shortest and longest secret code lengths to OcrCaptureActivity. With
 * none saved, it shows a dialog that leads to operator selection, which receives SIM and network
 * details read through TelephonyManager. The current Parse user, held in a static field, sets the
 * profile button text in onCreate and on every resume.
 */
package tn.creativeteam.chargi;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.mukesh.countrypicker.Country;
import com.mukesh.countrypicker.CountryPicker;
import com.mukesh.countrypicker.OnCountryPickerListener;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.yalantis.guillotine.animation.GuillotineAnimation;

import java.util.List;
import java.util.Random;

public class MainActivity extends AppCompatActivity {


    /**
     * Static and public. It is refreshed from ParseUser.getCurrentUser() in onCreate and again in
     * onResume.
     */
    public static ParseUser user;
    /**
     * Static, so the values are shared across instances. openScanUssdAct recomputes them from the
     * saved operators before each scan, starting from 100 and 10.
     */
    static int minSecretCodeLength,maxSecretCodeLength;
    int p;
    GuillotineAnimation guillotineAnimation;
    FrameLayout root;
    View contentHamburger;
    View guillotineMenu;
    Toolbar toolbar;
    /**
     * Used by every SIM and network getter below, so none of them may be called before onCreate
     * assigns it.
     */
    TelephonyManager manager;
    TextView btnProfileText;
    /**
     * Looked up once from the SIM or network ISO code at the end of onCreate.
     */
    public Country country;

    private AdView mAdView;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Inflate our UI
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        p = 0;
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        root = (FrameLayout) findViewById(R.id.root);
        contentHamburger = findViewById(R.id.content_hamburger);

        // Setup our Toolbar
        if (toolbar != null) {
            //No title
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(null);
        }

        // Inflate the View for the Guillotine
        guillotineMenu = LayoutInflater.from(this).inflate(R.layout.guillotine, null);
        // The profile text view belongs to the inflated menu, not to the activity layout, so it is
        // found through guillotineMenu.
        btnProfileText = (TextView) guillotineMenu.findViewById(R.id.tvProfileButtonText);

        user = ParseUser.getCurrentUser();
        if (user !=null) {
            btnProfileText.setText(R.string.btnProfileTextWhenUserLoggedIn);
        }
        else {
            btnProfileText.setText(R.string.btnProfileTextWhenUserLoggedOut);
        }
        // The menu is added to the root frame before the animation is built, and
        // setClosedOnStart(true) keeps it hidden at start.
        root.addView(guillotineMenu);
        // Handle the Guillotine Animation
        guillotineAnimation =new GuillotineAnimation.GuillotineBuilder(guillotineMenu,guillotineMenu.findViewById(R.id.guillotine_hamburger), contentHamburger)
                .setStartDelay(MyConstants.RIPPLE_DURATION)
                .setActionBarViewForAnimation(toolbar)
                .setClosedOnStart(true)
                .build();

        // The listener is empty; the picker is only used at the end of onCreate to look up a
        // Country by ISO code.
        final CountryPicker countryPicker = new CountryPicker.Builder().with(this)
                .listener(new OnCountryPickerListener() {
                    @Override
                    public void onSelectCountry(Country country) {


                    }
                }).build();



        minSecretCodeLength = 100;
        maxSecretCodeLength = 10;
        manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);


        // Adding Ads
        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // getCountryIsoBasedOnSimOrNetwork needs manager, so this lookup must stay after manager
        // is assigned.
        country = countryPicker.getCountryByISO(getCountryIsoBasedOnSimOrNetwork());
    }

    @Override
    protected void onResume() {
        super.onResume();

        //Checking user's login state...
        AppRater.resetShownFlag();
        // Login state can change on the profile screen, so the user and the button text are
        // refreshed on every resume.
        user = ParseUser.getCurrentUser();
        if (user !=null) {
            btnProfileText.setText(R.string.btnProfileTextWhenUserLoggedIn);
        }
        else {
            btnProfileText.setText(R.string.btnProfileTextWhenUserLoggedOut);
        }
        if(root!=null) {
            // Removing and re-adding puts the menu last among root's children, so the FrameLayout
            // draws it above the others.
            root.removeView(guillotineMenu);
            root.addView(guillotineMenu);
        }
    }

    // Unless already shown, the rating alert appears on about half of the back presses
    @Override
    public void onBackPressed() {
        if(AppRater.isAlertIsAlreadyShown()){
            super.onBackPressed();
        }else {
            Random random = new Random();
            // nextInt(100) gives 0 to 99, so the prompt opens on
            // MyConstants.APP_RATER_OPENING_FREQUENCY percent of presses. When it opens, this back
            // press does not close the screen.
            int randomInt = random.nextInt(100);
            if (randomInt < MyConstants.APP_RATER_OPENING_FREQUENCY) {
                AppRater.app_launched(this);
            }else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Click handler. It queries only the local datastore, so the result depends on the operators
     * saved on this phone.
     */
    public void openScanUssdAct(View v){


        ParseQuery<ParseObject> q = ParseQuery.getQuery("SelectedOperators");
        q.fromLocalDatastore();
        q.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> operatorList, ParseException e) {
                boolean operatorNotSelected = false;
                if (e == null) {
                    // Check whether the user has already selected the operator of the SIM card
                    if (operatorList.size() > 0) {
                        minSecretCodeLength = 100;
                        maxSecretCodeLength = 10;
                        // Example: saved operators with 14 and 16 digits give min 14 and max 16. A
                        // single operator with 8 digits gives min 8 but max stays 10, because the
                        // maximum starts at 10.
                        for (int i = 0; i < operatorList.size(); i++) {
                            int nbDigits = operatorList.get(i).getInt("numberOfSecretCodeDigits");
                            if (nbDigits < minSecretCodeLength)
                                minSecretCodeLength = nbDigits;
                            if (nbDigits > maxSecretCodeLength)
                                maxSecretCodeLength = nbDigits;

                        }
                        Intent myIntent = new Intent(MainActivity.this, OcrCaptureActivity.class);
                        myIntent.putExtra("minLengthOfSecretCode", minSecretCodeLength);
                        myIntent.putExtra("maxLengthOfSecretCode", maxSecretCodeLength);
                        startActivity(myIntent);
                    } else {
                        operatorNotSelected = true;
                    }
                } else {
                    // A query error is handled like an empty list: the operator selection dialog
                    // is shown.
                    operatorNotSelected = true;
                }
                if (operatorNotSelected) {
                    openAlertDialogOperatorSelectionRequired();
                }
            }
        });
    }


    /**
     * Builds a custom dialog from alert_dialog_operator_selection_required with transparent
     * backgrounds. Its button opens operator selection and dismisses the dialog.
     */
    void openAlertDialogOperatorSelectionRequired(){
        final Dialog dialog = new Dialog(MainActivity.this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.alert_dialog_operator_selection_required, null);
        v.setBackgroundColor(Color.TRANSPARENT);
        Button btnGo = (Button) v.findViewById(R.id.btnOpenOperatorSelectionAct);
        btnGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                openMobileOperatorSelectionActivity();
                dialog.dismiss();
            }
        });

        dialog.setContentView(v);
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);




    }

    /**
     * Closes the menu before leaving. It passes the SIM and network country codes plus the SIM
     * operator's MCC+MNC and name to the selector.
     */
    void openMobileOperatorSelectionActivity(){
        guillotineAnimation.close();
        Intent myIntent = new Intent(MainActivity.this, CountryAndNetworkOperatorSelectorActivity.class);
        myIntent.putExtra("simCountryIsoCode",getSimCountryIso());
        myIntent.putExtra("networkCountryIsoCode",getNetworkCountryIso());
        myIntent.putExtra("currentOperatorMncMcc",getSimOperatorMccMnc());
        myIntent.putExtra("currentOperatorName",getSimOperatorName());
        startActivity(myIntent);

    }

    public void openCountryAndOperatorSelectorAct(View v){

        openMobileOperatorSelectionActivity();


    }



    public String getSimOperatorMccMnc(){
        return manager.getSimOperator();
    }
    public String getSimOperatorName(){
        return manager.getSimOperatorName();
    }

    public String getSimCountryIso(){
        return manager.getSimCountryIso();
    }

    public String getNetworkCountryIso(){
        return manager.getNetworkCountryIso();
    }

    /**
     * Prefers the SIM country when it has at least two characters. Example: with no SIM the SIM
     * ISO is "" of length 0, so the network country is used instead.
     */
    public String getCountryIsoBasedOnSimOrNetwork(){
        return getSimCountryIso().length()>=2 ? getSimCountryIso() : getNetworkCountryIso();
    }
    /**
     * Logs each TelephonyManager value and returns the same value as getSimOperatorMccMnc.
     */
    public String getOperator() {
        Log.d("---getNetwOperator: ", manager.getNetworkOperator());
        Log.d("---getSimCountryIso: ", manager.getSimCountryIso());
        Log.d("---getSimOperator: ",manager.getSimOperator());
        Log.d("---getSimOperName: ", manager.getSimOperatorName());
        Log.d("---isNetwoRoaming: ", String.valueOf(manager.isNetworkRoaming()));
        Log.d("---getNetwCountryIso: ", manager.getNetworkCountryIso());
        Log.d("---getNetworkOpeName: ", manager.getNetworkOperatorName());
        return manager.getSimOperator();
    }


    public void inviteButtonClicked(View view) {
        Intent intent = new AppInviteInvitation.IntentBuilder(getString(R.string.invitation_title))
                .setMessage(getString(R.string.invitation_message))
                .build();
        // Request code 1 is the value onActivityResult checks for invitation results.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("Result", "onActivityResult: requestCode=" + requestCode + ", resultCode="
                + resultCode);

        // Only results of the invitation request are handled. On success each sent invitation id
        // is logged; any other result logs its result code.
        if (requestCode == 1 ) {
            if (resultCode == RESULT_OK) {
                // Get the invitation IDs of all sent messages
                String[] ids = AppInviteInvitation.getInvitationIds(resultCode, data);


                for (String id : ids) {
                    Log.d("Result", "onActivityResult: sent invitation " + id);
                }
            } else {
                // Sending failed or it was canceled
                Log.d("ResultError", String.valueOf(resultCode));
            }
        }
    }

    public void emptyAreaClicked(View view){
        //Do nothing !!!
    }


    /**
     * Logs the Dynamic Link data from the launch intent, and also shows a toast with the link host
     * when link data is present.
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
                            Toast.makeText(getBaseContext(), "MAin Act Deep Link: " + deepLink.getHost(),Toast.LENGTH_LONG).show();
                        }

                        if (deepLink != null) {
                            Log.d("deepLink", deepLink.toString());
                        }else {
                            Log.d("deepLink", "getDynamicLink: no link found");
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.w("deepLink", "getDynamicLink:onFailure", e);
                    }
                });
    }

    //User sign in :
    public void btnShowProfileClicked(View v){
        // Each menu action closes the guillotine first, so it is not left open when the user comes
        // back.
        guillotineAnimation.close();
        Intent i = new Intent(MainActivity.this,SampleDispatchActivity.class);
        startActivity(i);
    }

    public void rateItButtonClicked(View v){
        guillotineAnimation.close();
        startActivity(new Intent(Intent.ACTION_VIEW, Uri
                .parse("market://details?id=" + MyConstants.APP_PACKAGE_NAME)));
    }

    public void btnShareWithFriendsClicked(View v){
        guillotineAnimation.close();
        Intent i = new Intent(MainActivity.this,SharingActivity.class);
        startActivity(i);

    }

    public void btnWhyInvitingFriendsClicked(View v){
        guillotineAnimation.close();
        Intent myIntent = new Intent(MainActivity.this,WhyInvitingActivity.class);
        startActivity(myIntent);
    }

    public void openContactUsAct(View v){
        guillotineAnimation.close();
        Intent myIntent = new Intent(MainActivity.this,ContactUsActivity.class);
        startActivity(myIntent);
    }
    public void openAboutAct(View v){
        guillotineAnimation.close();
        Intent myIntent = new Intent(MainActivity.this,AboutActivity.class);
        startActivity(myIntent);
    }

    /**
     * Closes the guillotine menu without opening anything else.
     */
    public void closeMenu(View v){
        guillotineAnimation.close();
    }

}
