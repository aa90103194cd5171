/*
 * Shows a scanned refill secret code beside an enlarged crop of the scan, lets the user pick one
 * of the locally saved operators, and dials prefix + code + suffix as a call. onCreate reads the
 * code from the launching intent, wires the views, and ends with loadSelectedOperatorList, whose
 * callback fills selectedOperatorList and the composed-code preview. Sending, from the send button
 * or the edit dialog, first counts the encoded code in the local "SentSecretCode" store and asks
 * for confirmation if it was sent before. It then requests CALL_PHONE if needed, dials, and pins
 * the code. The selected operator index is read statically from the adapter class, and several
 * views and both code strings are static fields exposed through static getters.
 */
package tn.creativeteam.chargi;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import tn.creativeteam.chargi.Adapters.OperatorAdapterOfSendUssdActivity;
import tn.creativeteam.chargi.camera.CameraSource;
import tn.creativeteam.chargi.model.Operator;

public class USSDInstallationActivity extends AppCompatActivity {

    /**
     * Static and exposed by getTvUssdToSend; shows either the trimmed secret code or the
     * select-an-operator message set by the loading callback.
     */
    static TextView  tvUssdToSend;
    static TextView tvUssdToSendPrefix, tvUssdToSendSuffix;

    /**
     * Public and static; the confirmation checkbox listener toggles which of the edit and rescan
     * buttons is visible.
     */
    public static Button btnSendCodeUssd, btnRescanCodeUssd, btnEditCodeUssd;
    /**
     * Filled only by updateSelectedOperatorListView; positions in it are looked up with the
     * adapter's static selected index, so that index must stay within its size.
     */
    private ArrayList<Operator> selectedOperatorList;
    OperatorAdapterOfSendUssdActivity selectedOperatorsAdapter;
    /**
     * secretCodeBrut is what tvUssdCode displays; secretCodeTrimmed is what gets composed with the
     * operator prefix and suffix. Both are static and reassigned from intent extras on every
     * onCreate.
     */
    static String secretCodeBrut, secretCodeTrimmed;
    /**
     * ll_secretRealCode (scan view) is visible while the confirmation box is unchecked,
     * ll_codeToCompose (composed code) while it is checked.
     */
    LinearLayout ll_secretRealCode, ll_codeToCompose;
    TextView tvUssdCode, tvScroll;

    /**
     * Set true once the invitation dialog has been opened; from then on Back no longer offers it.
     */
    boolean isInvitingAlertShown = false;
    /**
     * Holds the encoded code between the CALL_PHONE request and its result, since the permission
     * callback receives no code of its own.
     */
    String ussdRefillCodeWaitingForPermission;
    HorizontalScrollView scroll;
    public static CheckBox confirmationChkBx;
    ImageView img;

