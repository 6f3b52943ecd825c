/*
 * Records medicine intakes and lists them. When launched with extras, it inserts a MedicineUsage
 * row for the "medicine_id" extra, stamped with the current time, then shows a toast and finishes.
 * Without extras it lists every stored row as plain text, and the reload menu item refreshes that
 * list. onNewIntent sends the extras of a later launch through the same saveData, so a reused
 * instance records them too.
 */
package com.lorretix.e_medicinepatient.activities.profile;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lorretix.e_medicinepatient.R;
import com.lorretix.e_medicinepatient.models.MedicineUsage;
import com.lorretix.e_medicinepatient.models.MedicineUsageDao;
import com.lorretix.e_medicinepatient.utils.Utils;

import java.util.List;

public class MedicineActivity extends AppCompatActivity {

    TextView med_usage_tv;
    MedicineUsageDao medDao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medicine);

        Bundle extras = getIntent().getExtras();
        setTitle("Medicine Usage");

        med_usage_tv = findViewById(R.id.med_usage_view);
        saveData(extras);
        viewData();
    }

    private void saveData(Bundle extras) {
        Utils utils = new Utils();
        // medDao is assigned here whether or not extras exist, and viewData depends on it, so
        // saveData must run first.
        medDao = utils.getDaoSession(getApplication()).getMedicineUsageDao();

        if (extras != null) {
            // If the bundle lacks the key, getLong returns 0, which is then recorded as the
            // medicine id.
            Long id = extras.getLong("medicine_id");
            Log.i("Medicine id", String.valueOf(id));
            MedicineUsage medicineUsage = new MedicineUsage();
            medicineUsage.setMedicineId(id);
            // The time is stored as text in "yyyy-MM-dd HH:mm:ss" with a 24-hour clock.
            medicineUsage.setTaken_time(utils.convertDatetoString(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
            medDao.insert(medicineUsage);
            Toast.makeText(this, "Added medicine intake information successfully", Toast.LENGTH_LONG).show();
            // Recording a launch ends the activity, so the list built afterwards in onCreate is
            // not kept on screen.
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        saveData(intent.getExtras());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.reload, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.reload) {
            viewData();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void viewData() {
        // Reads every MedicineUsage row without a filter, so the text grows with each recorded
        // intake.
        List<MedicineUsage> medicineUsageList = medDao.queryBuilder().list();

        StringBuilder stringBuilder = new StringBuilder();
        for (MedicineUsage medicineUsage : medicineUsageList) {
            stringBuilder.append("Medicine Id = ").append(medicineUsage.getMedicineId()).append("\n");
            stringBuilder.append("Taken time = ").append(medicineUsage.getTaken_time()).append("\n");
        }
        med_usage_tv.setText(stringBuilder.toString());
    }
}
