package tn.creativeteam.chargi;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

import tn.creativeteam.chargi.Adapters.OperatorAdapterOfManageSelectedOperatorsActivity;
import tn.creativeteam.chargi.model.Operator;

/**
 * This activity allow the user to manage his selected operators
 */
public class ManageSelectedOperatorsActivity extends AppCompatActivity {

    OperatorAdapterOfManageSelectedOperatorsActivity selectedOperatorsAdapter;
    /**
     * Static so the static text update can reach it; each onCreate replaces it, so it always
     * refers to the most recently created activity.
     */
    private static ArrayList<Operator> selectedOperatorList;
    /**
     * Static for the same reason as the list; it points at the view of the latest instance.
     */
    private static TextView tvTextBeforeSelectedOperatorList;// the text to be messaged above the selectedOperatorList

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_selected_operators);
        setTitle("Manage Mobile Operators");

        // 1- recover selectedOperatorList
        selectedOperatorList = new ArrayList<>();

        // 2- initialise the list view
        ListView operatorListView = (ListView) findViewById(R.id.lv_selected_operator_list);
        // The adapter shares this list instance, so clearing and refilling it later is what the
        // ListView shows.
        selectedOperatorsAdapter = new OperatorAdapterOfManageSelectedOperatorsActivity(ManageSelectedOperatorsActivity.this,
                selectedOperatorList);
        // Must be assigned before the update call at the end of onCreate, or that call
        // dereferences null.
        tvTextBeforeSelectedOperatorList= (TextView) findViewById(R.id.tvTextBeforeOperatorList);
        operatorListView.setAdapter(selectedOperatorsAdapter);

        // 4- load the list of Operators - asynchron
        loadSelectedOperatorList();
        // 5- update the Text View before the Operator list
        updateTextViewBeforeOperatorList();

    }

    // the method is static, so it can be called from other classes
    public static void updateTextViewBeforeOperatorList(){
            // note: if the user has not selected any operator before, the list will be empty ...
            // and the TextView return : "Your did not yet selected any mobile operator"

            if(selectedOperatorList.size() == 0)
                tvTextBeforeSelectedOperatorList.setText("Your did not yet selected any mobile operator");
            else if(selectedOperatorList.size() == 1)
                tvTextBeforeSelectedOperatorList.setText("Your selected operator is:");
            else // selectedOperatorList.size() > 1
                tvTextBeforeSelectedOperatorList.setText("Your selected operators are:");

    }

    /**
     * It retrieve the Operator List from the local datastore and display it to the user
     *
     */
    private void loadSelectedOperatorList(){
        // Dismissed at the start of the callback, whether the query failed or not.
        final ProgressDialog dia = ProgressDialog.show(ManageSelectedOperatorsActivity.this, null, getString(R.string.alert_loading));

        ParseQuery<ParseObject> q = ParseQuery.getQuery("SelectedOperators");
        // Reads only objects pinned locally, so no network request is made and only selected
        // operators come back.
        q.fromLocalDatastore();
        q.addAscendingOrder("operatorName"); // the short list of operators are arranged by there names ASC
        q.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> parseObjectList, ParseException e) {
                dia.dismiss();
                // On error, null or empty results the list stays empty and the text keeps its "not
                // yet selected" message set in onCreate.
                if (e == null) {
                    if(parseObjectList != null) {
                        if(parseObjectList.size() > 0){
                            updateSelectedOperatorListView(parseObjectList); // this method display the selectedOperatorList on the List View
                            updateTextViewBeforeOperatorList(); // we update the text
                            if(selectedOperatorList.size() == 1)
                                tvTextBeforeSelectedOperatorList.setText("Your selected operator is:");
                        }
                    }
                }
            }
        });

    }

    /**
     * This method update the selectedOperatorList , the List used to display Selected operator
     *
     * @param newList the parseObjectList
     */
    void updateSelectedOperatorListView(List<ParseObject> newList){
        // 1- we clear the selectedOperatorList
        selectedOperatorList.clear();

        // 2- we fill the Operator list with data from the list got from the DB
        for(int i = 0; i < newList.size(); i++) {
            ParseObject po = newList.get(i);
            // Missing fields come back as null strings, 0 for ints and false for booleans.
            String countryName = po.getString("countryName");
            String countryIsoCode = po.getString("countryIsoCode");
            String operatorName = po.getString("operatorName");
            String mccMnc = po.getString("mccMnc");
            int mcc = po.getInt("mcc");
            int mnc = po.getInt("mnc");
            String refillCodePrefix = po.getString("refillCodePrefix");
            String refillCodeSuffix = po.getString("refillCodeSuffix");
            String refillMethod = po.getString("refillMethod");
            boolean isWellConfigured = po.getBoolean("isWellConfigured");
            int numberOfSecretCodeDigits = po.getInt("numberOfSecretCodeDigits");

            // 3- we create an Operator object from the stored object and we put it on the list
            Operator op = new Operator(po.getObjectId(), countryName, countryIsoCode, operatorName, mccMnc, mcc, mnc,
                    refillCodePrefix,  refillCodeSuffix, refillMethod, isWellConfigured, numberOfSecretCodeDigits, true, po); // this is because it is selectedOperatorList
            selectedOperatorList.add(op); // we put the objet on the Operator List We a sure it is selected (it is selectedOperatorList
        }

        // 3- we inform adapter know that Operator list changed ==> The ListView will automatically be updated
        selectedOperatorsAdapter.notifyDataSetChanged();
    }


    // method called when the user clic on the Button "<x>Close"
    public void closeCurrentActivity(View view){
        // Only closes this screen; selections already stored locally stay as they are.
        this.finish();
    }

}
