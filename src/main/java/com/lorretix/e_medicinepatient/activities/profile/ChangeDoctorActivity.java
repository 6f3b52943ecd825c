/*
 * Lets the patient switch to another doctor by entering that doctor's code. A button click checks
 * that the field is not empty and that a network is available, then wraps the code in a JSON body
 * and asks for confirmation. Confirming POSTs the body to the API's change/doctor endpoint with a
 * token header. On a "success" status the activity wipes locally stored prescription, masker and
 * medicines rows and opens THIInformationActivity. Back and the toolbar up arrow both reopen
 * ProfileActivity. One request queue is created lazily and reused across sends.
 */
package com.lorretix.e_medicinepatient.activities.profile;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.lorretix.e_medicinepatient.R;
import com.lorretix.e_medicinepatient.activities.thi.THIInformationActivity;
import com.lorretix.e_medicinepatient.models.DaoSession;
import com.lorretix.e_medicinepatient.models.MaskerDao;
import com.lorretix.e_medicinepatient.models.MedicinesDao;
import com.lorretix.e_medicinepatient.models.PrescriptionDao;
import com.lorretix.e_medicinepatient.utils.App;
import com.lorretix.e_medicinepatient.utils.UserLogin;
import com.lorretix.e_medicinepatient.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ChangeDoctorActivity extends AppCompatActivity {
    EditText etUniqueCode;
    Button changeBtn;
    String doctor_code;
    /**
     * Set as the tag on every queued request, using this activity's simple class name.
     */
    public final String TAG = getClass().getSimpleName();
    /**
     * Stays null until the first send, which creates it; later sends reuse the same queue.
     */
    RequestQueue requestQueue;
    Utils utils = new Utils();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_doctor);
        Toolbar toolbar = findViewById(R.id.toolbar);
        etUniqueCode = findViewById(R.id.doctor_code);
        changeBtn = findViewById(R.id.change_doctor);
        try {
            changeBtn.setOnClickListener (new View.OnClickListener() {
                public void onClick(View view) {
                    // Read at click time so the current text is used; only emptiness is checked,
                    // so a code of spaces passes.
                    doctor_code = etUniqueCode.getText().toString();
                    if (doctor_code.isEmpty()) {
                        etUniqueCode.setError("Please enter doctor unique code");
                    } else {
                        try {
                            JSONObject request_data = new JSONObject();
                            // A code of "AB12" gives the body {"doctor_code":"AB12"}.
                            request_data.put("doctor_code", doctor_code);
                            // Checked before the dialog so an offline user gets a toast instead of
                            // a confirmation they cannot act on.
                            if (!utils.isNetworkAvailable(ChangeDoctorActivity.this)) {
                                Toast.makeText(ChangeDoctorActivity.this, "Please connect to the internet and try again", Toast.LENGTH_SHORT).show();
                            } else {
                                showChangeDialog(request_data);
                            }
                        }
                        catch (Exception e) {
                            Crashlytics.logException(e);
                            e.printStackTrace();
                        }
                    }
                }
            });
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
            // If any step in this try block throws, the catch shows the shared error message,
            // formatted with "in changing doctor".
            setTitle("Change Doctor");
        }
        catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            Toast.makeText(this, String.format(getString(R.string.exception_err_msg), "in changing doctor"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Nothing is sent until OK is pressed; request_data is final so the button listener can
     * capture it.
     */
    private void showChangeDialog(final JSONObject request_data) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Change Doctor");
        alertDialog.setMessage(getString(R.string.change_doctor_msg));

        //Confirm button
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                sendPOSTRequest(request_data);
            }
        });

        alertDialog.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling only closes the dialog; no request is made and the field keeps its
                // text.
                dialog.cancel();
            }
        });
        alertDialog.create().show();
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour: it starts a new ProfileActivity and finishes this
        // one rather than popping the back stack.
        startPrevActivity();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            startPrevActivity();
        }
        // Returns true for every item, so any menu selection counts as handled, not just home.
        return true;
    }

    private void startPrevActivity() {
        Intent intent = new Intent(ChangeDoctorActivity.this, ProfileActivity.class);
        startActivity(intent);
        finish();
    }

    public void sendPOSTRequest(JSONObject request_data) {
        // With a base URL B, the request goes to "B/change/doctor".
        String url = String.format("%s/change/doctor", utils.getApiUrl(this));

        //Display a progress dialog box
        AlertDialog.Builder dialog_box = utils.showProgressDialog(this, "Changing Doctor");
        // A new progress dialog is made per request and cancelled in both the success and the
        // error callback.
        final AlertDialog progressDialog = dialog_box.create();
        progressDialog.show();

        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, request_data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Cancelled before parsing so the dialog closes even when reading the
                        // response throws.
                        progressDialog.cancel();
                        try {
                            // The server message is shown whatever the status; a missing "message"
                            // or "status" key throws and ends in the catch's connection toast.
                            Toast.makeText(ChangeDoctorActivity.this, response.getString("message"), Toast.LENGTH_LONG).show();
                            // Only the exact string "success" clears local data and navigates; any
                            // other status leaves the user on this screen.
                            if(response.getString("status").equals("success")) {
                                removePrescriptionData();
                                Intent intent = new Intent(ChangeDoctorActivity.this, THIInformationActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }
                        catch (Exception e) {
                            Crashlytics.logException(e);
                            Toast.makeText(ChangeDoctorActivity.this, "Unable to connect. Please try again", Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.cancel();
                        Toast.makeText(ChangeDoctorActivity.this, "Unable to connect. Please try again", Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                UserLogin user_login = new UserLogin(getApplication());
                String unique_code = user_login.getUniqueCode(ChangeDoctorActivity.this);
                String token = user_login.getToken(unique_code);
                headers.put("Authorization", String.format("Token %s",token));;
                return headers;
            }
        };
        // Timeout of 10000 ms per attempt, with Volley's default retry count and backoff
        // multiplier.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonObjectRequest.setTag(TAG);
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Deletes all rows from the prescription, masker and medicines tables, in that order. If one
     * delete throws, the later ones are skipped and a toast is shown, but the caller still goes on
     * to THIInformationActivity.
     */
    private void removePrescriptionData() {
        try {
            DaoSession daoSession = ((App)getApplication()).getDaoSession();
            PrescriptionDao prescriptionDao = daoSession.getPrescriptionDao();
            MaskerDao maskerDao = daoSession.getMaskerDao();
            MedicinesDao medicinesDao = daoSession.getMedicinesDao();
            prescriptionDao.deleteAll();
            maskerDao.deleteAll();
            medicinesDao.deleteAll();
        }
        catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            // The shared error string takes one format argument, filled here with "while deleting
            // data".
            Toast.makeText(this, String.format(getString(R.string.exception_err_msg), "while deleting data"), Toast.LENGTH_SHORT).show();
        }
    }
}
