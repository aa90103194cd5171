/*
 * Lists the operators the user has selected, each row with a name and a delete button. A delete
 * unpins the operator's Parse object and removes the operator from the list shared with the
 * caller. It then redraws the rows and asks ManageSelectedOperatorsActivity to refresh the text
 * above the list. That text is therefore computed after the removal.
 */
package tn.creativeteam.chargi.Adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tn.creativeteam.chargi.ManageSelectedOperatorsActivity;
import tn.creativeteam.chargi.R;
import tn.creativeteam.chargi.model.Operator;

public class OperatorAdapterOfManageSelectedOperatorsActivity extends BaseAdapter {

    // Declare Variables
    private Context mContext;
    LayoutInflater inflater;
    private List<Operator> operatorList = new ArrayList<Operator>();

    public OperatorAdapterOfManageSelectedOperatorsActivity(@NonNull Context context, ArrayList<Operator> operators) {
        mContext = context;
        // Stores the caller's list itself, so removals made by the delete handler change the
        // caller's list too.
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
    public View getView(final int position, View convertView, ViewGroup parent) {

        View v = convertView;



        if(v == null)
            v = inflater.inflate(R.layout.operator_list_item_with_delete_button, null);



                // The operator is looked up on every call, recycled rows included, so a reused
                // view always shows and deletes the operator at its current position.
                final Operator currentOperator = operatorList.get(position);

                TextView name = (TextView)v.findViewById(R.id.tvMobileOperatorName);
                name.setText(""+currentOperator.getOperatorName());

                Button btnDeleteOperator = (Button)v.findViewById(R.id.btnDeleteMobileOperator);

                btnDeleteOperator.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Removes the operator from the default pin, where selections are pinned,
                        // in the background; the row goes away at once without waiting for this.
                        currentOperator.getOperatorParseObject().unpinInBackground();
                        // remove(Object) drops the first element equal to this operator. getCount
                        // shrinks by one before notifyDataSetChanged rebinds the rows, so the
                        // deleted row is gone before the activity text is updated.
                        operatorList.remove(currentOperator);
                        notifyDataSetChanged();
                        ManageSelectedOperatorsActivity.updateTextViewBeforeOperatorList();
                    }
                });


        return v;
    }



}
