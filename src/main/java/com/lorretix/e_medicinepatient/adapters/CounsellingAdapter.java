/*
 * Lists counselling files and gives each row a download button and a view button. For each item,
 * getView derives a local copy path under the app's external files directory. When that copy
 * exists, it shows a done icon with the button disabled; otherwise a tap hands the item's path to
 * Utils.download for the same folder. The view button always opens the item's own file path, not
 * the local copy, through an ACTION_VIEW intent.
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

import com.google.android.material.snackbar.Snackbar;
import com.lorretix.e_medicinepatient.R;
import com.lorretix.e_medicinepatient.activities.counselling.CounsellorData;
import com.lorretix.e_medicinepatient.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class CounsellingAdapter extends ArrayAdapter<CounsellorData> {
    /**
     * Used for drawables, the external files directory and starting the viewer activity.
     */
    private Context context;


    public CounsellingAdapter(Context context, List<CounsellorData> dataModels) {
        super(context, R.layout.view_data, dataModels);
        this.context = context;
    }


    private static class ViewHolder {
        TextView txtName;
        ImageView download;
        ImageView view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        CounsellorData dataModel = getItem(position);
        // Each call inflates a new row and fills a new holder; the passed convertView is not
        // reused.
        ViewHolder viewHolder;
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.view_data, parent, false);
            viewHolder.txtName = convertView.findViewById(R.id.fileName);
            viewHolder.download = convertView.findViewById(R.id.download);
            viewHolder.view = convertView.findViewById(R.id.viewFile);
        File f = new File(Objects.requireNonNull(dataModel).getFilePath());
        final File offlineFile = new File(context.getExternalFilesDir(null), ".counselling" + File.separatorChar + dataModel.getFileType() + File.separatorChar + f.getName());
        if (offlineFile.exists()) {
            viewHolder.download.setEnabled(false);
            viewHolder.download.setImageDrawable(context.getDrawable(R.drawable.done));
        } else {
            viewHolder.download.setEnabled(true);
            viewHolder.download.setImageDrawable(context.getDrawable(R.drawable.download));
        }
        viewHolder.download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = "";
                // Existence is checked again at tap time rather than relying on the state seen
                // when the row was drawn.
                if (offlineFile.exists()) {
                    message = "Already Downloaded";
                } else {
                    // The progress icon and disabled state last until the row is redrawn, when the
                    // existence check above picks the icon again.
                    viewHolder.download.setImageDrawable(context.getDrawable(R.drawable.download_progress));
                    viewHolder.download.setEnabled(false);
                    List<String> fileUrls = new ArrayList<>();
                    fileUrls.add(dataModel.getFilePath());
                    // The folder argument matches the offline path built above, so a finished
                    // download is found by later getView calls.
                    new Utils().download(context, fileUrls, String.format(".counselling%s%s", File.separatorChar, dataModel.getFileType()));
                    message = String.format("Downloading %s", f.getName());
                }
                Snackbar snackbar = Snackbar.make(v, message, Snackbar.LENGTH_LONG);
                snackbar.show();
            }
        });
        viewHolder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // A file type of exactly "text" opens as PDF; every other type is offered to video
                // players.
                if(dataModel.getFileType().equals("text")) {
                    intent.setDataAndType(Uri.parse(dataModel.getFilePath()), "application/pdf");
                }else{
                    intent.setDataAndType(Uri.parse(dataModel.getFilePath()), "video/*");
                }
                context.startActivity(intent);
            }
        });
        File file = new File(dataModel.getFilePath());
        viewHolder.txtName.setText(file.getName());
        // Return the completed view to render on screen
        return convertView;
    }
}
