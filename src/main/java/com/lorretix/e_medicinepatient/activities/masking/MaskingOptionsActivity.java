/*
 * Lists the four masker types and opens MaskingActivity with the chosen one as a 1-based "option"
 * extra, then closes itself. Back and Up both lead to StartActivity instead of popping the stack.
 * getInfoText maps a zero-based index to an info string for the first three types.
 */
package com.lorretix.e_medicinepatient.activities.masking;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.crashlytics.android.Crashlytics;
import com.lorretix.e_medicinepatient.R;
import com.lorretix.e_medicinepatient.activities.profile.StartActivity;
import com.lorretix.e_medicinepatient.adapters.OptionsAdapter;

import java.util.ArrayList;

public class MaskingOptionsActivity extends AppCompatActivity {
    ListView maskerOptionsLv;
    /**
     * Labels in display order; a label's position decides the option number passed on.
     */
    ArrayList<String> Options;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_masking_options);
        setTitle("Masking Therapy");
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        maskerOptionsLv = findViewById(R.id.masker_options);
        try {
            Options = new ArrayList<> ();
            Options.add ("Color Masker");
            Options.add ("Natural Masker");
            Options.add ("Instrumental Masker");
            Options.add ("Relaxing Masker");
            OptionsAdapter adapter = new OptionsAdapter(this, Options);
            maskerOptionsLv.setAdapter(adapter);
            maskerOptionsLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent(MaskingOptionsActivity.this, MaskingActivity.class);
                    Bundle bundle = new Bundle();
                    // Positions 0 to 3 become options 1 to 4, so Color Masker sends 1 and Relaxing
                    // Masker sends 4; reordering the list changes which masker opens.
                    bundle.putInt("option",position+1);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    // Finishing removes this screen from the back stack once a masker is chosen.
                    finish();
                }
            });
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            Toast.makeText(MaskingOptionsActivity.this, String.format(getString(R.string.exception_err_msg),"in masking options"), Toast.LENGTH_SHORT).show ();
        }
    }

    @Override
    public void onBackPressed() {
        // Back opens StartActivity and closes this screen, the same as the Up arrow.
        startPrevActivity();
    }

    public void startPrevActivity() {
        Intent intent = new Intent(this, StartActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            startPrevActivity();
        }
        // Every menu item is reported as handled, not only Up.
        return true;
    }

    /**
     * Indexes 0, 1 and 2 map to three info strings; 3 (Relaxing Masker's position) and any other
     * value return null, so callers must expect a null result.
     */
    public String getInfoText(int i) {
        switch(i) {
            case 0:
                return (getString (R.string.color_masker_info));
            case 1:
                return (getString (R.string.natural_masker_info));
            case 2:
                return (getString (R.string.uploaded_masker_info));
            default:
                return null;
        }
    }
}
