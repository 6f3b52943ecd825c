/*
 * Shows the THI guidelines screen and lets the user pick a language before the THI starts. Tapping
 * the start button reads the radio group: with no choice it shows a toast and stays, otherwise it
 * opens THIActivity with a "language" extra of "Hindi" or "English" and closes this screen.
 */
package com.lorretix.e_medicinepatient.activities.thi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.crashlytics.android.Crashlytics;
import com.lorretix.e_medicinepatient.R;

public class THIInformationActivity extends AppCompatActivity {
    Button startBtn;
    private RadioGroup radioGroup;
    private RadioButton radioButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thiinformation);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("THI Guidelines");
        startBtn = findViewById(R.id.startThi);
        radioGroup = findViewById(R.id.languageGroup);

        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The initial value is overwritten on every path that uses it, because the intent
                // is sent only once a button is checked.
                String selectedData = "Hindi";
                try {
                    int selectedId = radioGroup.getCheckedRadioButtonId();
                    // RadioGroup reports -1 when no button is checked.
                    if (selectedId != -1) {
                        radioButton = findViewById(selectedId);
                        // Only the Hindi button yields "Hindi"; any other checked button in the
                        // group maps to "English".
                        if (radioButton.getId() == R.id.hindiButton) {
                            selectedData = "Hindi";
                        } else {
                            selectedData = "English";
                        }
                        Intent intent = new Intent(THIInformationActivity.this, THIActivity.class);
                        intent.putExtra("language", selectedData);
                        startActivity(intent);
                        // Finishing here means pressing Back in THIActivity skips this screen.
                        finish();
                    } else {
                        Toast.makeText(THIInformationActivity.this, "Please select a language", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }
        });


    }
}
