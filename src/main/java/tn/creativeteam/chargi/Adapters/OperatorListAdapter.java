/*
 * Binds a list of operators. A well-configured operator gets a selection switch; any other
 * operator gets a button that opens MobileOperatorrConfigurationActivity for it. Selecting adds
 * the operator's Parse object id to the selectedOperatorsObjId array of the current ParseUser, or
 * of the ParseInstallation when nobody is logged in. It also sets the Operator's selected flag and
 * pins a SelectedOperators copy locally; deselecting undoes all three. Unselected switches are
 * disabled once the count reaches MyConstants.MAX_NUMBER_OF_SELECTED_OPERATORS, and each finished
 * pin or unpin redraws the rows so the limit is applied again.
 */
package tn.creativeteam.chargi.Adapters;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.parse.CountCallback;
import com.parse.DeleteCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tn.creativeteam.chargi.CountryAndNetworkOperatorSelectorActivity;
import tn.creativeteam.chargi.MobileOperatorrConfigurationActivity;
import tn.creativeteam.chargi.MyConstants;
import tn.creativeteam.chargi.R;
import tn.creativeteam.chargi.model.Operator;

public class OperatorListAdapter extends BaseAdapter {

    // Declare Variables
    private Context mContext;
    LayoutInflater inflater;
    private List<Operator> operatorList = new ArrayList<Operator>();

    public OperatorListAdapter(@NonNull Context context, ArrayList<Operator> operators) {
        mContext = context;
        // Holds the caller's list itself; the Operator objects in it are changed through
        // setSelected whenever a switch changes.
        this.operatorList = operators;

        inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {
        return operatorList.size();
    }

    @Override
    public Operator getItem(int position) {
        return operatorList.get(position);

    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int pos, View v, ViewGroup parent) {



        // Fetched before the recycling check because both branches bind to it. A single row layout
        // serves both cases, hiding either the switch or the config button.
        final Operator currentOperator = getItem(pos);
        if(v == null)
            v = inflater.inflate(R.layout.operator_list_item_with_config_and_switch_buttons, null);

        // Only configured operators can be selected here. Every other row hides the switch and
        // offers the configuration screen instead.
        if( currentOperator.isWellConfigured()) {

            TextView name = ( TextView )v.findViewById(R.id.tvMobileOperatorName);
            name.setText(""+currentOperator.getOperatorName());

            final Button btnConfigOperator = (Button)v.findViewById(R.id.btnConfigureMobileOperator);
            Switch switchBtn = (Switch)v.findViewById(R.id.switchBtnOperatorSelection);
            btnConfigOperator.setVisibility(View.GONE);
            switchBtn.setVisibility(View.VISIBLE);
            // a recycled view still carries the listener of its previous operator
            switchBtn.setOnCheckedChangeListener(null);
            //handle existing selections
            if(currentOperator.isSelected()){
                // These setChecked calls fire no handler, because the listener was cleared above.
                // Without that, binding a row would save or unpin an operator without any user
                // action.
                switchBtn.setChecked(true);
                switchBtn.setEnabled(true);
            }
            else{
                switchBtn.setChecked(false);
                Log.d("OperatoristAdapter: ","getViewInvoked: "+name.getText()+" , setChecked=false, numberOfSelectedOperators **: "+String.valueOf(countNumberOfSelectedOperators()));
                // An unselected switch is disabled once the count reaches the maximum. With a
                // maximum of 3 and three selected, every other switch is greyed out, while the
                // three selected ones stay enabled so they can still be turned off.
                if(countNumberOfSelectedOperators()>=MyConstants.MAX_NUMBER_OF_SELECTED_OPERATORS) {
                    switchBtn.setEnabled(false);
                    Log.d("OperatoristAdapter: ","getViewInvoked: "+name.getText()+" , setEnabled=false **: ");
                }
                else {
                    switchBtn.setEnabled(true);
                    Log.d("OperatoristAdapter: ","getViewInvoked: "+name.getText()+" , setEnabled=true **: ");
                }
            }

            //end of handling existing selections


            // handle interactions
            //we put our switch handler
            switchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Log.d("OperatoristAdapter: ","swClicked:: "+isChecked);
                    ParseUser user = ParseUser.getCurrentUser();
                    // addUnique keeps the id from appearing twice in the array, and the save runs
                    // in the background without waiting. The Operator flag is set at once, while
                    // the local pin finishes later.
                    if (isChecked) {
                        if (user != null) {
                            user.addUnique("selectedOperatorsObjId", currentOperator.getOperatorParseObject().getObjectId());
                            user.saveInBackground();
                        } else {
                            ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                            installation.addUnique("selectedOperatorsObjId", currentOperator.getOperatorParseObject().getObjectId());
                            installation.saveInBackground();
                        }
                        currentOperator.setSelected(true);
                        pinOperatorToSelectedOperatorList(currentOperator.getCountryName(), currentOperator.getCountryIsoCode(), currentOperator.getOperatorName(), currentOperator.getMccMnc(), currentOperator.getMcc(), currentOperator.getMnc()
                                , currentOperator.getRefillCodePrefix(), currentOperator.getRefillCodeSuffix(), currentOperator.getRefillMethod(), currentOperator.isWellConfigured(), currentOperator.getNumberOfSecretCodeDigits());

                    }else{

                        // Deselecting starts the unpin first, then removes every occurrence of the
                        // id from the array and clears the flag. Both the unpin and the save
                        // finish asynchronously, after this handler returns.
                        unpinOperatorFromSelectedOperatorList(currentOperator.getMcc(), currentOperator.getMnc());
                        if (user != null) {
                            user.removeAll("selectedOperatorsObjId", Arrays.asList(currentOperator.getOperatorParseObject().getObjectId()));
                            user.saveInBackground();
                        } else {
                            ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                            installation.removeAll("selectedOperatorsObjId", Arrays.asList(currentOperator.getOperatorParseObject().getObjectId()));
                            installation.saveInBackground();
                        }
                        currentOperator.setSelected(false);

                    }


                }
            });

