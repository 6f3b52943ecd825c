/*
 * Feeds a grid of images that Picasso loads from a list of strings. offlineStatus decides how
 * every string is read: as a local file path when true, or as a URL or URI string when false. A
 * progress placeholder shows while each image loads.
 */
package com.lorretix.e_medicinepatient.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lorretix.e_medicinepatient.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class ImageAdapter extends BaseAdapter {
    private Context mContext;
    private List<String> files;
    /**
     * Unboxed in getView, so it must not be null.
     */
    private Boolean offlineStatus;

    public ImageAdapter(Context c, List<String> files, Boolean offlineStatus) {
        mContext = c;
        this.files = files;
        this.offlineStatus = offlineStatus;
    }

    public int getCount() {
        return this.files.size();
    }

    /**
     * Items and ids are not exposed; only getCount and getView use the list.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // Recycled views are reused; Picasso's into() replaces any request still pending on that
        // ImageView.
        if (convertView == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.grid_element,
                    null);
        } else {
            view = convertView;
        }
        ImageView img = view.findViewById(R.id.gridImageview);
        if (offlineStatus) {
            Picasso.get().load(new File(files.get(position))).placeholder(R.drawable.progress_animation).into(img);
        } else {
            Picasso.get().load(files.get(position)).placeholder(R.drawable.progress_animation).into(img);
        }
        return view;
    }
}
