/*
 * Shows profile menu rows, each pairing a text label with an icon taken from two parallel lists at
 * the same index.
 */
package com.lorretix.e_medicinepatient.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorretix.e_medicinepatient.R;

import java.util.ArrayList;

public class ProfileAdapter  extends ArrayAdapter {

    private ArrayList<String> options;
    /**
     * Indexed by the same position as options, so it needs at least as many entries; a shorter
     * list makes getView throw IndexOutOfBoundsException.
     */
    private ArrayList<Drawable> icons;

    public ProfileAdapter(Context context, ArrayList<String> options, ArrayList<Drawable> icons) {
        super(context, R.layout.profile_options, R.id.option, options);
        this.options = options;
        this.icons = icons;
    }

    private static class ViewHolder {
        TextView option;
        ImageView icon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh = new ViewHolder();
        // A fresh row is inflated on each call, so convertView is never used and nothing carries
        // over between rows.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.profile_options, parent, false);
        vh.icon = view.findViewById(R.id.icon);
        vh.option = view.findViewById(R.id.option);
        vh.option.setText(options.get(position));
        vh.icon.setImageDrawable(icons.get(position));

        return view;
    }

}
