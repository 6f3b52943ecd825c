/*
 * Resets a forgotten password by checking ownership of a mobile number with a one-time code.
 * onCreate first makes sure phone-state and SMS permissions are granted, and only then does start
 * wire up the number field and submit button. A submit POSTs the number and a random device ID to
 * the forgot-password endpoint. On success it starts a 60-second timer that locks the input. While
 * a local "otp" broadcast is listened for, a received code is added to the same JSON and POSTed to
 * the verify endpoint. A verified number moves on to NewPasswordActivity. The request queue, local
 * receiver and timer are shared fields, and the timeout path, verification path and onDestroy tear
 * them down.
 */
package com.lorretix.e_medicinepatient.activities.profile;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.lorretix.e_medicinepatient.R;
import com.lorretix.e_medicinepatient.receivers.OTPReceiver;
import com.lorretix.e_medicinepatient.utils.Utils;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ForgotPasswordActivity extends AppCompatActivity {

    /**
     * Stays null until the first successful number submit, which is why cancelTimer checks it.
     */
    CountDownTimer cTimer = null;
    RequestQueue requestQueue;
    public final String TAG = this.getClass().getSimpleName();
    Button submitBtn;
    EditText mobile_noET;
    /**
     * Set on each submit and handed to NewPasswordActivity as the "phone" extra after
     * verification.
     */
    String number;
    /**
     * Holds "mobile" and "deviceID" from the last submit. The OTP receiver adds "code" to this
     * same object, so the verify request body carries all three.
     */
    JSONObject jsonData;
    /**
     * Matched in onRequestPermissionsResult to recognise the reply to this screen's permission
     * request.
     */
    public static final int RUNTIME_PERMISSION_CODE = 1;

    /**
     * Registered in start for incoming SMS broadcasts and unregistered only in onDestroy.
     */
    OTPReceiver otpReceiver;

    Utils utils = new Utils();
    /**
     * Listens for the local "otp" action, with the OTP in the "number" extra. It is registered on
     * each submit that has network (once: a previous registration is dropped first), and
     * unregistered on verify success, when the timer finishes or when the screen is destroyed.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction()!=null && intent.getAction().equalsIgnoreCase("otp")){
                String otp = intent.getStringExtra("number");
                Toast.makeText(ForgotPasswordActivity.this, "OTP detected", Toast.LENGTH_LONG).show();
                try{
                    // A second OTP overwrites "code" and sends another verify request with the
                    // same mobile and deviceID.
                    jsonData.put("code",otp);
                    sendPOSTRequest(1, jsonData);
                }
                catch (Exception e){
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    public void onBackPressed() { // go back to the login screen
        // Back and the toolbar arrow both leave for LoginActivity, and finish drops this screen
        // from the stack.
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    @Override
    public void onDestroy() {
        // Requests still in flight are cancelled only here, so a stopped screen (e.g. while the
        // user reads the SMS) still gets its reply.
        if(requestQueue!=null){
            requestQueue.cancelAll(TAG);
        }

        if (otpReceiver != null) {
            unregisterReceiver(otpReceiver);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        // Cancelling the timer stops onFinish from touching views and showing a toast after the
        // screen is gone.
        cancelTimer();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_verification);

        try{
            // Navigational Up Button
            Toolbar forgotPasswordToolbar = findViewById(R.id.toolbar);
            setSupportActionBar(forgotPasswordToolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }

            setTitle("Forgot Password");

            // Everything else waits on the permission check: start, which binds the field and
            // button, runs only once all three permissions are held.
            AndroidRuntimePermission();

        }catch(Exception e){
            Crashlytics.logException(e);
            e.printStackTrace();
            Toast.makeText(this, String.format(getString(R.string.exception_err_msg),
                    "in forgot password"), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) { // go back if back arrow in the toolbar pressed
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Reuses onBackPressed, so the arrow also goes to LoginActivity.
            onBackPressed();
        }
        return true;
    }

    /**
     * requestFor 0 sends the number to the forgot-password endpoint; any other value sends the
     * code to verify/otp. The same flag later routes the reply to startOTPDetection or
     * completeVerification.
     */
    public void sendPOSTRequest(final int requestFor, JSONObject data){

        // initialized server ip address and api
        Utils utils = new Utils();
        String url ;
        String message;
        if(requestFor==0) {
            url = String.format("%s/forgot/password", utils.getApiUrl(this));
            message="Sending Mobile number";
        }
        else{
            url = String.format("%s/verify/otp", utils.getApiUrl(this));
            message="Verifying Mobile number";
        }
        final AlertDialog progressDialog = utils.showProgressDialog(this, message).create();
        progressDialog.show(); // show a progress dialog box when waiting for the response
        // One lazily created queue serves both request kinds, so the single cancelAll(TAG) in
        // onDestroy covers the number and the OTP requests.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, data, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    progressDialog.cancel();
                    if(requestFor == 0)
                        startOTPDetection(response);
                    else
                        completeVerification(response);

                }
                catch (Exception e){
                    Crashlytics.logException(e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try{
                    // The finally block shows the toast even if closing the dialog throws.
                    progressDialog.cancel();
                }
                catch (Exception e){
                    Crashlytics.logException(e);
                }
                finally {
                    Toast.makeText(ForgotPasswordActivity.this, "Unable to connect. Please try again", Toast.LENGTH_LONG).show();
                }
            }
        });
        // retry atmost once
        request.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setTag(TAG);

        requestQueue.add(request);
    }

    private void completeVerification(JSONObject response) {
        try{
            // A missing "status" or "message" throws, and the catch shows the generic failure
            // toast.
            switch (response.getString("status")){ // check the response status
                case "success":
                    // The local receiver is dropped first, so a late or repeated OTP broadcast
                    // cannot start a second verify request.
                    LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

                    cancelTimer(); // cancel the timer
                    Toast.makeText(this, response.getString("message"), Toast.LENGTH_LONG).show(); // show message
                    Intent intent = new Intent(this, NewPasswordActivity.class); // start new password activity
                    Bundle bundle=new Bundle();
                    bundle.putString("phone",number);
                    intent.putExtras(bundle);
                    // The number typed on this screen travels to NewPasswordActivity as "phone".
                    startActivityForResult(intent, 0);
                    finish();
                    break;
                case "failed":
                    Toast.makeText(this, response.getString("message"), Toast.LENGTH_LONG).show();
                    break;
                default:
                    Toast.makeText(this, response.getString("message"), Toast.LENGTH_LONG).show();
            }
        }
        catch (Exception e){
            Crashlytics.logException(e);
            e.printStackTrace();
            Toast.makeText(this,"Unable to verify. Please Try again after some time", Toast.LENGTH_LONG).show();
        }
    }

    private void startOTPDetection(JSONObject response) {
        try{
            // Only "success" starts the timer. Any other status, or a missing key, leaves the
            // input enabled so the number can be resubmitted.
            switch (response.getString("status")){ // check the response status
                case "success":
                    Toast.makeText(ForgotPasswordActivity.this, response.getString("message"), Toast.LENGTH_LONG).show();
                    startTimer();
                    break;
                case "exists":
                    // "exists" shows the server's message as an error on the number field rather
                    // than as a toast.
                    mobile_noET.setError(response.getString("message"));
                    break;
                default:
                    Toast.makeText(this, response.getString("message"), Toast.LENGTH_LONG).show();
            }
        }
        catch (Exception e){
            Crashlytics.logException(e);
            e.printStackTrace();
            Toast.makeText(this,"Unable to verify. Please Try again after some time", Toast.LENGTH_LONG).show();
        }
    }

    public void start() {
        // The SMS receiver is registered as soon as permissions are in place, before any number is
        // submitted.
        otpReceiver=new OTPReceiver();
        registerReceiver(otpReceiver,new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
        mobile_noET = findViewById(R.id.mobile_no); // get the mobile no
        mobile_noET.setEnabled(true); // enable the edit text

        submitBtn = findViewById(R.id.submit_no); // get the verify button
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Phone-state permission is checked again on every press; if it is missing,
                    // the permissions are requested again and nothing is sent.
                    if (ActivityCompat.checkSelfPermission(ForgotPasswordActivity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(ForgotPasswordActivity.this, "You need to give permissions before adding mobile number", Toast.LENGTH_LONG).show();
                        AndroidRuntimePermission();
                        return;
                    }
                    number = mobile_noET.getText().toString(); //get the number
                    // Only the length is checked: 9 chars are rejected, while 10 or more are sent
                    // exactly as typed.
                    if (number.length() < 10) { // check if it is 10 digit or not
                        mobile_noET.setError("Please enter 10 digit mobile number");
                    } else {
                        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        jsonData=new JSONObject();

                        jsonData.put("mobile",number);
                        // A new random ID is generated on each submit, so two submits from the
                        // same device send different deviceID values.
                        String deviceId = UUID.randomUUID().toString();
                        jsonData.put("deviceID",deviceId);

                        if(!utils.isNetworkAvailable(ForgotPasswordActivity.this)) // check if network not available
                            Toast.makeText(ForgotPasswordActivity.this, "Please connect to the internet and try again", Toast.LENGTH_SHORT).show();
                        else {
                            // The receiver is registered before the request is sent, so an OTP
                            // arriving right after the reply is not missed. A registration left by
                            // an earlier submit is dropped first, so one OTP is verified once.
                            LocalBroadcastManager.getInstance(ForgotPasswordActivity.this).unregisterReceiver(receiver);
                            LocalBroadcastManager.getInstance(ForgotPasswordActivity.this).registerReceiver((receiver),
                                    new IntentFilter("otp")
                            );

                            sendPOSTRequest(0,jsonData); // send POST request to server
                        }
                    }
                }catch(Exception e){
                    Crashlytics.logException(e);
                    e.printStackTrace();
                    Toast.makeText(ForgotPasswordActivity.this, String.format(getString(R.string.exception_err_msg),
                            "in mobile verification"), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    void startTimer(){ // timer for waiting for otp to come
        final TextView remainingTime = findViewById(R.id.time_remain);
        // The countdown and its label stay hidden until the server accepts the number.
        remainingTime.setVisibility(View.VISIBLE);

        final TextView verifyTv = findViewById(R.id.verify_otp_tv);
        verifyTv.setVisibility(View.VISIBLE);

        // Runs for 60000 ms with a tick every 1000 ms. A timer still running is cancelled first.
        cancelTimer();
        cTimer = new CountDownTimer(60000,1000) { // timer for 60s
            @Override
            public void onTick(long millisUntilFinished) {
                // Disabling on every tick keeps the number field and button locked for the whole
                // 60 s.
                mobile_noET.setEnabled(false);
                submitBtn.setEnabled(false);

                // With 45300 ms left, toMinutes gives 0 and toSeconds gives 45, so the label reads
                // " 00:45", including the leading space from the format.
                remainingTime.setText(String.format(Locale.ENGLISH," %02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
                    )
                );
            }
            @Override
            public void onFinish() {
                remainingTime.setVisibility(View.INVISIBLE);
                verifyTv.setVisibility(View.INVISIBLE);
                // On timeout the input is unlocked so the user can submit the number again, which
                // registers the receiver anew.
                mobile_noET.setEnabled(true);
                submitBtn.setEnabled(true);

                Toast.makeText(ForgotPasswordActivity.this,"Unable to verify OTP please try again",Toast.LENGTH_LONG).show();
                // After the timeout, OTP broadcasts are ignored until the next successful submit
                // registers the receiver again.
                LocalBroadcastManager.getInstance(ForgotPasswordActivity.this).unregisterReceiver(receiver);

            }
        };
        cTimer.start();
    }

    void cancelTimer() { // cancel the timer
        if (cTimer != null)
            cTimer.cancel();
    }

    /**
     * If all three permissions are already held, start runs at once. Otherwise a request is issued
     * on API 23 and above, and the reply arrives in onRequestPermissionsResult.
     */
    public void AndroidRuntimePermission(){
        // check if permission are not granted
        if(!hasAppPermissions()){
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                requestPermissions(
                        new String[]{Manifest.permission.READ_PHONE_STATE,Manifest.permission.READ_SMS,Manifest.permission.RECEIVE_SMS},RUNTIME_PERMISSION_CODE
                );
        }
        else
            start();

    }

    private boolean hasAppPermissions() {
        boolean phone=ActivityCompat.checkSelfPermission(ForgotPasswordActivity.this, Manifest.permission.READ_PHONE_STATE)== PackageManager.PERMISSION_GRANTED;
        boolean sms=ActivityCompat.checkSelfPermission(ForgotPasswordActivity.this, Manifest.permission.READ_SMS)== PackageManager.PERMISSION_GRANTED;
        boolean receive=ActivityCompat.checkSelfPermission(ForgotPasswordActivity.this, Manifest.permission.RECEIVE_SMS)== PackageManager.PERMISSION_GRANTED;

        // All three must be granted; any single missing one sends the flow back to requesting.
        return (phone && sms && receive);


    }

    private boolean gotAllPermissions(int[] grantResults){

        // Results are read by position in the order requested: phone state, read SMS, receive SMS.
        // An empty array, as when the request is interrupted, yields false.
        boolean phone=grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        boolean sms=grantResults.length > 0 && grantResults[1] == PackageManager.PERMISSION_GRANTED;
        boolean receive=grantResults.length > 0 && grantResults[2] == PackageManager.PERMISSION_GRANTED;

        return (phone && sms && receive);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        final TextView permission_tv=findViewById(R.id.permission_request);

        // Only this screen's request code is handled; any other code leaves the notice view
        // unchanged.
        switch (requestCode) {
            case RUNTIME_PERMISSION_CODE:

                // if permissions are granted then continue with mobile verification
                if(gotAllPermissions(grantResults)) {
                    permission_tv.setVisibility(View.INVISIBLE);
                    start();
                }
                else{
                    // On denial the notice is shown, and tapping it asks for the permissions
                    // again.
                    permission_tv.setVisibility(View.VISIBLE);
                    permission_tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AndroidRuntimePermission();
                        }
                    });
                }
        }
    }
}