            // end of handle interactions


        }else {
            TextView name = ( TextView )v.findViewById(R.id.tvMobileOperatorName);
            name.setText(""+currentOperator.getOperatorName());

            Button btnConfigOperator = (Button)v.findViewById(R.id.btnConfigureMobileOperator);
            Switch switchBtn = (Switch)v.findViewById(R.id.switchBtnOperatorSelection);
            btnConfigOperator.setVisibility(View.VISIBLE);
            switchBtn.setVisibility(View.GONE);

            if (btnConfigOperator == null) {
                Log.d("Button error", "error");
            }

            btnConfigOperator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent myIntent = new Intent(mContext, MobileOperatorrConfigurationActivity.class);
                    myIntent.putExtra("nameOfOperatorToConfig",currentOperator.getOperatorName());
                    // The combined code joins the numbers with a dash: mcc 208 and mnc 1 give
                    // 208-1, with no padding of the mnc.
                    myIntent.putExtra("codeOfOperatorToConfig",currentOperator.getMcc()+"-"+currentOperator.getMnc());
                    myIntent.putExtra("codeMccOfOperatorToConfig",currentOperator.getMcc());
                    myIntent.putExtra("codeMncOfOperatorToConfig",currentOperator.getMnc());
                    myIntent.putExtra("countryOfOperatorToConfig",currentOperator.getCountryName());
                    mContext.startActivity(myIntent);
                }
            });
        }

        return v;
    }

    /**
     * Looks up an Operator object by id in the local datastore only. get runs on the calling
     * thread, and any ParseException, including no object with that id, yields false.
     */
    private boolean checkIfOperatorIsSelected(String operatorParseId){
        boolean response=false;
        ParseQuery<ParseObject> q = ParseQuery.getQuery("Operator");
        q.fromLocalDatastore();
        try {
            q.get(operatorParseId);
            response=true;
        } catch (ParseException e) {
            response=false;
        }

        return response;
    }


    /**
     * Pins a SelectedOperators object carrying all the given operator fields, unless one with the
     * same mcc and mnc is already pinned locally. This makes the mcc and mnc pair the key of the
     * local selection list. The count and the pin both run in the background, so the method
     * returns before either is done.
     */
    void pinOperatorToSelectedOperatorList(String countryName, String countryIsoCode, final String operatorName, String mccMnc, final int mcc, final int mnc
            , String refillCodePrefix, String refillCodeSuffix, String refillMethod, boolean isWellConfigured, int numberOfSecretCodeDigits){
        ParseQuery<ParseObject> q = ParseQuery.getQuery("SelectedOperators");
        q.fromLocalDatastore();
        q.whereEqualTo("mcc",mcc);
        q.whereEqualTo("mnc",mnc);
        q.countInBackground(new CountCallback() {
            @Override
            public void done(int count, ParseException e) {
                // A count above zero means this pair is already pinned, for example by an earlier
                // toggle, so nothing is added.
                if ( count > 0)
                {
                    Log.d("OperatoristAdapter: ","Cannot pin the operator with mcc: "+mcc+", mnc: "+mnc+" because it is already pinned in the selected operators List");

                }else {
                    // to collect all data for the pin
                    ParseObject selectedOperator = new ParseObject("SelectedOperators");
                    selectedOperator.put("countryName", countryName);
                    selectedOperator.put("countryIsoCode", countryIsoCode);
                    selectedOperator.put("operatorName", operatorName);
                    // mccMnc is the only field written conditionally; it is skipped when null.
                    if(mccMnc!=null){
                        selectedOperator.put("mccMnc", mccMnc);
                    }
                    selectedOperator.put("mcc", mcc);
                    selectedOperator.put("mnc", mnc);
                    selectedOperator.put("refillCodePrefix", refillCodePrefix);
                    selectedOperator.put("refillCodeSuffix", refillCodeSuffix);
                    selectedOperator.put("refillMethod", refillMethod);
                    selectedOperator.put("isWellConfigured", isWellConfigured);
                    selectedOperator.put("numberOfSecretCodeDigits",numberOfSecretCodeDigits);
                    selectedOperator.pinInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            Log.d("OperatoristAdapter: ","nbSelectedOp (after pinning): "+String.valueOf(countNumberOfSelectedOperators()));


                            //now we try to update the list after the modification
                            notifyDataSetChanged();
                            CountryAndNetworkOperatorSelectorActivity.alertIfMaxNumberOfOperatorReached(mContext);
                        }
                    });
                }
            }
        });

    }
    /**
     * Finds the first locally pinned SelectedOperators object with this mcc and mnc and unpins it
     * in the background. Only that first match is removed; when none exists, the call only logs.
     */
    void unpinOperatorFromSelectedOperatorList(final int mcc, final int mnc){
        ParseQuery<ParseObject> q = ParseQuery.getQuery("SelectedOperators");
        q.fromLocalDatastore();
        q.whereEqualTo("mcc",mcc);
        q.whereEqualTo("mnc",mnc);
        q.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                // When nothing matches, the callback receives a null object and the else branch
                // logs instead of unpinning.
                if ( object != null)
                {
                    object.unpinInBackground(new DeleteCallback() {
                        @Override
                        public void done(ParseException e) {
                            // Rebinding after the unpin lets switches that were disabled at the
                            // maximum be enabled again if the count has dropped.
                            Log.d("OperatoristAdapter: ","nbSelectedOp (after unpinning): "+String.valueOf(countNumberOfSelectedOperators()));

                            //now we try to update the list after the modification
                            notifyDataSetChanged();
                        }
                    });
                }else{
                    Log.d("OperatoristAdapter: ","Cannot unpin the operator with mcc: "+mcc+", mnc: "+mnc+" because it is not pinned in the selected operators List");
                }
            }
        });

    }


    /**
     * Delegates to a static method of CountryAndNetworkOperatorSelectorActivity, so the limit
     * check depends on that activity's state, not on this adapter's list. While binding, it is
     * called twice for each unselected row.
     */
    private int countNumberOfSelectedOperators(){
        return CountryAndNetworkOperatorSelectorActivity.countNumberOfSelectedOperatorsFromOperatorList();
    }



    /**
     * Binds a row with a ToggleButton instead of a switch. It uses the same enable rule and the
     * same select and deselect steps as the switch path in getView.
     */
    void setToggleButtonListItem(final int pos, View v, final Operator currentOperator){
        TextView name = ( TextView )v.findViewById(R.id.tvMobileOperatorName);
        name.setText(""+currentOperator.getOperatorName());

        ToggleButton btn = (ToggleButton)v.findViewById(R.id.toggleBtnOperatorSelection);
        if(currentOperator.isSelected()){
            btn.setChecked(true);
            btn.setEnabled(true);
        }
        else{
            btn.setChecked(false);
            Log.d("OperatoristAdapter: ","getViewInvoked: "+name.getText()+" , setChecked=false, numberOfSelectedOperators **: "+String.valueOf(countNumberOfSelectedOperators()));
            if(countNumberOfSelectedOperators()>=MyConstants.MAX_NUMBER_OF_SELECTED_OPERATORS) {
                btn.setEnabled(false);
                Log.d("OperatoristAdapter: ","getViewInvoked: "+name.getText()+" , setEnabled=false **: ");
            }
            else {
                btn.setEnabled(true);
                Log.d("OperatoristAdapter: ","getViewInvoked: "+name.getText()+" , setEnabled=true **: ");
            }
        }

        btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ParseUser user = ParseUser.getCurrentUser();
                if (isChecked) {
                    if (user != null) {
                        user.addUnique("selectedOperatorsObjId",currentOperator.getOperatorParseObject().getObjectId());
                        user.saveInBackground();
                    } else {
                        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                        installation.addUnique("selectedOperatorsObjId", currentOperator.getOperatorParseObject().getObjectId());
                        installation.saveInBackground();
                    }
                    currentOperator.setSelected(true);
                    pinOperatorToSelectedOperatorList(currentOperator.getCountryName(), currentOperator.getCountryIsoCode(), currentOperator.getOperatorName(), currentOperator.getMccMnc(), currentOperator.getMcc(), currentOperator.getMnc()
                            , currentOperator.getRefillCodePrefix(), currentOperator.getRefillCodeSuffix(), currentOperator.getRefillMethod(), currentOperator.isWellConfigured(), currentOperator.getNumberOfSecretCodeDigits());

                }else{

                    unpinOperatorFromSelectedOperatorList(currentOperator.getMcc(), currentOperator.getMnc());
                    if (user != null) {
                        user.removeAll("selectedOperatorsObjId", Arrays.asList(currentOperator.getOperatorParseObject().getObjectId()));
                        user.saveInBackground();
                    } else {
                        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                        installation.removeAll("selectedOperatorsObjId", Arrays.asList(currentOperator.getOperatorParseObject().getObjectId()));
                        installation.saveInBackground();
                    }
                    currentOperator.setSelected(false);

                }

            }
        });

    }
    /**
     * Binds a row's name and config button so that it opens the configuration screen with the same
     * extras as getView. If the layout has no config button, it logs and returns before setting
     * any listener.
     */
    void setConfigButtonListItem(final int pos, View v, final Operator currentOperator){

        TextView name = ( TextView )v.findViewById(R.id.tvMobileOperatorName);
        name.setText(""+currentOperator.getOperatorName());

        Button btnConfigOperator = (Button)v.findViewById(R.id.btnConfigureMobileOperator);

        if (btnConfigOperator == null) {
            Log.d("Button error", "error");

            return;
        }
        else{
            btnConfigOperator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent myIntent = new Intent(mContext, MobileOperatorrConfigurationActivity.class);
                    myIntent.putExtra("nameOfOperatorToConfig",currentOperator.getOperatorName());
                    myIntent.putExtra("codeOfOperatorToConfig",currentOperator.getMcc()+"-"+currentOperator.getMnc());
                    myIntent.putExtra("codeMccOfOperatorToConfig",currentOperator.getMcc());
                    myIntent.putExtra("codeMncOfOperatorToConfig",currentOperator.getMnc());
                    myIntent.putExtra("countryOfOperatorToConfig",currentOperator.getCountryName());
                    mContext.startActivity(myIntent);
                }
            });
        }
    }

}
