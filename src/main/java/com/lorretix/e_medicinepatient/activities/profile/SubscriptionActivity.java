/*
 * Lets a user redeem a ten-character recharge code for a subscription. The submit button checks
 * the code's length and network access, then sendPOSTRequest posts it to the subscribe endpoint
 * with a stored login token in the Authorization header. The reply goes to setupSubscription,
 * which on "success" replaces the stored subscription row through updateDB and opens the next
 * screen. The register flag, read from the launching intent, picks that screen, while back and the
 * toolbar home button both go to StartActivity. Each request carries TAG, so onStop can cancel any
 * still pending.
 */
package com.lorretix.e_medicinepatient.activities.profile;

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
import com.lorretix.e_medicinepatient.models.Subscription;
import com.lorretix.e_medicinepatient.models.SubscriptionDao;
import com.lorretix.e_medicinepatient.utils.App;
import com.lorretix.e_medicinepatient.utils.UserLogin;
import com.lorretix.e_medicinepatient.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SubscriptionActivity extends AppCompatActivity {
    EditText rechargeCodeET;
    Button submitBtn;
    /**
     * True only when the launching intent has a "register" extra set to true; it sends a newly
     * subscribed user to THIInformationActivity instead of StartActivity.
     */
    boolean register;

    Utils utils = new Utils();
    /**
     * The simple class name, set as the tag on every request so onStop can cancel them as a group.
     */
    public final String TAG = this.getClass().getSimpleName();
    /**
     * Null until the first submit, and replaced by a new queue on each sendPOSTRequest call, which
     * is why onStop checks it before cancelling.
     */
    RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_subscription);

        // Any failure while setting up the views is logged to Crashlytics and shown as a toast, so
        // the activity does not crash.
        try{
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            if (getSupportActionBar() != null){
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
            rechargeCodeET =  findViewById(R.id.recharge_code);
            submitBtn =  findViewById(R.id.submit);

            Intent intent = getIntent();
            // A missing extra leaves register false, as does an extra set to false.
            register = intent.hasExtra("register") && intent.getBooleanExtra("register", false);

            setTitle("Subscription");

            submitBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        String rechargeCode = rechargeCodeET.getText().toString();
                        // The checks run in order: empty input, then a length of exactly 10 (e.g.
                        // "12345" gets the 10-digit message), then network. A request is sent only
                        // when all three pass.
                        if (rechargeCode.isEmpty()){
                            rechargeCodeET.setError("Please enter recharge code");
                        }else if (rechargeCode.length() != 10){
                            rechargeCodeET.setError("Please enter 10 digit recharge code");
                        }else if (!utils.isNetworkAvailable(SubscriptionActivity.this)) {
                            Toast.makeText(SubscriptionActivity.this, "Please connect to internet and try again", Toast.LENGTH_SHORT).show();
                        }else {
                            JSONObject data = new JSONObject();
                            // JSONObject.put can throw JSONException, which the catch below logs
                            // and reports with a toast.
                            data.put("code", rechargeCode);
                            sendPOSTRequest(data);
                        }
                    }catch (Exception ex){
                        Crashlytics.logException(ex);
                        ex.printStackTrace();
                        Toast.makeText(SubscriptionActivity.this, String.format(getString(R.string.exception_err_msg), "in sending subscription"), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }catch (Exception e){
            Crashlytics.logException(e);
            e.printStackTrace();
            Toast.makeText(this, String.format(getString(R.string.exception_err_msg), "in subscription"), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (requestQueue != null){
            // Volley does not deliver a cancelled request's response, so neither listener runs
            // after the activity has stopped.
            requestQueue.cancelAll(TAG);
        }
    }

    public void sendPOSTRequest(JSONObject postData){
        // The URL is the API base with "/subscribe/" appended.
        String url = String.format("%s/subscribe/", utils.getApiUrl(this));
        // show progress dialog
        AlertDialog progressDialog = utils.showProgressDialog(this, "Submitting recharge code").create();
        progressDialog.show();

        // Instantiate the RequestQueue.
        requestQueue = Volley.newRequestQueue(SubscriptionActivity.this);

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, postData, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Both listeners close the progress dialog first, so it never outlives the
                // request.
                progressDialog.cancel();
                setupSubscription(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.cancel();
                Toast.makeText(SubscriptionActivity.this, "Unable to connect. Please try again", Toast.LENGTH_LONG).show();
            }
        }){
            @Override
            public Map<String, String> getHeaders() {
                // The headers are built on each call, and the token is looked up by the device's
                // unique code and sent as "Token <value>".
                HashMap<String, String> headers = new HashMap<>();
                UserLogin userLogin = new UserLogin(getApplication());
                headers.put("Authorization", String.format("Token %s", userLogin.getToken(userLogin.getUniqueCode(SubscriptionActivity.this))));
                return headers;
            }
        };
        // The timeout is 10 s with one retry. A backoff multiplier of 1.0 doubles the timeout, so
        // the retry waits up to 20 s, about 30 s in all before the error toast.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        jsonObjReq.setTag(TAG);
        requestQueue.add(jsonObjReq);
    }

    private void setupSubscription(JSONObject response){
        try {
            // A missing "status" throws, and the catch only logs it, so the user sees no message.
            switch (response.getString("status")){
                case "success":
                    // The stored subscription is replaced before this screen is left.
                    updateDB(response.getJSONObject("subscription"));
                    Toast.makeText(this, "You are now subscribed for one month", Toast.LENGTH_LONG).show();
                    Intent intent;
                    if (register){
                        intent = new Intent(SubscriptionActivity.this, THIInformationActivity.class);
                    }else{
                        intent = new Intent(SubscriptionActivity.this, StartActivity.class);
                    }
                    startActivity(intent);
                    // finish removes this screen, so pressing back on the next screen does not
                    // return here.
                    finish();
                    break;
                case "ConnectionError": Toast.makeText(this, "Unable to connect please try again later", Toast.LENGTH_LONG).show(); break;
                // Any other status shows the server's "message". If that key is missing, the
                // exception is only logged.
                default: Toast.makeText(this, response.getString("message"), Toast.LENGTH_LONG).show();
            }
        }catch (Exception e){
            Crashlytics.logException(e);
            e.printStackTrace();
        }

    }

    @Override
    public void onBackPressed() {
        startPrevActivity();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            startPrevActivity();
        }
        // Every menu item is reported as handled, so none reaches the superclass.
        return true;
    }

    private void startPrevActivity(){
        Intent intent = new Intent(SubscriptionActivity.this, StartActivity.class);
        startActivity(intent);
        finish();
    }

    private void updateDB(JSONObject subscriptionJSON){
        // The cast requires the application class to be App, which supplies the DAO session.
        App app = (App) this.getApplication();
        SubscriptionDao subscriptionDao = app.getDaoSession().getSubscriptionDao();
        // All old rows are deleted before the JSON is parsed, so if "expiry_time" is missing the
        // table is left empty.
        subscriptionDao.deleteAll();
        try {
            String expiry_date = subscriptionJSON.getString("expiry_time");
            Subscription subscription = new Subscription();
            subscription.setExpiry_date(expiry_date);
            subscriptionDao.insert(subscription);
        }catch (Exception e){
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }
}
