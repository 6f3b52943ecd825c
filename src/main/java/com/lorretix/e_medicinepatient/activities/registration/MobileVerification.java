/*
 * Verifies a ten-digit mobile number in two round trips before registration. The first button
 * sends the number and a random UUID as deviceID to the verify endpoint; any successful reply
 * shows the OTP section and starts a 60-second countdown. The second button adds the typed code to
 * the same jsonData object and posts it to the add endpoint. completeVerification then, on
 * "success", records the verified number in the "Registration" preferences and opens
 * RegisterActivity. The OTP step depends on the number step having run, since jsonData is only
 * created there. Back and home open an exit dialog, and onDestroy stops the timer and any pending
 * requests.
 */
package com.lorretix.e_medicinepatient.activities.registration;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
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

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class MobileVerification extends AppCompatActivity {
    public final static int RUNTIME_PERMISSION_CODE = 1;
    EditText mobile_noET, otp_no;
    RequestQueue requestQueue;
    Button submitBtn, submit_otp;
    LinearLayout llOTP;
    public final String TAG = this.getClass().getSimpleName();
    /**
     * Null until the first countdown starts. Each new countdown cancels the old one first, so at
     * most one runs.
     */
    CountDownTimer cTimer = null;
    /**
     * Set on every press of the first button, even a rejected one. After a successful OTP check it
     * is saved to preferences and passed to RegisterActivity.
     */
    String number;
    /**
     * Built by the number step and reused by the OTP step, so the second request carries mobile,
     * deviceID and code together.
     */
    JSONObject jsonData;

    @Override
    public void onBackPressed() {
        exitActivity();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            exitActivity();
        }
        // The home item is handled above but still passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    public void exitActivity(){
        Utils utils = new Utils();
        utils.exitDialog(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping the countdown here keeps onFinish from showing its toast after the activity is
        // gone.
        cancelTimer();
        if (requestQueue != null){
            requestQueue.cancelAll(TAG);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_verification);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        mobile_noET =  findViewById(R.id.mobile_no);
        otp_no = findViewById(R.id.otp_no);
        mobile_noET.setEnabled(true);

        llOTP =  findViewById(R.id.llOTP);
        // Hidden until the number request gets a successful reply.
        llOTP.setVisibility(View.GONE);

        submitBtn =  findViewById(R.id.submit_no);
        submit_otp =  findViewById(R.id.submit_otp);

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TelephonyManager tManager;
                number = mobile_noET.getText().toString();
                // Only the length is checked, not whether the characters are digits.
                if (number.length() != 10){
                    mobile_noET.setError("Please enter 10 digit mobile number");
                }else {
                    try{
                        tManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                        jsonData = new JSONObject();
                        jsonData.put("mobile", number);
                        // A new UUID is made on each press, so a resent number carries a different
                        // deviceID.
                        jsonData.put("deviceID", UUID.randomUUID().toString());
                        sendPOSTRequest(0, jsonData);
                    }catch (Exception e){
                        Crashlytics.logException(e);
                        e.printStackTrace();
                    }
                }
            }
        });

        submit_otp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    if (otp_no.getText().toString().isEmpty()){
                        otp_no.setError("Please type otp here");
                        otp_no.requestFocus();
                    }else{
                        // put replaces any earlier "code", so each attempt sends only the latest
                        // OTP.
                        jsonData.put("code", otp_no.getText().toString());
                        sendPOSTRequest(1, jsonData);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

    }

    // code for countdown timer
    void startTimer() {
        try{
            final TextView timeToComplere = findViewById(R.id.time_remain);
            timeToComplere.setVisibility(View.VISIBLE);
            final TextView verify_otp_tv = findViewById(R.id.verify_otp_tv);
            verify_otp_tv.setVisibility(View.VISIBLE);
            cancelTimer();
            // The countdown runs 60000 ms with 1 s ticks. For example, 59000 ms left gives 0
            // minutes and 59 % 60 = 59 seconds, shown as " 00:59".
            cTimer = new CountDownTimer(60000, 1000) {
                public void onTick(long millisUntilFinished) {
                    // The number field and its button stay enabled during the countdown, so the
                    // number can be sent again.
                    mobile_noET.setEnabled(true);
                    submitBtn.setEnabled(true);
                    timeToComplere.setText(String.format(java.util.Locale.ENGLISH, " %02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60));
                }
                // On expiry the countdown text is hidden and a toast appears, but the OTP section
                // stays visible.
                public void onFinish() {
                    timeToComplere.setVisibility(View.INVISIBLE);
                    verify_otp_tv.setVisibility(View.INVISIBLE);
                    mobile_noET.setEnabled(true);
                    submitBtn.setEnabled(true);
                    Toast.makeText(MobileVerification.this, "Unable to verify OTP please try again", Toast.LENGTH_LONG).show();
                }
            };
            // The previous timer was cancelled above, so cTimer holds the only one running.
            cTimer.start();
        }catch (Exception e){
            Crashlytics.logException(e);
            e.printStackTrace();
            Toast.makeText(this, String.format(this.getString(R.string.exception_err_msg), "in mobile verification"), Toast.LENGTH_SHORT).show();
        }
    }

    //cancel timer
    void cancelTimer() {
        // cTimer is null before the first countdown, so this guard lets onDestroy call it at any
        // time.
        if(cTimer!=null) {
            cTimer.cancel();
        }
    }

    // send the phone number (requestFor 0) or the OTP (requestFor 1) to the server
    public void sendPOSTRequest(int requestFor, JSONObject postData){
        String url, loading_message;
        Utils utils = new Utils();
        // Any value other than 0 selects the OTP endpoint.
        if(requestFor == 0){
            url = String.format("%s/verify/number", utils.getApiUrl(this));
            loading_message = "Sending Mobile number";
        }else{
            url = String.format("%s/add/number", utils.getApiUrl(this));
            loading_message = "Verifying Mobile number";
        }

        // show progress dialog
        AlertDialog progressDialog = utils.showProgressDialog(this, loading_message).create();
        progressDialog.show();

        // Instantiate the RequestQueue on the first request.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(MobileVerification.this);

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, postData, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // hide progress dialog
                progressDialog.cancel();

                // proceed further
                if (requestFor == 0){
                    // The number step does not read the response body; any reply that Volley
                    // parses as JSON moves on to OTP entry.
                    llOTP.setVisibility(View.VISIBLE);
                    startTimer();
                }else{
                    completeVerification(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.cancel();
                Toast.makeText(MobileVerification.this, "Unable to connect. Please try again", Toast.LENGTH_LONG).show();
            }
        });
        // The timeout is 10 s, with Volley's default retry count and backoff.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonObjReq.setTag(TAG);
        requestQueue.add(jsonObjReq);
    }

    private void completeVerification(JSONObject response){
        try {
            // A missing "status" or "message" throws, and the catch below shows a generic toast.
            switch(response.getString("status")){
                case "success":
                    cancelTimer();
                    // Hide mobile verification page and show registration page
                    SharedPreferences pref = MobileVerification.this.getSharedPreferences("Registration", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    // Marks this step as done in the same "Registration" preferences that
                    // PassCodeActivity writes.
                    editor.putString("mobile", "verified");
                    editor.putString("number", number);
                    editor.apply();
                    Toast.makeText(MobileVerification.this, response.getString("message"), Toast.LENGTH_LONG).show();
                    // Create new Intent
                    Intent intent = new Intent(MobileVerification.this, RegisterActivity.class);
                    Bundle bundle = new Bundle();
                    // RegisterActivity receives the number under the "phone" key.
                    bundle.putString("phone", number);
                    intent.putExtras(bundle);
                    MobileVerification.this.startActivityForResult(intent, 0);
                    finish();
                    break;
                // "exists" and every other status only show the server's message, leaving the user
                // on this screen to try again.
                case "exists":
                    Toast.makeText(MobileVerification.this, response.getString("message"), Toast.LENGTH_LONG).show();
                    break;
                default:
                    Toast.makeText(MobileVerification.this, response.getString("message"), Toast.LENGTH_LONG).show();
            }
        }catch (Exception e){
            Crashlytics.logException(e);
            e.printStackTrace();
            Toast.makeText(MobileVerification.this, "Unable to verify. Please Try again after some time", Toast.LENGTH_LONG).show();
        }
    }
}
