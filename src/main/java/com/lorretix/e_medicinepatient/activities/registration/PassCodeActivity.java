/*
 * Checks a patient's registration passcode before mobile verification. The button posts the
 * passcode with user_type "patient" to the verify-passcode endpoint. On "success" the passcode is
 * saved in the "Registration" preferences and a non-cancelable dialog leads to MobileVerification;
 * on "failed" the server's error appears on the input field. Back and home open an exit dialog,
 * and onDestroy cancels pending requests by TAG.
 */
package com.lorretix.e_medicinepatient.activities.registration;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.lorretix.e_medicinepatient.utils.Utils;

import org.json.JSONObject;

public class PassCodeActivity extends AppCompatActivity {

    EditText passcodeET;
    Button submitBtn;
    /**
     * Holds the passcode from the latest press. The response handler reads it again to save it, so
     * it reflects the most recent submit.
     */
    String doctor_code;
    public final String TAG = this.getClass().getSimpleName();
    RequestQueue requestQueue;

    @Override
    public void onBackPressed() {
        exitActivity();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            exitActivity();
        }
        // Home is handled above but still passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    public void exitActivity(){
        Utils utils = new Utils();
        utils.exitDialog(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pass_code);
        Toolbar toolbar =  findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        passcodeET =  findViewById(R.id.registration_passcode);
        submitBtn =  findViewById(R.id.verify_passcode);

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    doctor_code = passcodeET.getText().toString();
                    // Only emptiness is checked; the server decides whether the passcode is valid.
                    if (doctor_code.isEmpty()){
                        passcodeET.setError("Please Enter the Registration Passcode");
                    }else {;
                        JSONObject data = new JSONObject();
                        data.put("passcode", doctor_code);
                        data.put("user_type", "patient");
                        sendPOSTRequest(data);
                    }
                }catch (Exception e){
                    Crashlytics.logException(e);
                    e.printStackTrace();
                    Toast.makeText(PassCodeActivity.this, String.format(getString(R.string.exception_err_msg), "in verification"), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null){
            // Volley does not deliver a cancelled request's response, so the handlers never touch
            // a destroyed activity.
            requestQueue.cancelAll(TAG);
        }
    }

    // Verify Registration Passcode
    public void sendPOSTRequest(JSONObject postData){
        Utils utils = new Utils();
        // The URL is the API base with "/verify/passcode" appended.
        String url = String.format("%s/verify/passcode", utils.getApiUrl(this));
        // show progress dialog
        AlertDialog progressDialog = utils.showProgressDialog(this, "Verifying Passcode...").create();
        progressDialog.show();

        // Instantiate the RequestQueue on the first request.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(PassCodeActivity.this);

        // Dialog shown once the passcode is verified
        final AlertDialog.Builder myDialog = new AlertDialog.Builder(PassCodeActivity.this);

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, postData, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // hide progress dialog
                progressDialog.cancel();

                try {
                    // Any status other than "success" or "failed" does nothing beyond closing the
                    // progress dialog.
                    switch(response.getString("status")){
                        case "success":
                            // Hide passcode page and show mobile no verification
                            SharedPreferences pref = PassCodeActivity.this.getSharedPreferences("Registration", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("passcode", "verified");
                            editor.putString("doctor_code", doctor_code);
                            editor.apply();
                            myDialog.setMessage("Registration Passcode Verified successfully");
                            // A non-cancelable dialog leaves OK as the only way forward.
                            myDialog.setCancelable(false);
                            myDialog.setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Start Mobile Verification page
                                        Intent i = new Intent(PassCodeActivity.this, MobileVerification.class);
                                        startActivity(i);
                                        // finish removes this screen, so pressing back in
                                        // MobileVerification does not return here.
                                        finish();
                                    }
                                });
                            myDialog.create().show();
                            break;
                        case "failed":
                            // A missing "error" key throws, and the catch shows the connection
                            // toast.
                            String error = response.getString("error");
                            passcodeET.setError(error);
                    }
                }catch (Exception e){
                    Crashlytics.logException(e);
                    Toast.makeText(PassCodeActivity.this, "Unable to connect. Please try again", Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.cancel();
                Toast.makeText(PassCodeActivity.this, "Unable to connect. Please try again", Toast.LENGTH_LONG).show();
            }
        });
        // The timeout is 10 s, with Volley's default retry count and backoff.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonObjReq.setTag(TAG);
        requestQueue.add(jsonObjReq);
    }
}
