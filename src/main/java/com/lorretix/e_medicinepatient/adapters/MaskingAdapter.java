/*
 * Lists maskers with their name and type, and lets the user download, delete and select them. Each
 * row's icons follow whether the masker's stored file path exists on disk. A download starts
 * through Utils and writes the expected local path into the MaskerDao row at once. A confirmed
 * delete removes the file and clears that path. Checkbox state is kept in itemChecked by position,
 * and the checked masker IDs collect in selectedMaskers, which getSelectedMaskers returns as the
 * same list object.
 */
package com.lorretix.e_medicinepatient.adapters;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.google.android.material.snackbar.Snackbar;
import com.lorretix.e_medicinepatient.R;
import com.lorretix.e_medicinepatient.models.Masker;
import com.lorretix.e_medicinepatient.models.MaskerDao;
import com.lorretix.e_medicinepatient.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MaskingAdapter extends ArrayAdapter<Masker> {
    private Context context;
    /**
     * Sized once from the initial list, so a position past that count would overflow it. It keeps
     * checkbox state across row rebuilds, since every getView inflates a new row.
     */
    private boolean[] itemChecked;
    /**
     * Receives each masker's ID in the order boxes are checked; unchecking removes the first equal
     * entry.
     */
    private List<Integer> selectedMaskers = new ArrayList<>();

    public MaskingAdapter(Context context, ArrayList<Masker> dataModels) {
        super(context, R.layout.list_group, dataModels);
        this.context = context;
        itemChecked = new boolean[dataModels.size()];
    }

    public List<Integer> getSelectedMaskers() {
        return selectedMaskers;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final Masker dataModel = getItem(position);
        final ViewHolder viewHolder; // view lookup cache stored in tag
        viewHolder = new ViewHolder();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        convertView = inflater.inflate(R.layout.list_group, parent, false);

        viewHolder.txtName = convertView.findViewById(R.id.masker);
        viewHolder.txtType = convertView.findViewById(R.id.type);
        viewHolder.download = convertView.findViewById(R.id.download);
        viewHolder.delete = convertView.findViewById(R.id.delete);
        viewHolder.done = convertView.findViewById(R.id.done);
        viewHolder.cbSelectMasker = convertView.findViewById(R.id.select);

        // A masker counts as downloaded only when it has a path and a file exists there; otherwise
        // the layout's default icon visibility stays.
        if (dataModel != null && dataModel.getFilePath() != null && new File(dataModel.getFilePath()).exists()) {
            viewHolder.delete.setVisibility(View.VISIBLE);
            viewHolder.done.setVisibility(View.VISIBLE);
            viewHolder.download.setVisibility(View.GONE);
        }
        // Option 1 maps to Color in getOption; only other options get a visible checkbox.
        if (dataModel != null && dataModel.getOption() != 1) {
            viewHolder.cbSelectMasker.setVisibility(View.VISIBLE);
        }
        viewHolder.download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message;
                if (dataModel != null) {
                    if (dataModel.getFilePath() != null && new File(dataModel.getFilePath()).exists()) {
                        message = String.format("Already downloaded %s", dataModel.getName());
                    } else {
                        // Disabling the icon blocks repeat taps until the row is rebuilt.
                        viewHolder.download.setImageDrawable(context.getDrawable(R.drawable.download_progress));
                        viewHolder.download.setEnabled(false);
                        List<String> fileUrls = new ArrayList<>();
                        fileUrls.add(dataModel.getFileUrl());
                        Utils utils = new Utils();
                        utils.download(context, fileUrls, ".maskers");
                        MaskerDao maskerDao = utils.getDaoSession((Application) context.getApplicationContext()).getMaskerDao();
                        long maskerId = dataModel.getMaskerID();
                        // Reloads the masker by MaskerID and takes the first match, so a row for
                        // that ID must exist in the database.
                        Masker masker = maskerDao.queryBuilder().where(MaskerDao.Properties.MaskerID.eq(maskerId)).list().get(0);
                        File maskerDir = new File(context.getExternalFilesDir(null), ".maskers");
                        String name = new File(dataModel.getFileUrl()).getName();
                        // The path is saved before the download finishes. For a URL ending in
                        // /files/m1.png it becomes <external files>/.maskers/m1.png, which is the
                        // folder passed to download above.
                        masker.setFilePath(String.format("%s%s%s", maskerDir.getPath(), File.separatorChar, name));
                        maskerDao.update(masker);
                        message = String.format("Downloading %s", dataModel.getName());
                    }
                    Snackbar snackbar = Snackbar.make(v, message, Snackbar.LENGTH_SHORT);
                    snackbar.show();
                }
            }
        });
        viewHolder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(dataModel, viewHolder, v);
            }
        });


        viewHolder.cbSelectMasker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox checkBox = (CheckBox) view;
                if (checkBox.isChecked()) {
                    // itemChecked and selectedMaskers are updated together, so a rebuilt row shows
                    // the same state as the list being collected.
                    itemChecked[position] = true;
                    selectedMaskers.add((Integer) checkBox.getTag());
                } else {
                    itemChecked[position] = false;
                    // The tag read here is the masker ID set further down, before the row is
                    // returned.
                    selectedMaskers.remove(selectedMaskers.indexOf(checkBox.getTag()));
                }
            }
        });

        convertView.setTag(viewHolder);

        // Restores the box from itemChecked because each call builds a new, unchecked row.
        // setChecked does not fire the click listener, so restoring the state does not add IDs
        // again.
        if (itemChecked[position]) {
            viewHolder.cbSelectMasker.setChecked(true);
        } else
            viewHolder.cbSelectMasker.setChecked(false);


        if (dataModel != null) {
            viewHolder.cbSelectMasker.setTag(dataModel.getMaskerID());

            viewHolder.txtName.setText(dataModel.getName());
            viewHolder.txtType.setText(getOption(dataModel.getOption()));
        }
        return convertView;
    }

    /**
     * Builds the table on each call; 1 gives Color, 2 Natural, 3 Uploaded and any other value
     * null.
     */
    private String getOption(int option) {
        ArrayMap<Integer, String> options = new ArrayMap<>();
        options.put(1, "Color");
        options.put(2, "Natural");
        options.put(3, "Uploaded");
        return options.get(option);
    }

    private void showDialog(final Masker dataModel, final ViewHolder viewHolder, final View v) {
        new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.masker_delete_downloaded))
                .setTitle("Delete Masker")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteMasker(dataModel, viewHolder, v);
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
     * Runs only after OK in showDialog. On a successful delete, the row switches back to the
     * download icon and the stored path is set to null, so later rows show the masker as not
     * downloaded. A failed delete or a missing file changes nothing but the message.
     */
    private void deleteMasker(Masker dataModel, ViewHolder viewHolder, View v) {
        if (dataModel != null) {
            // The file path must be non-null here, since new File rejects null.
            File fileToDelete = new File(dataModel.getFilePath());
            String message;
            if (fileToDelete.exists()) {
                if (fileToDelete.delete()) {
                    message = "Successfully deleted "+dataModel.getName();
                    viewHolder.download.setVisibility(View.VISIBLE);
                    viewHolder.done.setVisibility(View.GONE);
                    viewHolder.delete.setVisibility(View.GONE);
                    MaskerDao maskerDao = new Utils().getDaoSession((Application) context.getApplicationContext()).getMaskerDao();
                    long maskerId = dataModel.getMaskerID();
                    Masker masker = maskerDao.queryBuilder().where(MaskerDao.Properties.MaskerID.eq(maskerId)).list().get(0);
                    masker.setFilePath(null);
                    maskerDao.update(masker);
                } else {
                    message = "Unable to delete "+dataModel.getName();
                }
            } else {
                message = "File not found";
            }
            Snackbar snackbar = Snackbar.make(v, message, Snackbar.LENGTH_LONG);
            snackbar.show();
        }
    }

    /**
     * Caches the views of one row for that row's listeners; it is also stored as the row's tag.
     */
    private static class ViewHolder {
        TextView txtName;
        TextView txtType;
        ImageView done;
        ImageView download;
        ImageView delete;
        AppCompatCheckBox cbSelectMasker;
    }


}
