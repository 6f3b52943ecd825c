/*
 * Menu that offers Video or Text counselling and starts CounsellingActivity with the chosen item
 * lowercased as its "option" extra, finishing itself. Back and the up arrow both lead to
 * StartActivity. getInfoText maps list positions to help strings.
 */
package com.lorretix.e_medicinepatient.activities.counselling;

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

public class CounsellingOptionsActivity extends AppCompatActivity {
    ListView OptionsLv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_counselling_options);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        setTitle("Counselling");

        try {
            OptionsLv = findViewById(R.id.options);
            // The order Video then Text matches the positions 0 and 1 used by getInfoText.
            ArrayList<String> options = new ArrayList<>();
            options.add("Video");
            options.add("Text");
            OptionsAdapter adapter = new OptionsAdapter(this, options);
            OptionsLv.setAdapter(adapter);

            OptionsLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The lowercased item text is passed on as the option
                    String selectedItem = OptionsLv.getItemAtPosition(position).toString().toLowerCase();
                    Intent intent = new Intent(CounsellingOptionsActivity.this, CounsellingActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("option", selectedItem);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    // Finishing here means CounsellingActivity returns by starting this screen
                    // again through its own startPrevActivity.
                    finish();
                }
            });
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            Toast.makeText(this, String.format(getString(R.string.exception_err_msg), "in counselling options"), Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onBackPressed() {
        startPrevActivity();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                startPrevActivity();
                break;
            default:
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts StartActivity and finishes this screen, so it is not left on the back stack.
     */
    public void startPrevActivity() {
        Intent prevIntent = new Intent(CounsellingOptionsActivity.this, StartActivity.class);
        startActivity(prevIntent);
        finish();
    }

    /**
     * Position 0 gives the video info text, 1 the text info text, and any other position null.
     */
    public String getInfoText(int position) {
        switch (position) {
            case 0:
                return getString(R.string.counselling_video_info);
            case 1:
                return getString(R.string.counselling_text_info);
            default:
                return null;
        }
    }

}
