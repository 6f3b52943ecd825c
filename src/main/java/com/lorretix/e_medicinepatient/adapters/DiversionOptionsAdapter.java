/*
 * Shows the diversion options as rows, each with a name, an explanation text chosen by position
 * and an info icon. Rows are inflated from options_view on each call, so the list_group layout
 * passed to the superclass is not used for them. Tapping the info icon shows a snackbar naming the
 * option.
 */
package com.lorretix.e_medicinepatient.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.lorretix.e_medicinepatient.R;

import java.util.ArrayList;

public class DiversionOptionsAdapter extends ArrayAdapter {
    Context mContext;

    public DiversionOptionsAdapter(Context context, ArrayList<String> options) {
        super(context, R.layout.list_group, options);
        mContext = context;
    }

    private static class ViewHolder {
        TextView txtName;
        ImageView info;
        TextView infoTv;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final String option = (String) getItem(position);
        ViewHolder viewHolder;
        viewHolder = new ViewHolder();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        convertView = inflater.inflate(R.layout.options_view, parent, false);
        viewHolder.txtName = convertView.findViewById(R.id.option);
        viewHolder.infoTv = convertView.findViewById(R.id.info_text);
        viewHolder.info = convertView.findViewById(R.id.more_info);
        viewHolder.info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Snackbar snackbar = Snackbar.make(v, "Option " + option, Snackbar.LENGTH_LONG);

                // With a null listener, Snackbar hides the action, so only the message appears.
                snackbar.setAction("No action", null);
                snackbar.show();
            }
        });

        viewHolder.txtName.setText(option);
        viewHolder.infoTv.setText(getInfoText(position));
        return convertView;
    }

    /**
     * The text depends on the row position, not on the option string. Position 0 gets the puzzle
     * text and position 1 the pairs text. Any later position gets null, which TextView shows as
     * empty text.
     */
    private String getInfoText(int position) {
        String info = null;
        switch (position) {
            case 0:
                //for puzzle
                info = mContext.getString(R.string.puzzle_info);
                break;
            case 1:
                //for pairs
                info = mContext.getString(R.string.pairs_info);
                break;
        }
        return info;
    }
}
