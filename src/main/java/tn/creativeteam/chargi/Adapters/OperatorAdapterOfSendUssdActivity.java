/*
 * Shows operators as radio buttons for picking the one whose USSD refill code is built from the
 * secret code typed in USSDInstallationActivity. The choice lives in a static index shared by
 * every instance, so it outlasts any single adapter; -1 means nothing is chosen. A click stores
 * the row position and writes prefix, secret code and suffix into the activity's USSD text view.
 * It then redraws all rows so only that one stays checked, and swaps the edit and rescan buttons
 * according to the confirmation checkbox.
 */
package tn.creativeteam.chargi.Adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tn.creativeteam.chargi.R;
import tn.creativeteam.chargi.USSDInstallationActivity;
import tn.creativeteam.chargi.model.Operator;

public class OperatorAdapterOfSendUssdActivity extends BaseAdapter {

    // Declare Variables
    private Context mContext;
    LayoutInflater inflater;
    private List<Operator> operatorList = new ArrayList<Operator>();

    /**
     * Compared against positions, so it only stays meaningful while the list order does not change
     * between adapters.
     */
    private static int selectedOperatorIndex = -1;


    public OperatorAdapterOfSendUssdActivity(@NonNull Context context, ArrayList<Operator> operators) {
        mContext = context;
        this.operatorList = operators;

        inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }


    public static int getSelectedOperatorIndex() {
        return selectedOperatorIndex;
    }

    public static void setSelectedOperatorIndex(int selectedOperatorIndex) {
        OperatorAdapterOfSendUssdActivity.selectedOperatorIndex = selectedOperatorIndex;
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
    public View getView(final int position, View convertView, ViewGroup parent) {

        View v = convertView;



        if(v == null)
            v = inflater.inflate(R.layout.operator_list_item_with_radio_button, null);



        final Operator currentOperator = operatorList.get(position);

        RadioButton radioBtnOperator = (RadioButton)v.findViewById(R.id.radioBtnOperator);
        radioBtnOperator.setText(""+currentOperator.getOperatorName());

        // The checked state comes from the static index rather than being kept per view, so a
        // recycled row never shows a stale check.
        radioBtnOperator.setChecked(position == selectedOperatorIndex);
        radioBtnOperator.setTag(position); // to see later who check me

        // A row can be picked only when the trimmed code has at least the operator's digit count.
        // For example, a 12-digit code disables an operator that needs 14 and enables one that
        // needs 12.
        radioBtnOperator.setEnabled(USSDInstallationActivity.getSecretCodeTrimmed().length()>=currentOperator.getNumberOfSecretCodeDigits()); // to enable only operators which support the size of the entered secret code


        radioBtnOperator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read back from the tag set during binding, so the listener
                // stores the row the button currently stands for.
                selectedOperatorIndex = (int) view.getTag();
                TextView tvUssdToSend = USSDInstallationActivity.getTvUssdToSend();
                // With prefix *100*, code 1234 and suffix #, the text becomes *100*1234#.
                String codeUssd = currentOperator.getRefillCodePrefix()+ USSDInstallationActivity.getSecretCodeTrimmed()+currentOperator.getRefillCodeSuffix();
                tvUssdToSend.setText(codeUssd);
                notifyDataSetChanged();

                if (USSDInstallationActivity.confirmationChkBx.isChecked()){
                    USSDInstallationActivity.btnEditCodeUssd.setVisibility(View.VISIBLE);
                    USSDInstallationActivity.btnRescanCodeUssd.setVisibility(View.GONE);
                }else{
                    USSDInstallationActivity.btnEditCodeUssd.setVisibility(View.GONE);
                    USSDInstallationActivity.btnRescanCodeUssd.setVisibility(View.VISIBLE);
                }

            }
        });

        return v;
    }

}