    /**
     * Bound to the same view id as confirmationChkBx; sendUSSDButtonClicked reads its checked
     * state.
     */
    CheckBox checkBoxConfirmSecretCode;
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ussdinstallation);
        // Marks in the "apprater" preferences that a scan was completed, as soon as this screen is
        // created.
        enableRating();
        // ad view
        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();

        mAdView.loadAd(adRequest);

        ll_secretRealCode = (LinearLayout) findViewById(R.id.realSecretCode);
        ll_codeToCompose = (LinearLayout) findViewById(R.id.codeUssdToVerify);

        btnSendCodeUssd = (Button) findViewById(R.id.btnSendCodeUssd);
        btnRescanCodeUssd = (Button) findViewById(R.id.btnRescanRefillCode);
        btnEditCodeUssd=(Button)findViewById(R.id.btnEditRefillCode);

        confirmationChkBx =(CheckBox) findViewById(R.id.checkBoxCodeConfirmation);
        confirmationChkBx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Checked means the user confirmed the scanned code: the scan view is swapped for
                // the composed code. The edit button replaces rescan only when an operator is
                // already selected, because the edit dialog reads the selected operator by index.
                if (isChecked) {
                    ll_secretRealCode.setVisibility(View.GONE);
                    ll_codeToCompose.setVisibility(View.VISIBLE);
                    if(OperatorAdapterOfSendUssdActivity.getSelectedOperatorIndex()>=0) {
                        btnEditCodeUssd.setVisibility(View.VISIBLE);
                        btnRescanCodeUssd.setVisibility(View.GONE);
                    }

                } else {
                    ll_secretRealCode.setVisibility(View.VISIBLE);
                    ll_codeToCompose.setVisibility(View.GONE);
                    btnEditCodeUssd.setVisibility(View.GONE);
                    btnRescanCodeUssd.setVisibility(View.VISIBLE);
                }
            }
        });
        // The intent must carry secretCodeBrut, because replace is called on it two lines below.
        secretCodeTrimmed = getIntent().getStringExtra("secretCodeTrimmed");
        secretCodeBrut = getIntent().getStringExtra("secretCodeBrut");
        tvUssdCode = (TextView) findViewById(R.id.tvUssdCode);
        // Spaces become &nbsp; because HTML rendering would otherwise collapse runs of spaces in
        // the scanned code.
        tvUssdCode.setText(Html.fromHtml(secretCodeBrut.replace(" ", "&nbsp;")));

        // setup operators list
        selectedOperatorList = new ArrayList<Operator>();

        ListView operatorListView = (ListView) findViewById(R.id.lv_selected_operator_list);

        tvUssdToSend = (TextView) findViewById(R.id.textViewCodeUssdToSend);
        tvUssdToSendPrefix = (TextView) findViewById(R.id.textViewCodeUssdToSendPrefix);
        tvUssdToSendSuffix = (TextView) findViewById(R.id.textViewCodeUssdToSendSuffix);
        checkBoxConfirmSecretCode=(CheckBox)findViewById(R.id.checkBoxCodeConfirmation);

        // CameraSource.bitmap is static; when present it is shown at twice its width and height
        // without filtering, e.g. 300x80 becomes 600x160.
        if (CameraSource.bitmap != null) {
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(CameraSource.bitmap, CameraSource.bitmap.getWidth() * 2, CameraSource.bitmap.getHeight() * 2, false);
            img = (ImageView) findViewById(R.id.imageView3);
            img.setImageBitmap(resizedBitmap);
            img.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // tvScroll is assigned after this listener is created but before any touch can
                    // arrive. Returning false leaves the gesture to the enclosing scroll view.
                    tvScroll.setVisibility(View.GONE);

                    return false;
                }
            });

        }

        scroll = (HorizontalScrollView) findViewById(R.id.horizontalScrollView1);
        tvScroll = (TextView) findViewById(R.id.tvScroll);

        // Moves the scan preview 700 px to the right of its current position, after the layout
        // pass; the log shows the offset that actually applied.
        scroll.post(new Runnable() {
            @Override
            public void run() {
                scroll.scrollTo(scroll.getScrollX() + 700, scroll.getScrollY());
                Log.d("ussdScroll", String.valueOf(scroll.getScrollX()));
            }
        });


        // The hint above the code to send, a different view from the tvScroll field.
        final TextView tvScrollUssdToSend = (TextView) findViewById(R.id.tvScrollUssdToSend);
        LinearLayout llUssdToSend = (LinearLayout) findViewById(R.id.layoutontainingUssdToSend);
        llUssdToSend.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                tvScrollUssdToSend.setVisibility(View.GONE);

                // Returning true consumes the touch, so its first touch only hides the hint.
                return true;
            }
        });


        // The adapter wraps the same list instance, so the later clear/add in
        // updateSelectedOperatorListView is visible after notifyDataSetChanged.
        selectedOperatorsAdapter = new OperatorAdapterOfSendUssdActivity(this, selectedOperatorList);

        // set adapter
        operatorListView.setAdapter(selectedOperatorsAdapter);

        // Runs last because its callback writes into the adapter and the three tvUssdToSend views,
        // all set up above.
        loadSelectedOperatorList();

    }

    private void enableRating() {
        SharedPreferences prefs = getSharedPreferences("apprater", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isScanDone", true);
        // commit writes synchronously, so the flag is stored before onCreate continues.
        editor.commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // finish is called here only when the destroy was not already part of finishing, e.g. a
        // configuration change.
        if (!isFinishing()) {
            finish();
        }
    }


    public static TextView getTvUssdToSend() {
        return tvUssdToSend;
    }

    public static String getSecretCodeTrimmed() {
        return secretCodeTrimmed;
    }
    public static String getSecretCodeBrut() {
        return secretCodeBrut;
    }


    /**
     * Both a confirmed code and a selected operator are required; either missing gives the same
     * toast. The duplicate check is asynchronous, so dialing happens inside the count callback,
     * not in this method.
     */
    public void sendUSSDButtonClicked(View view) {
        if (!checkBoxConfirmSecretCode.isChecked() || OperatorAdapterOfSendUssdActivity.getSelectedOperatorIndex() < 0) {

            Toast.makeText(USSDInstallationActivity.this, R.string.toast_you_have_to_select_operator_text, Toast.LENGTH_SHORT).show();
        }else{
            final String ussdRefillCode = getCurrentUssdRefillCode();


        ParseQuery<ParseObject> q = ParseQuery.getQuery("SentSecretCode");
        q.fromLocalDatastore();
        q.whereEqualTo("code", ussdRefillCode);
        q.countInBackground(new CountCallback() {
            @Override
            public void done(int count, ParseException e) {
                if (e == null) {
                    // A count above zero means this exact encoded code was pinned by an earlier
                    // send; the user must confirm before it is dialed again.
                    if (count > 0) {
                        openAlertDialogToConfirmSendingAUsedSecretCode(ussdRefillCode);
                    } else {
                        sendUssdCode(ussdRefillCode);
                    }
                } else {
                    Toast.makeText(USSDInstallationActivity.this, "2131558602: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
        }
    }

    /**
     * Cancel only dismisses; confirm dials the code and then dismisses.
     */
    void openAlertDialogToConfirmSendingAUsedSecretCode(final String ussdRefillCode) {
        // The caller passes the code it checked, which may be the one edited in the edit dialog.
        final Dialog dialog = new Dialog(this);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        final View v = inflater.inflate(R.layout.alert_dialog_confirm_resending_ussd_code, null);
        v.setBackgroundColor(Color.TRANSPARENT);
        final Button btnCancelSend = (Button) v.findViewById(R.id.btnCancelSend);
        final Button btnConfirmSend = (Button) v.findViewById(R.id.btnConfirmSend);

        btnCancelSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });
        btnConfirmSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                sendUssdCode(ussdRefillCode);
                dialog.dismiss();

            }
        });
        dialog.setContentView(v);
        dialog.show();
        // The window background is set after show, making the dialog frame transparent around the
        // inflated layout.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * The index check is repeated because this method is also reached from
     * onRequestPermissionsResult and the edit dialog.
     */
    private void sendUssdCode(String ussdRefillCode) {


        if (OperatorAdapterOfSendUssdActivity.getSelectedOperatorIndex() < 0) {
            Toast.makeText(USSDInstallationActivity.this, R.string.you_have_to_select_mobile_operator, Toast.LENGTH_LONG).show();

        } else {
            int permissionCheck = ContextCompat.checkSelfPermission(USSDInstallationActivity.this, Manifest.permission.CALL_PHONE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // Without CALL_PHONE the method only requests it and returns; the dial of this code
                // is retried from onRequestPermissionsResult under MY_PERMISSIONS_REQUEST_CALL_PHONE.
                ussdRefillCodeWaitingForPermission = ussdRefillCode;
                ActivityCompat.requestPermissions(USSDInstallationActivity.this, new String[]{Manifest.permission.CALL_PHONE}, MyConstants.MY_PERMISSIONS_REQUEST_CALL_PHONE);


            } else {
                try {
                    // Dial comes before pin: if startActivity throws SecurityException, the pin
                    // step is skipped and the code is not recorded as sent.
                    dialNumber(ussdRefillCode);

                    ParseObject secretCode = new ParseObject("SentSecretCode");
                    secretCode.put("code", ussdRefillCode);
                    secretCode.pinInBackground();

                } catch (SecurityException se) {
                    se.printStackTrace();
                }

            }
        }
    }

    /**
     * Precondition: the selected index is between 0 and size-1, otherwise get throws. Uri.encode
     * percent-encodes characters such as '#', e.g. "*123*" + "4567" + "#" gives "*123*4567%23".
     * The duplicate check and the pinned record use this encoded form, so both compare the same
     * strings.
     */
    String getCurrentUssdRefillCode(){
        Operator currentOperator = selectedOperatorList.get(OperatorAdapterOfSendUssdActivity.getSelectedOperatorIndex());

        return Uri.encode(currentOperator.getRefillCodePrefix()+getSecretCodeTrimmed() + currentOperator.getRefillCodeSuffix());
    }


    private void dialNumber(String ussdCode) {
        // ACTION_CALL places the call directly and needs CALL_PHONE; a denied permission surfaces
        // as the SecurityException caught in sendUssdCode.
        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + ussdCode)));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MyConstants.MY_PERMISSIONS_REQUEST_CALL_PHONE:

                // grantResults is empty when the request is interrupted, which is handled the same
                // as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // After the grant, the code that waited for it is sent.
                    sendUssdCode(ussdRefillCodeWaitingForPermission);
                }

                else {
                    // On denial the waiting code stays in the field but nothing is dialed.
                    String txt = getResources().getString(R.string.call_permission_revoked);

                    Toast.makeText(getApplicationContext(),txt,Toast.LENGTH_SHORT).show();
                }

        }
    }


    /**
     * Shows a progress dialog until the local "SelectedOperators" query returns, sorted by
     * operatorName ascending.
     */
    private void loadSelectedOperatorList() {
        final ProgressDialog dia=ProgressDialog.show(this,null,getString(R.string.alert_loading));
        ParseQuery<ParseObject> q = ParseQuery.getQuery("SelectedOperators");

        q.fromLocalDatastore();
        q.addAscendingOrder("operatorName");
        q.findInBackground(new FindCallback<ParseObject>() {

            @Override
            public void done(List<ParseObject> mOperatorParseObjectList,
                             ParseException e)
            {
                // The progress dialog is dismissed only while the activity is still active; if it
                // is already finishing, finish is called instead.
                if(!isFinishing()){
                    dia.dismiss();}
                else { finish();}

                // On an error or an empty result the list stays empty and no operator is selected,
                // so sending keeps showing the select-operator toast.
                if (e != null) {

                    Toast.makeText(getBaseContext(), R.string.toast_you_did_not_selected_mobile_operator, Toast.LENGTH_LONG).show();
                    // There was an error

                } else if ((mOperatorParseObjectList == null) || (mOperatorParseObjectList.size() <= 0))
                {

                    Toast.makeText(getBaseContext(), R.string.list_mobile_operator_is_empty, Toast.LENGTH_LONG).show();
                } else {
                    // no error

                    updateSelectedOperatorListView(mOperatorParseObjectList);
                    // With exactly one operator it is selected automatically; with several the
                    // index is reset to -1 so the user must pick one.
                    if (selectedOperatorList.size() == 1) {
                        /// selectable operator is just one, it will be selected automaticaly
                        selectedOperatorsAdapter.setSelectedOperatorIndex(0);
                        selectedOperatorsAdapter.notifyDataSetChanged();
                    } else {
                        selectedOperatorsAdapter.setSelectedOperatorIndex(-1);
                    }
                    // The range check keeps get from throwing; otherwise the preview shows the
                    // select-operator message and clears prefix and suffix.
                    if (selectedOperatorsAdapter.getSelectedOperatorIndex() >= 0 && selectedOperatorsAdapter.getSelectedOperatorIndex() < selectedOperatorList.size()) {
                        Operator currentOperator = selectedOperatorList.get(selectedOperatorsAdapter.getSelectedOperatorIndex());
                        tvUssdToSendPrefix.setText(currentOperator.getRefillCodePrefix());
                        tvUssdToSend.setText(getSecretCodeTrimmed());
                        tvUssdToSendSuffix.setText(currentOperator.getRefillCodeSuffix());

                    } else {
                        tvUssdToSend.setText(R.string.you_have_to_select_mobile_operator);
                        tvUssdToSendPrefix.setText("");
                        tvUssdToSendSuffix.setText( "");
                    }

                }

            }

        });

    }

    /**
     * Rebuilds the whole list from the query result, in query order, then refreshes the adapter
     * once at the end.
     */
    void updateSelectedOperatorListView(List<ParseObject> newList) {
        selectedOperatorList.clear();
        for (int i = 0; i < newList.size(); i++) {
            ParseObject po = newList.get(i);
            String countryName = po.getString("countryName");
            String countryIsoCode = po.getString("countryIsoCode");

            String operatorName = po.getString("operatorName");
            String mccMnc = po.getString("mccMnc");
            int mcc = po.getInt("mcc");
            int mnc = po.getInt("mnc");

            String refillCodePrefix = po.getString("refillCodePrefix");
            String refillCodeSuffix = po.getString("refillCodeSuffix");
            boolean isWellConfigured = po.getBoolean("isWellConfigured");
            int numberOfSecretCodeDigits = po.getInt("numberOfSecretCodeDigits");

            Operator op = new Operator(po.getObjectId(),
                    countryName,
                    countryIsoCode,
                    operatorName,
                    mccMnc,
                    mcc,
                    mnc,
                    refillCodePrefix,
                    refillCodeSuffix,
                    "not specified",
                    isWellConfigured,
                    numberOfSecretCodeDigits,
                    true, null);
            selectedOperatorList.add(op);

        }
        selectedOperatorsAdapter.notifyDataSetChanged();
    }


    public void btnRescanRefillCodeCLicked(View view) {
        // Opens the scanner and finishes this screen, so Back from the scanner does not return to
        // the old code.
        Intent myIntent = new Intent(USSDInstallationActivity.this, OcrCaptureActivity.class);

        Toast.makeText(getBaseContext(), R.string.toast_scratch_refill_card, Toast.LENGTH_LONG).show();
        startActivity(myIntent);
        finish();
    }

    /**
     * Each of the three buttons dismisses the dialog and finishes this activity; the first opens
     * SharingActivity, the third WhyInvitingActivity.
     */
    void openInvitationRequestAlertDialog() {
        final Dialog dialog = new Dialog(this);

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        final View v = inflater.inflate(R.layout.app_sharing_dialog, null);
        v.setBackgroundColor(Color.TRANSPARENT);
        final Button btnOui = (Button) v.findViewById(R.id.btnAppRatingLater22);
        final Button btnNo = (Button) v.findViewById(R.id.btnAppRatingNo);

        final Button btnWhy = (Button) v.findViewById(R.id.btnAppRatingRate);

        btnOui.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i=new Intent(USSDInstallationActivity.this, SharingActivity.class);
                startActivity(i);
                dialog.dismiss();
                finish();

            }
        });
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        btnWhy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(USSDInstallationActivity.this, WhyInvitingActivity.class);
                startActivity(myIntent);
                dialog.dismiss();
                finish();
            }
        });


        dialog.setContentView(v);
        if (!isFinishing()) {
            dialog.show();
        } else finish();
        // Set even when the dialog was not shown because the activity was finishing.
        isInvitingAlertShown=true;
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

    }


    /**
     * When the draw misses, the tap does nothing and the activity stays open.
     */
    public void btnDoneClicked(View view) {
        Random random = new Random();
        // nextInt(100) returns 0–99, so the dialog opens INVITE_FREQUENCY percent of the time.
        int i=random.nextInt(100);
        if(i<MyConstants.INVITE_FREQUENCY)
            openInvitationRequestAlertDialog();
    }



    @Override
    public void onBackPressed() {
        // Once the invitation has been offered, Back behaves normally. Before that, Back opens the
        // dialog INVITE_FREQUENCY percent of the time instead of leaving.
        if(isInvitingAlertShown)
        super.onBackPressed();
        else{
            Random random = new Random();
            int i=random.nextInt(100);
            if(i<MyConstants.INVITE_FREQUENCY)
            openInvitationRequestAlertDialog();
            else {
                super.onBackPressed();
            }

        }

    }
    /**
     * Prefills the dialog from the selected operator and the trimmed code; the selected index must
     * be 0 or more, which the checkbox listener ensures by showing the edit button only then.
     */
    public void btnEditRefillCodeCLicked(View view) {
        final Dialog dialog = new Dialog(this);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        final View v = inflater.inflate(R.layout.alert_dialog_edit_ussd, null);
        v.setBackgroundColor(Color.TRANSPARENT);
        final Button btnValidate = (Button) v.findViewById(R.id.btnValidateEditUssd);
        final Button btnCancel = (Button) v.findViewById(R.id.btnCancelEditUssd);
        final EditText etUssdPrefix=(EditText) v.findViewById(R.id.etUssdPrefix);
        final EditText etUssdSecretCode=(EditText) v.findViewById(R.id.etUssdSecretCode);
        final EditText etUssdSuffix=(EditText) v.findViewById(R.id.etUssdSuffix);
        final Operator currentOperator=selectedOperatorList.get(OperatorAdapterOfSendUssdActivity.getSelectedOperatorIndex());
        etUssdPrefix.setText(currentOperator.getRefillCodePrefix());
        etUssdSecretCode.setText(getSecretCodeTrimmed());
        etUssdSuffix.setText(currentOperator.getRefillCodeSuffix());

        btnValidate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // An empty secret field shows an inline error and keeps the dialog open; prefix
                // and suffix may be empty.
                if (TextUtils.isEmpty(etUssdSecretCode.getText())) {
                    etUssdSecretCode.setError(getString(R.string.ussd_code_required));
                }

                else {

                    if (OperatorAdapterOfSendUssdActivity.getSelectedOperatorIndex() >= 0) {
                        // Encoded as getCurrentUssdRefillCode does, from the edited fields.
                        final String ussdRefillCode = Uri.encode(etUssdPrefix.getText().toString()
                                + etUssdSecretCode.getText().toString() + etUssdSuffix.getText().toString());


                        ParseQuery<ParseObject> q = ParseQuery.getQuery("SentSecretCode");
                        q.fromLocalDatastore();
                        q.whereEqualTo("code", ussdRefillCode);
                        q.countInBackground(new CountCallback() {
                            @Override
                            public void done(int count, ParseException e) {
                                if (e == null) {
                                    if (count > 0) {
                                        openAlertDialogToConfirmSendingAUsedSecretCode(ussdRefillCode);
                                        // The edit dialog closes when the confirmation dialog
                                        // opens; after a direct send it stays open.
                                        dialog.dismiss();
                                    } else {
                                        sendUssdCode(ussdRefillCode);
                                    }
                                } else {
                                    Toast.makeText(USSDInstallationActivity.this, "2131558602: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                    } else {

                        Toast.makeText(USSDInstallationActivity.this, R.string.toast_you_have_to_select_operator_text, Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setContentView(v);
        if (!isFinishing()) {
            dialog.show();
        } else finish();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

    }


}
