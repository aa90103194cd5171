/*
 * Finds the country for the device's SIM, or its network when the SIM gives no usable code, in the
 * Parse "Country" table, then lists that country's mobile operators and marks the ones the user
 * has picked. Control runs as a chain of background callbacks: onCreate calls
 * fetchCountryInfoThenLoadMobileOperatorsList, which calls loadOperatorListOfACountry, which calls
 * updateOperatorListView, which ends in updateLocalDatastoreWithSelectedOperatorList and then the
 * limit alert. When the SIM's own operator is absent from the loaded list, a cloud function is
 * asked to create it and the chain restarts from the country lookup. The static operatorList is
 * shared by the list adapter and the static counting helpers. The scan button reads the locally
 * pinned selection to bound the secret code length before opening the OCR screen.
 */
package tn.creativeteam.chargi;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.mukesh.countrypicker.Country;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tn.creativeteam.chargi.Adapters.CountryListAdapter;
import tn.creativeteam.chargi.Adapters.OperatorListAdapter;
import tn.creativeteam.chargi.model.Operator;

public class CountryAndNetworkOperatorSelectorActivity extends AppCompatActivity {

    private AdView mAdView;

    private CountryListAdapter adapter;
    private ArrayList<Country> countryList;
    private OperatorListAdapter operatorAdapter;

    /**
     * Public and static so the static helpers below can count selections. The adapter holds this
     * same instance, so updates must clear and refill it, not replace it, and then call
     * notifyDataSetChanged. onCreate gives it a fresh list each time.
     */
    public static ArrayList<Operator> operatorList;

