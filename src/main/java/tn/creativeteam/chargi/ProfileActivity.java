/*
 * Shows the signed-in Parse user's profile (email, name, bonus points and confirmed invitation
 * count) and lets the user log out, set a phone number and verify an email address through custom
 * dialogs. onCreate reads the current user, picks a country from the SIM or the network for the
 * dial code, and fills the counters through updateGuiText, while onStart reloads the user and
 * refreshes name and email. Both dialogs write fields on the user, save in the background and add
 * MyConstants.BONUS_PROFILE_ITEM to "bonusPoints" on a first phone number or a new verification,
 * then call updateGuiText again. Email verification keeps the generated code and the typed address
 * in fields between its send and validate steps, so the send step must run first.
 */
package tn.creativeteam.chargi;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mukesh.countrypicker.Country;
import com.mukesh.countrypicker.CountryPicker;
import com.mukesh.countrypicker.OnCountryPickerListener;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class ProfileActivity extends AppCompatActivity {
    /**
     * Code made by sendVerificationCode and compared by the validate button; it stays null until a
     * code has been sent.
     */
    private String sentVerificationCode;
    /**
     * Address typed at the send step; it is written to the user only after the matching code is
     * entered.
     */
    private String emailToVerify;
    /**
     * Country detected at startup; the phone dialog checks it for null before using its dial code
     * and flag.
     */
    public Country country;
    TelephonyManager manager;
    ParseUser user;
    private TextView emailTextView;
    private TextView nameTextView;
    private TextView titleTextView;
    private TextView tvBonusPoints;
    private TextView tvInvitationNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The user is read before any view is filled, because updateGuiText reads its fields.
        user = ParseUser.getCurrentUser();
        setContentView(R.layout.activity_profile);

        emailTextView = (TextView) findViewById(R.id.profile_email);
        nameTextView = (TextView) findViewById(R.id.profile_name);
        tvBonusPoints = (TextView) findViewById(R.id.tvBonusPoints);

        // Must run before the phone dialog opens, since that dialog reads country.
        initCountryObject();
        findViewById(R.id.logout_button)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                    public void onClick(View v) {
                        // Logs the Parse user out, then closes this screen.
                        ParseUser.logOut();
                        ProfileActivity.this.finish();
                    }
                });

        updateGuiText();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Calls finish whenever the activity is destroyed without already finishing.
        if (!isFinishing()) {
            finish();
        }
    }

    public void initCountryObject() {
        // The picker serves only to look up a Country by ISO code; its selection listener does
        // nothing.
        CountryPicker picker = new CountryPicker.Builder().with(this)
                .listener(new OnCountryPickerListener() {
                    @Override
                    public void onSelectCountry(Country country) {

                    }
                }).build();

        // manager must be set before the ISO lookup on the next line, which reads it.
        manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        country = picker.getCountryByISO(getCountryIsoBasedOnSimOrNetwork());

    }

    public String getCountryIsoBasedOnSimOrNetwork() {
        // The SIM country is used when it has at least two characters, otherwise the network one;
        // for example "fr" from the SIM wins, while an empty SIM value falls back to the network
        // value.
        return (getSimCountryIso().length() >= 2) ? getSimCountryIso() : getNetworkCountryIso();
    }

    public String getSimCountryIso() {
        return manager.getSimCountryIso();
    }

    public String getNetworkCountryIso() {
        return manager.getNetworkCountryIso();
    }

    /**
     * Refreshes the phone button label, the email button visibility and the two counters from the
     * user's current fields; the dialogs call it again after a save.
     */
    void updateGuiText() {
        String number = user.getString("phoneNumber");
        Button btnOpenEditPhoneNumberAlert = (Button) findViewById(R.id.add_phone_button);
        boolean emailVerificationStatus = user.getBoolean("emailVerificationStatus");
        String emailAdress = user.getString("emailAdress");
        Button btnOpenEmailVerificationAlert = (Button) findViewById(R.id.email_verification_button);
        // An existing number switches the button to its "edit" label.
        if (number != null && number.length() > 0) {
            btnOpenEditPhoneNumberAlert.setText(R.string.btn_edition_existing_phone_number);
            Log.d("Phone number button", "modifier:" + number);
        }
        // The verification button is hidden only when an address exists and is marked verified.
        if (emailAdress != null && emailAdress.length() > 0 && emailVerificationStatus) {
            btnOpenEmailVerificationAlert.setVisibility(View.GONE);
        }

        // A missing "bonusPoints" value is shown as "0".
        if (user.getNumber("bonusPoints") == null) {
            tvBonusPoints.setText("0");
        } else {
            tvBonusPoints.setText(user.getNumber("bonusPoints").toString());
        }

        // Looked up on every call rather than once in onCreate.
        tvInvitationNumber = (TextView) findViewById(R.id.tvInvitationNumber);

        if (user.getNumber("nbConfirmedInvitations") == null) {
            tvInvitationNumber.setText("0");
        } else {
            tvInvitationNumber.setText(user.getNumber("nbConfirmedInvitations").toString());
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        user = ParseUser.getCurrentUser();
        showProfile(user);
    }

    /**
     * Fills email and name from the given user; the name view is left as it was when "name" is
     * null.
     */
    private void showProfile(ParseUser user) {
        if (user != null) {
            emailTextView.setText(user.getString("emailAdress"));
            String fullName = user.getString("name");
            if (fullName != null) {
                nameTextView.setText(fullName);
            }
        }
    }

    /**
     * Opens the phone dialog, prefilled with the stored number minus its dial code; validating
     * saves "dialCode number" and awards the bonus only the first time a number is set.
     */
    public void btnEditPhoneNumberClicked(View view) {
        final Dialog dialog = new Dialog(this);
        final View v = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.alert_dialog_manage_phone_number, null);
        v.setBackgroundColor(Color.TRANSPARENT);

        Button btnValidate = (Button) v.findViewById(R.id.btnEditPhoneNumber);
        final EditText etPhoneNumber = (EditText) v.findViewById(R.id.etPhoneNumber);
        TextView tvCountryCallCode = (TextView) v.findViewById(R.id.tvCountryCallCode);
        TextView countryFlag = (TextView) v.findViewById(R.id.countryFlag);

        if (country != null && country.getDialCode() != null) {
            tvCountryCallCode.setVisibility(View.VISIBLE);
            countryFlag.setVisibility(View.VISIBLE);

            // The leading "+" of the dial code becomes "00", so "+33" is shown as "(0033)".
            tvCountryCallCode.setText("(" + country.getDialCode().replace("+", "00") + ")");
            countryFlag.setBackgroundResource(country.getFlag());
        } else {
            tvCountryCallCode.setVisibility(View.GONE);
            countryFlag.setVisibility(View.GONE);
        }
        String number = user.getString("phoneNumber");

        // A one-element array lets the listener and the save callback read a flag set in this
        // method.
        final boolean[] phoneNumberAlreadySet = {false};
        if (number != null && number.length() > 0) {
            // Strips the "dial code plus space" prefix that the save step adds, so "+33 612345678"
            // shows as "612345678".
            etPhoneNumber.setText(country != null ? number.replace(country.getDialCode() + " ", "") : number);
            phoneNumberAlreadySet[0] = true;
        }
        btnValidate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(etPhoneNumber.getText())) {
                    etPhoneNumber.setError(getString(R.string.phone_number_required));
                } else {
                    // Stored as dial code, a space, then the typed digits, or just the digits when
                    // no country was found.
                    user.put("phoneNumber", (country != null ? country.getDialCode() + " " : "") + etPhoneNumber.getText().toString());
                    user.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                // Bonus points are added only when no number existed as the dialog
                                // opened; edits get a plain confirmation.
                                if (!phoneNumberAlreadySet[0]) {
                                    user.increment("bonusPoints", MyConstants.BONUS_PROFILE_ITEM);
                                    // A second save is needed because the increment happens after
                                    // the first save has finished.
                                    user.saveInBackground();
                                    Toast.makeText(ProfileActivity.this, getString(R.string.phone_number_adding_feedback_1) + " " + MyConstants.BONUS_PROFILE_ITEM + " " + getString(R.string.phone_number_adding_feedback_2), Toast.LENGTH_LONG).show();
                                    updateGuiText();
                                } else {
                                    Toast.makeText(ProfileActivity.this,R.string.phone_number_edition_feedback,Toast.LENGTH_LONG).show();
                                }
                          } else {
                                Toast.makeText(ProfileActivity.this, getString(R.string.error_occured) + e.getMessage(), Toast.LENGTH_LONG).show();
                          }

                        }
                    });
                    // The dialog closes as soon as the save starts; the result comes later as a
                    // toast.
                    dialog.dismiss();
                }
            }
        });

        dialog.setContentView(v);
        // The dialog is shown only while the activity is still running; otherwise the activity is
        // finished.
        if (!isFinishing()) {
            dialog.show();
        } else {
            finish();
        }
        // Clears the window background so the transparent layout shows no frame.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    public void btnInvitationButtonClicked(View view) {
        Intent i = new Intent(this,SharingActivity.class);
        startActivity(i);
    }

    /**
     * Opens a two-step dialog: the first button sends a code to the typed address, then the code
     * field and the validate button replace the address field and the send button.
     */
    public void btnOpenEmailVerificationAlert(View view) {
        final Dialog dialog = new Dialog(this);
        final View v = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.alert_dialog_email_verification, null);
        v.setBackgroundColor(Color.TRANSPARENT);

        final Button btnSendVerifCode = (Button) v.findViewById(R.id.btnSendVerificationCode);
        final Button btnValidate = (Button) v.findViewById(R.id.btnValidateVerificationCode);
        Button btnCancel = (Button) v.findViewById(R.id.btnEmailVerifCancel);
        final EditText etEmailToVerify = (EditText) v.findViewById(R.id.etEmailToVerify);
        final EditText etVerificationCode = (EditText) v.findViewById(R.id.etVerificationCode);
        String emailAdress = user.getString("emailAdress");
        if (emailAdress != null && emailAdress.length() > 0) {
            etEmailToVerify.setText(emailAdress);
        }
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btnSendVerifCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(etEmailToVerify.getText())) {
                    etEmailToVerify.setError("L'email est requis");
                } else {
                    // The address is kept in a field so the validate step can store the same value
                    // that was sent a code.
                    emailToVerify = etEmailToVerify.getText().toString();
                    sendVerificationCode(emailToVerify);
                    etEmailToVerify.setVisibility(View.GONE);
                    etVerificationCode.setVisibility(View.VISIBLE);
                    btnSendVerifCode.setVisibility(View.GONE);
                    btnValidate.setVisibility(View.VISIBLE);
                }
            }

        });
        btnValidate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(etVerificationCode.getText())) {
                    etVerificationCode.setError("Le code de vérification est requis");
                } else {
                    // Exact, case-sensitive match against the last code sent.
                    if (sentVerificationCode.equals(etVerificationCode.getText().toString())) {
                        // The address is stored and bonus points granted only when the user has no
                        // address or it is not yet verified.
                        if (user.getString("emailAdress") == null || user.getString("emailAdress").length() == 0
                                || !user.getBoolean("emailVerificationStatus")) {
                            user.put("emailAdress", emailToVerify);
                            user.put("emailVerificationStatus", true);
                            user.saveInBackground(new SaveCallback() {

                                @Override
                                public void done(ParseException e) {
                                    Log.d("Profile Activity", "1");

                                    if (e == null) {

                                        user.increment("bonusPoints", MyConstants.BONUS_PROFILE_ITEM);
                                        // The bonus increment is saved with saveEventually, so the
                                        // Parse SDK can store it later when the device is offline.
                                        user.saveEventually();
                                        if (!isFinishing()) {
                                            dialog.dismiss();
                                        } else {
                                            finish();
                                        }
                                        Toast.makeText(ProfileActivity.this, getString(R.string.email_verification_success_feedback) + " " + MyConstants.BONUS_PROFILE_ITEM + " pts", Toast.LENGTH_LONG).show();
                                        Log.d("Profile Activity", "2");
                                        updateGuiText();

                                    } else {

                                        Toast.makeText(ProfileActivity.this, getString(R.string.error_occured)
                                                + e.getMessage(), Toast.LENGTH_LONG).show();
                                        Log.d("Profile Activity", "5");
                                    }
                                }
                            });
                        } else {
                            // An already verified address gets a notice and no extra points.
                            Toast.makeText(ProfileActivity.this, R.string.toast_email_already_verified, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(ProfileActivity.this, R.string.toast_verification_code_incorrect, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        dialog.setContentView(v);
        // Non-cancelable, so only the Cancel button or a successful validation closes it.
        dialog.setCancelable(false);
        if (!isFinishing()) {
            dialog.show();
        } else {
            finish();
        }
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * Makes a new six-character code on each call, replacing any earlier one, and asks the
     * "sendEmail" cloud function to mail an HTML body with the user's name and the code in bold.
     */
    void sendVerificationCode(String email) {
        sentVerificationCode = getSaltString(6);
        Map<String, String> params = new HashMap<String, String>();
        params.put("toEmail", email);
        params.put("subject", getString(R.string.verification_email_subject));
        params.put("body", getString(R.string.verification_email_body_part1) + " " + user.getString("name") + ",<br/><br/>" + getString(R.string.verification_email_body_part2) + "<br/>" + "<strong>" + sentVerificationCode + "</strong>");
        ParseCloud.callFunctionInBackground("sendEmail", params, new FunctionCallback<Object>() {

            @Override
            public void done(Object response, ParseException exc) {

                if (exc == null) {
                    Toast.makeText(getBaseContext(), R.string.verification_code_sent_toast, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getBaseContext(), "Error encountered when sending the email. Please try later", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Builds a random string of saltLength characters taken from the 26 capital letters followed
     * by the digits 1 to 9 and 0.
     */
    public String getSaltString(int saltLength) {
        String SALTCHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + "1234567890";
        StringBuilder salt = new StringBuilder();
        Random rnd = new SecureRandom();
        while (salt.length() < saltLength) { // length of the random string.
            // nextFloat is below 1, so the index stays between 0 and 35; for example 0.5 gives
            // index 18, which is 'S'.
            int index = (int) (rnd.nextFloat() * SALTCHARS.length());
            salt.append(SALTCHARS.charAt(index));
        }
        return salt.toString();
    }
}
