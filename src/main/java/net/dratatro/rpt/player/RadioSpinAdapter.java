/*
 * Adapter behind the radio spinner; both the closed view and the drop-down rows show each Radio's
 * name.
 */
package net.dratatro.rpt.player;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Shows each radio's name in the spinner.
 */
public class RadioSpinAdapter extends ArrayAdapter<Radio> {

    public RadioSpinAdapter(Context context, int layoutId, Radio[] radios) {
        // R.id.radioName tells ArrayAdapter which TextView inside the layout to fill.
        super(context, layoutId, R.id.radioName, radios);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return showName(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return showName(super.getDropDownView(position, convertView, parent), position);
    }

    private View showName(View row, int position) {
        ((TextView) row.findViewById(R.id.radioName)).setText(getItem(position).getName());
        return row;
    }
}
