/*
 * Renders a list of option names, each row showing the name, an explanatory text and an info icon.
 * The explanatory text comes from the hosting screen, which must be one of three options
 * activities that expose getInfoText(position). The adapter tests the runtime type of the context
 * it was built with and casts it to reach that method, both when filling the row and when the icon
 * is tapped. With any other context the info text keeps whatever the layout gives it, and tapping
 * the icon does nothing.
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
import com.lorretix.e_medicinepatient.activities.counselling.CounsellingOptionsActivity;
import com.lorretix.e_medicinepatient.activities.masking.MaskingOptionsActivity;
import com.lorretix.e_medicinepatient.activities.relaxation.RelaxationOptionsActivity;

import java.util.ArrayList;

public class OptionsAdapter extends ArrayAdapter<String> {

    /**
     * Kept apart from getContext() so its concrete activity type can be tested and cast; it has to
     * be the hosting activity, not an application context, for any info text to appear.
     */
    private Context mContext;

    public OptionsAdapter(Context context, ArrayList<String> options) {
        super(context, R.layout.list_group, options);
        mContext = context;
    }

    private static class ViewHolder {
        TextView txtName;
        TextView infoTv;
        ImageView info;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // position is captured as final so the click listener below asks for the info text of this
        // same row.
        final String options = getItem(position);
        ViewHolder vh = new ViewHolder();
        // A new row is inflated on every call, so convertView plays no part and no row state
        // carries over.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.options_view, parent, false);
        vh.txtName = view.findViewById(R.id.option);
        vh.infoTv = view.findViewById(R.id.info_text);
        vh.info = view.findViewById(R.id.more_info);

        // Tapping the icon repeats the row's info text in a long Snackbar anchored at the tapped
        // view.
        vh.info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mContext instanceof MaskingOptionsActivity) {
                    Snackbar.make(v, ((MaskingOptionsActivity) mContext).getInfoText(position), Snackbar.LENGTH_LONG)
                            .setAction("No action", null).show();
                } else if (mContext instanceof CounsellingOptionsActivity) {
                    Snackbar.make(v, ((CounsellingOptionsActivity) mContext).getInfoText(position), Snackbar.LENGTH_LONG)
                            .setAction("No action", null).show();
                } else if (mContext instanceof RelaxationOptionsActivity) {
                    Snackbar.make(v, ((RelaxationOptionsActivity) mContext).getInfoText(position), Snackbar.LENGTH_LONG)
                            .setAction("No action", null).show();
                }
            }
        });

        vh.txtName.setText(options);
        if (mContext instanceof MaskingOptionsActivity) {
            vh.infoTv.setText(((MaskingOptionsActivity) mContext).getInfoText(position));
        } else if (mContext instanceof CounsellingOptionsActivity) {
            vh.infoTv.setText(((CounsellingOptionsActivity) mContext).getInfoText(position));
        } else if (mContext instanceof RelaxationOptionsActivity) {
            vh.infoTv.setText(((RelaxationOptionsActivity) mContext).getInfoText(position));
        }

        return view;
    }

}