    TextView tvCountryName, tvNoticeConfigRequired;
    String currentCountryName;
    String currentSimOperatorMccMnc;
    String currentSimOperatorName;
    /**
     * Starts as the raw SIM or network code, which may be in any of the three forms the country
     * query accepts. Once a country is found it is replaced by that country's 2-letter code, which
     * is what the operator creation and the reload use.
     */
    String consideredCountryIsoCode;
    /**
     * Only ever set to true, when a loaded operator is not well configured, so once the notice is
     * shown it stays for the life of the activity, reloads included.
     */
    Boolean showNoticeText = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_and_network_operator_selector);
        setTitle(getString(R.string.title_mobile_operator_selection_activity));

        // Must run before the adapter is built, since the adapter is bound to this exact list.
        operatorList = new ArrayList<>();

        operatorAdapter = new OperatorListAdapter(this, operatorList);
        ListView operatorListView = (ListView) findViewById(R.id.lv_operator_list);

        operatorListView.setAdapter(operatorAdapter);

        // Fetching info about current SIM card
        String currentSimCountryIsoCode = getIntent().getStringExtra("simCountryIsoCode");
        String currentNetworkCountryIsoCode = getIntent().getStringExtra("networkCountryIsoCode");
        // Read as mcc digits followed by mnc digits, for example "60502", which is how the
        // matching and creation code below splits it.
        currentSimOperatorMccMnc = getIntent().getStringExtra("currentOperatorMncMcc");
        currentSimOperatorName = getIntent().getStringExtra("currentOperatorName");

        // in case the current SIM card restricts country detection (CDMA) then we consider network country info
        if(currentSimCountryIsoCode.length() >= 2) {
            // investigate SIM country first if it has a value
            consideredCountryIsoCode = currentSimCountryIsoCode;
        } else {
            // if no SIM country is found, consider network country
            consideredCountryIsoCode = currentNetworkCountryIsoCode;
        }

        tvCountryName = (TextView) findViewById(R.id.tvCurrentCountryName);
        tvNoticeConfigRequired = (TextView) findViewById(R.id.tvNoticeOperatorConfigRequired);
        // Starts the asynchronous load chain; the ad request below runs at once without waiting
        // for it.
        fetchCountryInfoThenLoadMobileOperatorsList(consideredCountryIsoCode);

        // Ad
        mAdView = (AdView) findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!isFinishing()) finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws from the shared list so any change made to it while this screen was paused, for
        // example on the manage screen, is shown.
        operatorAdapter.notifyDataSetChanged();
    }

    /**
     * Shows a non-cancelable progress dialog and looks up one country row whose 2-letter, 3-letter
     * or numeric ISO field equals the given code, so "TN" matches the 2-letter field and a numeric
     * code matches the numeric field. A not-found error ends in a dialog that closes the activity.
     * Any other error opens the retry dialog for the same code. On success the heading is set, the
     * country name and 2-letter code are stored, and the operator list for that code is loaded.
     */
    void fetchCountryInfoThenLoadMobileOperatorsList(String countryIsoCode){

        final ProgressDialog dia = new ProgressDialog(this, R.style.MyAlertDialogStyle);
        dia.setMessage(getString(R.string.alert_loading));
        dia.setCancelable(false);
        dia.show();

        ParseQuery<ParseObject> q1 = ParseQuery.getQuery("Country");
        q1.whereEqualTo("isoCode2Letters", countryIsoCode);

        ParseQuery<ParseObject> q2 = ParseQuery.getQuery("Country");
        q2.whereEqualTo("isoCode3Letters", countryIsoCode);

        ParseQuery<ParseObject> q3 = ParseQuery.getQuery("Country");
        q3.whereEqualTo("isoCodeNumeric", countryIsoCode);

        List<ParseQuery<ParseObject>> queries = new ArrayList<ParseQuery<ParseObject>>();
        queries.add(q1);
        queries.add(q2);
        queries.add(q3);

        // The OR query matches a row if any one of the three fields equals the code, and
        // getFirstInBackground keeps only the first match.
        ParseQuery<ParseObject> mainQuery = ParseQuery.or(queries);

        mainQuery.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject po, ParseException e) {

                // The dialog is only dismissed while the activity is still live; a finishing
                // activity is finished instead.
                if (!isFinishing()){
                    dia.dismiss();
                }
                else {
                    finish();
                }

                if(e != null){
                    // 101 : parse object not found
                    if(e.getCode() == MyConstants.PARSE_ERROR_OBJECT_NOT_FOUND) {
                        // The searched code is put into the message so the user sees which code
                        // had no match.
                        String errorMessage = getString(R.string.alert_country_not_found_eror_part_1) + " (" + countryIsoCode +"),"
                                + getString(R.string.alert_country_not_found_eror_part_2);
                        openErrorAlertDialogThenCloseActivity(errorMessage);

                    }else {
                        // The retry dialog keeps countryIsoCode so a retry repeats this same
                        // lookup.
                        openAlertDialogInternetConnectionRequired(String.valueOf(e.getCode()), countryIsoCode);
                    }

                }
                else {
                    if (po != null) {
                        // The name column is picked from a string resource, so the country name
                        // shown follows whichever resource set the app loads.
                        String countryColumnName = "name" + getString(R.string.countryNameInParseDatabaseSuffix);
                        tvCountryName.setText(getString(R.string.mobile_config_activity_heading) + po.getString(countryColumnName).toUpperCase());
                        currentCountryName = po.getString(countryColumnName);
                        // A new SIM operator is created under this code too, so the reload finds it.
                        consideredCountryIsoCode = po.getString("isoCode2Letters");
                        loadOperatorListOfACountry(po.getString("isoCode2Letters"));
                    }
                }
            }
        });
    }

    /**
     * Sends a cloud "sendEmail" call whose body joins the title and message in simple HTML with
     * bold labels and a blank line between them. A toast reports success or failure when the call
     * returns.
     */
    void reportErrorToAdmin(String errorTitle, String errorMessageToReport){

        Map<String, String> params = new HashMap<>();
        params.put("toEmail", "admin@mail.example");
        params.put("subject", "Error encountered in Chargi");
        params.put("body", "<strong>Error title: </strong>" + errorTitle + "<br/><br/><strong>Error message: </strong>" + errorMessageToReport);

        ParseCloud.callFunctionInBackground("sendEmail", params, new FunctionCallback<Object>()
        {
            @Override
            public void done(Object response, ParseException exc)
            {
                if(exc == null){
                    Toast.makeText(getBaseContext(), R.string.contact_email_sent_success,
                            Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(getBaseContext(), R.string.contact_email_sent_error,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Unpins every object from the default pin, then pins the new list, so the local datastore
     * holds only the current selection that btnScanCodeClicked later reads. Pinning starts only if
     * unpinning succeeded; when it fails nothing is pinned, the list is not redrawn and no limit
     * alert appears. The pin callback does not check its own error.
     */
    void updateLocalDatastoreWithSelectedOperatorList(List<ParseObject> newOperatorList){

        ParseObject.unpinAllInBackground(new DeleteCallback() {
            public void done(ParseException e) {
                if (e == null) {
                    ParseObject.pinAllInBackground(newOperatorList, new SaveCallback() {
                        public void done(ParseException e) {
                            operatorAdapter.notifyDataSetChanged();
                            // The list is loaded now, so operators selected before are counted.
                            alertIfMaxNumberOfOperatorReached(CountryAndNetworkOperatorSelectorActivity.this);
                        }
                    });
                }
            }
        });
    }

    /**
     * Empties the shared list at once, then, after the installation is fetched if needed, rebuilds
     * it from the server rows and marks each row selected when its objectId is in the merged
     * selection list. Selected rows are also copied into unsaved "SelectedOperators" objects for
     * local pinning. The method ends in one of two ways: it asks the server to create the SIM's
     * operator and reloads, or it redraws and pins the list as loaded.
     */
    void updateOperatorListView(List<ParseObject> newList) {

        operatorList.clear();

        final List<ParseObject> selectedOperatorList = new ArrayList<>();

        // Read Installation table on Parse.
        final ParseInstallation installation = ParseInstallation.getCurrentInstallation();

        installation.fetchIfNeededInBackground(new GetCallback<ParseObject>() {

            // Taken when this callback object is built, so it is the user logged in at the time of
            // the call.
            ParseUser user = ParseUser.getCurrentUser();

            public void done(ParseObject installationObject, ParseException e) {
                if (e != null) {
                    // On a fetch error the shared list stays empty and nothing is pinned.
                    Toast.makeText(getBaseContext(), getString(R.string.error_occured), Toast.LENGTH_LONG).show();
                } else {
                    // Fetch both installation and user lists of objectIds.
                    List<String> list = null;
                    if(installationObject != null) {
                        list = installationObject.getList("selectedOperatorsObjId");
                    }

                    // Synchronise installation and user lists of objectIds.

                    if(user != null) {

                        // The user's list wins when it is non-empty. Example: user [c] and
                        // installation [a] gives [c], and the installation is not changed here.
                        // Only when the user's list is empty is the installation list copied up,
                        // so user [] and installation [a, b] gives [a, b] and the user gains a and
                        // b.
                        List<String> userList = user.getList("selectedOperatorsObjId");
                        if(userList != null && userList.size() > 0) {
                            // if user has selected operators, we sync his liste to installation
                            list = userList;
                        }
                        else if (list != null && list.size() > 0) {
                            // otherwise, we sync the installation list to his user
                            user.addAllUnique("selectedOperatorsObjId", list);
                            // Saved without waiting; the loop below already uses the merged list.
                            user.saveInBackground();
                        }
                    }

                    // Server rows arrive sorted by operator name, so the shared list keeps that
                    // order.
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
                        String refillMethod = po.getString("refillMethod");

                        // A single row with this false is enough to show the configuration notice.
                        boolean isWellConfigured = po.getBoolean("isWellConfigured");

                        // the following condition will show an alert on the UI that some operators are not well configured
                        if(!isWellConfigured) showNoticeText = true;

                        boolean isSelected = false;
                        // With no list from either source, no operator is marked selected.
                        if (list != null && po != null) {
                            isSelected = list.contains(po.getObjectId());
                        }

                        int numberOfSecretCodeDigits = po.getInt("numberOfSecretCodeDigits");

                        Operator op = new Operator(po.getObjectId(), countryName, countryIsoCode, operatorName, mccMnc, mcc, mnc,
                                refillCodePrefix, refillCodeSuffix, refillMethod, isWellConfigured, numberOfSecretCodeDigits, isSelected, po);
                        operatorList.add(op);

                        if (isSelected) {
                            // A new object that copies the operator's fields but not its objectId;
                            // these copies, not the operator rows, are what gets pinned locally
                            // and what the scan button reads.
                            ParseObject selectedOperator = new ParseObject("SelectedOperators");
                            selectedOperator.put("countryName", countryName);
                            selectedOperator.put("countryIsoCode", countryIsoCode);
                            selectedOperator.put("operatorName", operatorName);
                            selectedOperator.put("mccMnc", mccMnc);
                            selectedOperator.put("mcc", mcc);
                            selectedOperator.put("mnc", mnc);
                            selectedOperator.put("refillCodePrefix", refillCodePrefix);
                            selectedOperator.put("refillCodeSuffix", refillCodeSuffix);
                            selectedOperator.put("refillMethod", refillMethod);
                            selectedOperator.put("isWellConfigured", isWellConfigured);
                            selectedOperator.put("numberOfSecretCodeDigits", numberOfSecretCodeDigits);

                            selectedOperatorList.add(selectedOperator);
                        }

                    }

                    // Only shows the notice; nothing here hides it again.
                    if(showNoticeText) {
                        tvNoticeConfigRequired.setVisibility(View.VISIBLE);
                    }

                    // When the SIM's operator is missing from the server list, the server is asked
                    // to create it, and the list is shown and pinned once a reload finds it. When
                    // it cannot be created, or creating it fails, the list is shown and pinned as
                    // loaded.
                    if(!isCurrentSimMccMncExistingInTheOperatorList() && currentSimOperatorMccMnc.length() > 0) {

                        // Runs only when no loaded operator matches the SIM code and that code is
                        // not empty; an empty code skips straight to pinning.
                        Map<String, Object> params = new HashMap<>();
                        params.put("countryName", currentCountryName);
                        params.put("countryIsoCode", consideredCountryIsoCode);
                        params.put("operatorName", currentSimOperatorName);
                        params.put("mccMnc", currentSimOperatorMccMnc);

                        // Creation needs a code of at least 5 characters and all four text values
                        // set. Example: "6050" has 4 characters, so the list is shown and pinned
                        // as loaded.
                        if(currentSimOperatorMccMnc.length() >= 5 && currentCountryName != null
                                && consideredCountryIsoCode != null && currentSimOperatorName != null
                                && currentSimOperatorMccMnc != null) {

                            params.put("countryName", currentCountryName);
                            params.put("countryIsoCode", consideredCountryIsoCode);
                            params.put("operatorName", currentSimOperatorName);
                            params.put("mccMnc", currentSimOperatorMccMnc);

                            String mcc = "";
                            String mnc = "";

                            // The first three characters are the mcc and the rest are the mnc.
                            // Example: "60502" gives mcc "605", which is 605, and mnc "02", which
                            // is 2 once converted to an integer.
                            if (currentSimOperatorMccMnc.length() > 2) {
                                mcc = currentSimOperatorMccMnc.substring(0, 3);
                            }

                            if (currentSimOperatorMccMnc.length() > 3) {
                                mnc = currentSimOperatorMccMnc.substring(3, currentSimOperatorMccMnc.length());
                            }

                            params.put("mcc", Integer.valueOf(mcc));
                            params.put("mnc", Integer.valueOf(mnc));

                            // On success the whole chain reruns from the country lookup using the
                            // stored 2-letter code, so the new operator should appear in the
                            // rebuilt list and this check runs again on it.
                            ParseCloud.callFunctionInBackground("createNewMobileOperator", params, new FunctionCallback<Object>() {
                                public void done(Object response, ParseException exc) {
                                    if (exc == null) {
                                        fetchCountryInfoThenLoadMobileOperatorsList(consideredCountryIsoCode);
                                    } else {
                                        // When creation fails the list is kept as loaded and its
                                        // selection is pinned.
                                        operatorAdapter.notifyDataSetChanged();
                                        updateLocalDatastoreWithSelectedOperatorList(selectedOperatorList);
                                    }
                                }
                            });
                        } else {
                            operatorAdapter.notifyDataSetChanged();
                            updateLocalDatastoreWithSelectedOperatorList(selectedOperatorList);
                        }
                    }
                    else {
                        operatorAdapter.notifyDataSetChanged();
                        updateLocalDatastoreWithSelectedOperatorList(selectedOperatorList);
                    }
                }
            }
        });
    }

    /**
     * Loads every operator row whose countryIsoCode equals the given 2-letter code, sorted by
     * operator name. An error opens the retry dialog for that code; otherwise the rows go to
     * updateOperatorListView.
     */
    private void loadOperatorListOfACountry(String countryIsoCode){

        final ProgressDialog dia = new ProgressDialog(this, R.style.MyAlertDialogStyle);
        dia.setMessage(getString(R.string.alert_loading));
        dia.setCancelable(false);
        // A dialog is only shown for a live activity; when finishing, the query still runs but its
        // callback finishes again rather than touching the dialog.
        if(!isFinishing()) {
            dia.show();
        }
        else {
            finish();
        }

        ParseQuery<ParseObject> q = ParseQuery.getQuery("Operator");
        q.whereEqualTo("countryIsoCode", countryIsoCode);
        q.addAscendingOrder("operatorName");
        q.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {

                if (!isFinishing()) {
                    dia.dismiss();
                } else {
                    finish();
                }

                if(e != null){
                    // Passes the 2-letter code, so a retry restarts from the country lookup with a
                    // code the 2-letter field matches.
                    openAlertDialogInternetConnectionRequired(e.getMessage(), countryIsoCode);
                }
                else{
                    updateOperatorListView(list);
                }
            }
        });
    }

    /**
     * A match needs the SIM code to be one operator's mcc followed by its mnc. The operator's mcc
     * is cut from the start of the SIM string, and the length check confirms it was there. The
     * rest must then be the mnc, with any leading zeros. For example, "60502" with mcc 605 and
     * mnc 2 leaves "02", the length drops from 5 to 2, and "02" is "2" with a leading zero, so the
     * result is true; "60521" leaves "21", which is not.
     */
    boolean isCurrentSimMccMncExistingInTheOperatorList() {
        boolean isExisting = false;

        // Taken once before the loop; a shorter remainder is how the loop knows the mcc prefix was
        // cut off.
        int sizeStrOriginal = currentSimOperatorMccMnc.length();

        for(int i=0; i<operatorList.size(); i++) {
            int mcc = operatorList.get(i).getMcc();
            int mnc = operatorList.get(i).getMnc();

            // When the SIM code does not start with this operator's mcc, the string is left whole,
            // its length equals the original, and the operator is skipped.
            String currentSimInfoWithoutMcc = currentSimOperatorMccMnc.startsWith(String.valueOf(mcc))
                    ? currentSimOperatorMccMnc.substring(String.valueOf(mcc).length()) : currentSimOperatorMccMnc;
            if(sizeStrOriginal != currentSimInfoWithoutMcc.length()) {
                // The pattern is zero or more zeros followed by the mnc digits. For mnc 0 it is
                // "0*0", which matches both "0" and "00".
                if (currentSimInfoWithoutMcc.matches("0*" + mnc)) {

                    isExisting = true;
                    break;
                }
            }
        }
        return isExisting;
    }

    /**
     * Non-cancelable, so only its two buttons close it. Retry reruns the country lookup with the
     * given code before closing the dialog; Back closes the dialog and the activity. It is shown
     * only while the activity is not finishing; otherwise the activity is finished.
     */
    void openAlertDialogInternetConnectionRequired(String error, final String countryIsoCode){
        final Dialog dialog = new Dialog(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // Declare alert dialog layout
        View v = inflater.inflate(R.layout.alert_dialog_operator_internet_connection_required, null);

        // To have transparent background layout
        v.setBackgroundColor(Color.TRANSPARENT);

        Button btnRetry =(Button) v.findViewById(R.id.btnRetryToConnect);
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchCountryInfoThenLoadMobileOperatorsList(countryIsoCode);
                dialog.dismiss();
            }
        });

        Button btnBack =(Button) v.findViewById(R.id.btnBackToMainMenu);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });

        dialog.setContentView(v);
        // Modify dialog parameters
        dialog.setCancelable(false);

        if(!isFinishing()) {
            dialog.show();
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        else {
            finish();
        }
    }

    /**
     * Shown without the finishing check that the retry dialog uses. Its only button closes both
     * the dialog and the activity, so a country that is not found always ends this screen.
     */
    void openErrorAlertDialogThenCloseActivity(String errorMessageToShow){
        final Dialog dialog = new Dialog(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // Declare alert dialog layout
        View v = inflater.inflate(R.layout.alert_dialog_notice_with_ok_button, null);

        // To have transparent background layout
        v.setBackgroundColor(Color.TRANSPARENT);

        TextView tvAlertMessage = (TextView)v.findViewById(R.id.tvWarningMessage);
        tvAlertMessage.setText(errorMessageToShow);

        Button btnOk =(Button) v.findViewById(R.id.btnAlertOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });

        dialog.setContentView(v);
        // Modify dialog parameters
        dialog.setCancelable(false);
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * When the user comes back from this screen, onResume redraws the list from the shared data.
     */
    public void btnManageMySelectedOperatorsClicked(View view) {
        Intent myIntent = new Intent(this, ManageSelectedOperatorsActivity.class);
        startActivity(myIntent);
    }

    /**
     * Static so any screen can call it with its own Context. It always builds the dialog, with a
     * message that embeds the limit, but shows it only when the selected count in the shared list
     * is at or above MyConstants.MAX_NUMBER_OF_SELECTED_OPERATORS. Its OK button only closes the
     * dialog.
     */
    public static void alertIfMaxNumberOfOperatorReached(final Context mContext) {

        final Dialog dialog = new Dialog(mContext);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE);

        // Declare alert dialog layout
        View v = inflater.inflate(R.layout.alert_dialog_max_number_operator_reached, null);

        // To have transparent background layout
        v.setBackgroundColor(Color.TRANSPARENT);

        String message = mContext.getResources().getString(R.string.Alert_dialog_max_operator_reached_message_part1)
                + " (" + MyConstants.MAX_NUMBER_OF_SELECTED_OPERATORS + ") "
                + mContext.getResources().getString(R.string.Alert_dialog_max_operator_reached_message_part2);

        TextView tvAlertMessage = (TextView)v.findViewById(R.id.tvWarningMessage);
        tvAlertMessage.setText(message);

        Button btnOk =(Button) v.findViewById(R.id.btnAlertOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setContentView(v);

        // Counts the shared static list, so the result depends on which country's operators were
        // loaded last.
        if (countNumberOfSelectedOperatorsFromOperatorList() >= MyConstants.MAX_NUMBER_OF_SELECTED_OPERATORS) {
            dialog.show();
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    /**
     * Counts the selection flags in the shared list; an empty list gives 0.
     */
    public static int countNumberOfSelectedOperatorsFromOperatorList() {

        int nbSelectedOperators = 0;
        for(int i=0; i<operatorList.size(); i++) {
            if(operatorList.get(i).isSelected()) {
                nbSelectedOperators ++;
            }
        }
        return nbSelectedOperators;
    }

    /**
     * Reads the pinned "SelectedOperators" copies from the local datastore, not the server. With
     * at least one, it sets MainActivity's code length bounds from their digit counts, passes them
     * to the OCR screen and closes this activity. No rows, or a query error, shows a toast and
     * keeps this screen.
     */
    public void btnScanCodeClicked(View view) {

        ParseQuery<ParseObject> q = ParseQuery.getQuery("SelectedOperators");
        q.fromLocalDatastore();
        q.findInBackground(new FindCallback<ParseObject>() {

            @Override
            public void done(List<ParseObject> operatorList, ParseException e) {
                boolean operatorNotSelected = false;
                if(e == null){

                    if(operatorList.size() > 0) {
                        // Starting values that the loop lowers and raises. Example: rows with 14
                        // and 16 digits give min 14 and max 16. A single row with 8 digits gives
                        // min 8 and leaves max at its starting value of 10, because max only
                        // changes when a count is above it.
                        MainActivity.minSecretCodeLength = 100;
                        MainActivity.maxSecretCodeLength = 10;

                        for(int i=0; i<operatorList.size(); i++) {
                            int nbDigits = operatorList.get(i).getInt("numberOfSecretCodeDigits");

                            if(nbDigits < MainActivity.minSecretCodeLength) {
                                MainActivity.minSecretCodeLength = nbDigits;
                            }

                            if(nbDigits > MainActivity.maxSecretCodeLength) {
                                MainActivity.maxSecretCodeLength = nbDigits;
                            }
                        }

                        Intent myIntent = new Intent(CountryAndNetworkOperatorSelectorActivity.this, OcrCaptureActivity.class);
                        myIntent.putExtra("minLengthOfSecretCode", MainActivity.minSecretCodeLength);
                        myIntent.putExtra("maxLengthOfSecretCode", MainActivity.maxSecretCodeLength);

                        startActivity(myIntent);
                        finish();
                    }
                    else {
                        operatorNotSelected = true;
                    }
                }
                else {
                    // error
                    operatorNotSelected = true;
                }

                if(operatorNotSelected) {
                    Toast.makeText(CountryAndNetworkOperatorSelectorActivity.this, R.string.operator_selection_required,
                            Toast.LENGTH_LONG).show();
                }
            }
        });

    }
}
