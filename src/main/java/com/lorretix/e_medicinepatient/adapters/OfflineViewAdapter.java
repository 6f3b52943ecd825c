/*
 * Lists downloaded counselling files by name, with a delete button on each row. Deleting asks for
 * confirmation and removes the file from storage. It then drops the entry from filesList, which is
 * the same list passed to the ArrayAdapter, and calls notifyDataSetChanged so the list redraws.
 * Each row is inflated from files_list on every call.
 */
package com.lorretix.e_medicinepatient.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;
import com.lorretix.e_medicinepatient.R;

import java.io.File;
import java.util.ArrayList;

public class OfflineViewAdapter extends ArrayAdapter<String> {
    Context context;
    /**
     * This is the same list object given to super, so removing from it changes what the adapter
     * shows; getCount reads it directly.
     */
    private ArrayList<String> filesList;

    public OfflineViewAdapter(Context context, ArrayList<String> files) {
        super(context, R.layout.list_group, files);
        this.filesList = files;
        this.context = context;
    }

    @Override
    public int getCount() {
        return filesList.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when an earlier file is removed.
        return position;
    }

    private static class ViewHolder {
        TextView txtName;
        ImageView delete;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final String filePath = getItem(position);
        final ViewHolder viewHolder;
        viewHolder = new ViewHolder();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        convertView = inflater.inflate(R.layout.files_list, parent, false);

        viewHolder.txtName = convertView.findViewById(R.id.name);
        viewHolder.delete = convertView.findViewById(R.id.delete);
        // the position is read back when the file is deleted
        viewHolder.delete.setTag(position);
        viewHolder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the clicked button along, so deleteFile can read its tag and anchor the
                // snackbar.
                showDialog(filePath, v);
            }
        });

        // A null entry leaves the name blank and makes deleteFile do nothing.
        if (filePath != null) {
            File file = new File(filePath);
            viewHolder.txtName.setText(file.getName());
        }
        return convertView;
    }

    private void showDialog(final String filePath, final View v) {
        new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.counselling_delete_msg))
                .setTitle("Delete counselling file")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteFile(filePath, v);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * Only a file that exists and deletes successfully leaves the list. For files [a, b, c],
     * deleting b at position 1 leaves [a, c], and the redraw retags c with position 1 so later
     * deletes remove the right entry.
     */
    private void deleteFile(String filePath, View view) {
        if (filePath != null) {
            File fileToDelete = new File(filePath);
            String message;
            if (fileToDelete.exists()) {
                if (fileToDelete.delete()) {
                    message = String.format("Successfully deleted %s", fileToDelete.getName());
                    Integer position = (Integer) view.getTag();
                    // intValue() selects remove(int), so the entry is removed by index rather than
                    // by searching for an equal object.
                    filesList.remove(position.intValue());
                    notifyDataSetChanged();
                } else {
                    message = String.format("Unable to delete %s", fileToDelete.getName());
                }
            } else {
                message = "File not found";
            }
            Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
            snackbar.show();
        }
    }
}
