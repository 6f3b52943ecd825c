/*
 * Loading runs in AsyncTaskRunner. doInBackground queries greenDAO for intakes whose status is
 * false and whose intake_time starts with today's date, and packs them into medicineData.
 * onPostExecute then calls setData, which builds the table or shows the empty message.
 * medicineData is written on the background thread and read on the UI thread only after the task
 * finishes. Both back and Up open StartActivity and finish this screen.
 */
package com.lorretix.e_medicinepatient.activities.profile;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.crashlytics.android.Crashlytics;
import com.lorretix.e_medicinepatient.R;
import com.lorretix.e_medicinepatient.models.DaoSession;
import com.lorretix.e_medicinepatient.models.MedicineIntake;
import com.lorretix.e_medicinepatient.models.MedicineIntakeDao;
import com.lorretix.e_medicinepatient.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows today's intakes that are not yet marked taken, as rows with checkboxes. Submit marks the
 * checked rows taken, has MedicineActivity record each, and reloads the table.
 */
public class MedicineUsageActivity extends AppCompatActivity {

    Button submitBtn;
    /**
     * Replaced on every load. It holds a "medicine_usage" array whose objects carry med_id,
     * medicine_name, intake_time and status.
     */
    JSONObject medicineData;
    TableLayout tl;
    DaoSession daoSession;
    Utils utils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medicine_usage);
        try {
            Toolbar myToolbar = findViewById(R.id.toolbar);
            setSupportActionBar(myToolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
            setTitle("Medicine Usage");

            submitBtn = findViewById(R.id.submit);
            utils = new Utils();
            daoSession = utils.getDaoSession(getApplication());
            tl = findViewById(R.id.table);
            // The loader reads daoSession and the table, so both must be assigned before this
            // call.
            startAsyncRunner();
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            Toast.makeText(this, String.format(getString(R.string.exception_err_msg), "in medicine usage"), Toast.LENGTH_SHORT).show();
        }
    }

    private void startAsyncRunner() {
        AsyncTaskRunner asyncTaskRunner = new AsyncTaskRunner(this);
        asyncTaskRunner.execute();
    }

    @Override
    public void onBackPressed() {
        startPrevActivity();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            startPrevActivity();
        // Returns true for every menu item, marking each one as handled even when it is not Up.
        return true;
    }

    private void startPrevActivity() {
        Intent intent = new Intent(this, StartActivity.class);
        startActivity(intent);
        finish();
    }

    private void setData() {
        try {
            // An empty result hides the table and the submit button and shows the not-found text
            // instead.
            if (medicineData.getJSONArray("medicine_usage").length() > 0) {
                addHeaders();
                addData();
            } else {
                TextView tv = findViewById(R.id.message);
                tl.setVisibility(View.GONE);
                submitBtn.setVisibility(View.GONE);
                tv.setText(getString(R.string.medicine_not_found));
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            Toast.makeText(this, String.format(getString(R.string.exception_err_msg), "in medicine data"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Text is always upper-cased. color and bgColor apply only to header cells, so the Color.WHITE
     * passed for data rows has no effect.
     */
    private TextView getTextView(int id, String title, int color, int typeface, int bgColor, boolean isHeader) {
        TextView tv = new TextView(this);
        tv.setId(id);
        tv.setText(title.toUpperCase());
        if (isHeader) {
            tv.setTextColor(color);
            tv.setBackgroundColor(bgColor);
        }
        tv.setPadding(40, 40, 40, 40);
        tv.setTypeface(Typeface.DEFAULT, typeface);
        tv.setLayoutParams(getLayoutParams());
        return tv;
    }

    private CheckBox getCheckBoxView(long id, String tag, int typeface, int color) {
        CheckBox checkBox = new CheckBox(this);
        checkBox.setTypeface(Typeface.DEFAULT, typeface);
        checkBox.setPadding(40, 40, 40, 40);
        // The tag is the MedicineIntake row id, boxed to Long; the submit handler casts it back to
        // Long.
        checkBox.setTag(id);
        return checkBox;
    }

    private TableRow.LayoutParams getLayoutParams() {
        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        params.setMargins(2, 0, 0, 2);
        return params;
    }

    private TableLayout.LayoutParams getTblLayoutParams() {
        return new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
    }

    // method to create header rows.
    public void addHeaders() {
        // Clearing the table first stops a reload after submit from stacking new rows under the
        // old ones.
        tl.removeAllViews();
        TableRow tr = new TableRow(this);
        tr.setLayoutParams(getLayoutParams());
        tr.addView(getTextView(0, "SELECT", Color.WHITE, Typeface.BOLD, Color.BLUE, true));
        tr.addView(getTextView(0, "MEDICINE", Color.WHITE, Typeface.BOLD, Color.BLUE, true));
        tr.addView(getTextView(0, "DATE", Color.WHITE, Typeface.BOLD, Color.BLUE, true));
        tr.addView(getTextView(0, "TIME", Color.WHITE, Typeface.BOLD, Color.BLUE, true));
        tl.addView(tr, getTblLayoutParams());
    }

    /**
     * This method will add data to UI.
     */
    public void addData() {
        TableLayout tl = findViewById(R.id.table);
        try {
            JSONArray medicineArray = medicineData.getJSONArray("medicine_usage");
            int arrayLength = medicineArray.length();
            for (int i = 0; i < arrayLength; i++) {
                TableRow tr = new TableRow(this);
                JSONObject medicineObj = medicineArray.getJSONObject(i);
                // med_id is the MedicineIntake row id, not the medicine's id; it becomes the
                // checkbox tag.
                tr.addView(getCheckBoxView(medicineObj.getLong("med_id"), medicineObj.getString("intake_time"), Typeface.NORMAL, Color.WHITE));
                tr.addView(getTextView(i + 1, medicineObj.getString("medicine_name"), Color.BLACK, Typeface.NORMAL, Color.WHITE, false));

                // intake_time is split on spaces and must have at least three parts. A value "D T
                // P" shows "D" in the date column and "T P" in the time column. Fewer parts throw,
                // the outer catch logs the error, and the remaining rows are not added.
                String intake_time[] = medicineObj.getString("intake_time").split(" ");
                tr.addView(getTextView(i + arrayLength, intake_time[0], Color.BLACK, Typeface.NORMAL, Color.WHITE, false));
                tr.addView(getTextView(i + arrayLength, String.format("%s %s", intake_time[1], intake_time[2]), Color.BLACK, Typeface.NORMAL, Color.WHITE, false));
                tl.addView(tr, getTblLayoutParams());
            }
            // The listener is set again on each load, replacing the one from the last load.
            submitBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<Long> medicineId = new ArrayList<>();
                    MedicineIntakeDao intakeDao = daoSession.getMedicineIntakeDao();
                    QueryBuilder<MedicineIntake> intakeQueryBuilder = intakeDao.queryBuilder();
                    TableLayout tl = findViewById(R.id.table);
                    // row 0 is the header row
                    for (int x = 1; x < tl.getChildCount(); x++) {
                        TableRow row = (TableRow) tl.getChildAt(x);
                        CheckBox cb = (CheckBox) row.getChildAt(0);
                        if (cb.isChecked())
                            medicineId.add((Long) cb.getTag());
                    }
                    if (!medicineId.isEmpty()) {
                        // Loads every checked intake in one IN query on the row ids.
                        List<MedicineIntake> medicineIntakes = intakeQueryBuilder.where(MedicineIntakeDao.Properties.Id.in(medicineId)).list();
                        for (int i = 0; i < medicineIntakes.size(); i++) {
                            MedicineIntake medicineIntake = medicineIntakes.get(i);
                            // Setting status to true means the next load's status-false query
                            // leaves this intake out.
                            medicineIntake.setStatus(true);
                            intakeDao.update(medicineIntake);
                            // MedicineActivity records the intake as a MedicineUsage for the sync.
                            startActivity(new Intent(MedicineUsageActivity.this, MedicineActivity.class).putExtra("medicine_id", medicineIntake.getMedicineId()));
                        }
                        // Reloads after the updates, so the marked intakes drop off the table.
                        startAsyncRunner();
                    } else
                        Toast.makeText(MedicineUsageActivity.this, "Please select atleast on medicine", Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Static, and holding the activity only through a WeakReference, so the task keeps no strong
     * reference to the screen. Each step calls get() and assumes the activity is still alive.
     */
    static class AsyncTaskRunner extends AsyncTask<String, String, Void> {

        private WeakReference<MedicineUsageActivity> activityReference;
        AlertDialog dialog;

        AsyncTaskRunner(MedicineUsageActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(String... strings) {
            // Runs off the UI thread and uses the daoSession assigned in onCreate.
            QueryBuilder<MedicineIntake> intakeQueryBuilder = activityReference.get().daoSession.getMedicineIntakeDao().queryBuilder();
            activityReference.get().medicineData = new JSONObject();
            JSONArray medicineArray = new JSONArray();
            // Today's date in "yyyy-MM-dd" form becomes a LIKE prefix, matching intake_time values
            // that begin with the date.
            String todayDate = new Utils().convertDatetoString(System.currentTimeMillis(), "yyyy-MM-dd");
            List<MedicineIntake> medicineIntake =
                    intakeQueryBuilder.where(intakeQueryBuilder.and(MedicineIntakeDao.Properties.Status.eq(false),
                            MedicineIntakeDao.Properties.Intake_time.like(todayDate + "%"))).
                            list();

            try {
                int i = 0;
                for (MedicineIntake m : medicineIntake) {
                    JSONObject medicineObj = new JSONObject();
                    medicineObj.put("med_id", m.getId());
                    medicineObj.put("medicine_name", m.getMedicineName());
                    medicineObj.put("intake_time", m.getIntake_time());
                    medicineObj.put("status", m.getStatus());
                    // i tracks the position, so entries keep the query's order.
                    medicineArray.put(i, medicineObj);
                    i++;
                }
                activityReference.get().medicineData.put("medicine_usage", medicineArray);
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (dialog != null)
                dialog.cancel();
            activityReference.get().setData();
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread before the query; onPostExecute closes this
            // dialog before the table is built.
            dialog = new Utils().showProgressDialog(activityReference.get(), "Getting usage data please wait").create();
            dialog.show();
        }
    }

}
