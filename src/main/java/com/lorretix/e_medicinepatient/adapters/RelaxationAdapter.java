/*
 * Lists relaxation resources, each row showing a label and a view icon that opens the resource.
 * Entries whose file type is "text" go to an external viewer as a PDF, while every other type
 * plays in the app's own video playback screen.
 */
package com.lorretix.e_medicinepatient.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorretix.e_medicinepatient.R;
import com.lorretix.e_medicinepatient.activities.relaxation.RelaxationData;
import com.lorretix.e_medicinepatient.activities.relaxation.VideoPlaybackActivity;

import java.io.File;
import java.util.List;

public class RelaxationAdapter extends ArrayAdapter<RelaxationData> {

    private Context context;

    public RelaxationAdapter(Context context, List<RelaxationData> logs) {
        super(context, R.layout.view_data, logs);
        this.context = context;
    }

    private static class ViewHolder {
        TextView txtName;
        ImageView view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null item leaves the row without a label and makes the icon tap do nothing.
        final RelaxationData dataModel = getItem(position);
        ViewHolder vh = new ViewHolder();
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_relaxation_data, parent, false);
        vh.txtName = view.findViewById(R.id.fileName);
        vh.view = view.findViewById(R.id.viewFile);

        vh.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dataModel != null) {
                    Intent intent;

                    // The comparison is exact and case-sensitive, and getFileType() must not
                    // return null or this line throws.
                    if (dataModel.getFileType().equals("text")) {
                        intent = new Intent(Intent.ACTION_VIEW);
                        // The stored path is parsed as a URI and tagged application/pdf so the
                        // system can offer a PDF viewer for it.
                        intent.setDataAndType(Uri.parse(dataModel.getFilePath()), "application/pdf");
                    } else {
                        intent = new Intent(context, VideoPlaybackActivity.class);
                        // Non-text entries pass the raw path as the "video" extra for the playback
                        // screen to load.
                        intent.putExtra("video", dataModel.getFilePath());
                    }
                    context.startActivity(intent);
                }
            }
        });

        if(dataModel!=null) {
            File file = new File(dataModel.getFilePath());
            // Text entries show only the last path segment, e.g. a path ending in /docs/guide.pdf
            // shows guide.pdf; other entries show the full path.
            if (dataModel.getFileType().equals("text")) {
                vh.txtName.setText(file.getName());
            } else {
                vh.txtName.setText(dataModel.getFilePath());
            }
        }

        return view;
    }

}
