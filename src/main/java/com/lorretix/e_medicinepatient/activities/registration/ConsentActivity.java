/*
 * Consent gate before registration. The continue button goes on to PassCodeActivity only when the
 * agree box is ticked; otherwise it puts an error on the box. The back key and the toolbar up
 * arrow both go to LoginActivity. Every exit finishes this screen.
 */
package com.lorretix.e_medicinepatient.activities.registration;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lorretix.e_medicinepatient.R;
import com.lorretix.e_medicinepatient.activities.profile.LoginActivity;

/**
 * Consent step before registration. Continuing needs the consent box ticked and opens
 * PassCodeActivity; back declines and returns to login.
 */
public class ConsentActivity extends AppCompatActivity {

    CheckBox agreeCB;
    Button continueBtn;

    /**
     * Overrides the default back behaviour: instead of returning to whatever screen lies
     * underneath, it opens login explicitly and removes this screen.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up is routed through onBackPressed, so both exits share one path.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consent);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        setTitle("Consent");

        agreeCB = findViewById(R.id.consent_agree);
        continueBtn = findViewById(R.id.consent_continue);

        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The error stays on the box until a later tap finds it ticked.
                if (!agreeCB.isChecked()) {
                    agreeCB.setError("Please give your consent to register");
                } else {
                    agreeCB.setError(null);
                    startActivity(new Intent(ConsentActivity.this, PassCodeActivity.class));
                    // Finishing removes the consent screen from the back stack once consent is
                    // given.
                    finish();
                }
            }
        });
    }
}
