/*
 * Fills a spinner or list with one row per Country, showing only the country's name in a
 * spinner_list_item row. The constructor keeps the caller's list reference rather than a copy, so
 * changes the caller makes show up after the view refreshes.
 */
package tn.creativeteam.chargi.Adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tn.creativeteam.chargi.R;
import tn.creativeteam.chargi.model.Country;

public class CountryListAdapter extends BaseAdapter {

    // Declare Variables
    private Context mContext;
    LayoutInflater inflater;
    private List<Country> countryList = new ArrayList<Country>();

    public CountryListAdapter(@NonNull Context context, ArrayList<Country> countries) {
        mContext = context;
        this.countryList = countries;

        inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {
        return countryList.size();
    }

    @Override
    public Country getItem(int position) {
        return countryList.get(position);

    }

    @Override
    public long getItemId(int position) {
        // Row ids are simply positions, so an id follows the row's place in the list, not the
        // country itself.
        return position;
    }

    @Override
    public View getView(final int pos, View v, ViewGroup parent) {
        // A new row is inflated only when no recycled one is given. Passing the parent with
        // attachToRoot false takes layout params from the parent without adding the row to it
        // twice.
        if(v == null)
            v = inflater.inflate(R.layout.spinner_list_item, parent, false);

                Country currentCountry = countryList.get(pos);
                TextView name = ( TextView )v.findViewById(R.id.tvCountryName);
                name.setText(currentCountry.getName());


        return v;
    }

}
