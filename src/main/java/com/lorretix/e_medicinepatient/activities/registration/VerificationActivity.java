/*
 * Confirms an emailed verification code for a newly registered user and then activates the account
 * on the server. The "data" extra holds RegisterActivity's registration response. On submit, the
 * entered code is first compared locally with that response's "key", and only on a match does
 * AsyncTaskRunner call the activate endpoint with the token. On a success status the runner stores
 * the User, saves the login info and opens THIInformationActivity; otherwise an alert sends the
 * user to LoginActivity.
 */
package com.lorretix.e_medicinepatient.activities.registration;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lorretix.e_medicinepatient.R;
import com.lorretix.e_medicinepatient.activities.profile.LoginActivity;
import com.lorretix.e_medicinepatient.activities.thi.THIInformationActivity;
import com.lorretix.e_medicinepatient.models.User;
import com.lorretix.e_medicinepatient.models.UserDao;
import com.lorretix.e_medicinepatient.utils.ApiClient;
import com.lorretix.e_medicinepatient.utils.App;
import com.lorretix.e_medicinepatient.utils.UserLogin;
import com.lorretix.e_medicinepatient.utils.Utils;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificationActivity extends AppCompatActivity {

    Button submit;
    EditText verify_code1;
    /**
     * The raw registration response JSON from the intent, parsed again on every submit.
     */
    String data;
    JSONObject response;

    /**
     * Read by AsyncTaskRunner through its activity reference to store the activated User.
     */
    UserDao userDao;

    @Override public void onBackPressed() {
        exitActivity();
    }

    @SuppressWarnings({"SameReturnValue"})
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            exitActivity();
        }
        return super.onOptionsItemSelected(item);
    }

    public void exitActivity() {
        Utils utils = new Utils();
        utils.exitDialog(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            data = extras.getString("data");
        }

        userDao = ((App) getApplication()).getDaoSession().getUserDao();

        verify_code1 = findViewById(R.id.verify_code1);
        submit = findViewById(R.id.submit);

        submit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String verification_code = verify_code1.getText().toString();

                // check whether the verification code is valid or not
                if (verification_code.equals("")) {
                    verify_code1.setError("Please enter email verification code");
                } else {

                    try {

                        // A JSONException here, from malformed data or a missing "key" or "token",
                        // is only printed, and the user sees nothing.
                        response = new JSONObject(data);

                        String key = response.getString("key");
                        String token = response.getString("token");

                        // check if the entered code and user key is same or not
                        if (key.equals(verification_code)) {

                            // pass the token and the entered code as the parameters
                            new AsyncTaskRunner(VerificationActivity.this).execute(token, verification_code);
                        } else {
                            verify_code1.setError("Please enter correct verification code");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        });
    }

    /**
     * Static, and holds the activity only through a WeakReference, so a running task does not keep
     * the activity alive. Android calls onPreExecute (progress dialog), then doInBackground
     * (network), then onPostExecute (UI). The execute arguments must be the token first and then
     * the code.
     */
    static class AsyncTaskRunner extends AsyncTask<String, String, Void> {

        /**
         * msg carries the raw response text from the background thread to onPostExecute; token is
         * kept so it can be stored in the User.
         */
        String msg, token;
        AlertDialog dialog;

        private WeakReference<VerificationActivity> activityReference;

        AsyncTaskRunner(VerificationActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(String... userData) {
            // activate the user with the token and the emailed code, and keep the response as a String

            token = userData[0];

            Utils utils = new Utils();
            // The code is URL-encoded into the key query parameter, and the token is passed to
            // ApiClient along with the request.
            ApiClient apiClient = new ApiClient(String.format("%s/activate/user/?key=%s", utils.getApiUrl(activityReference.get()), Uri.encode(userData[1])),
                    "GET", token, 10000);
            apiClient.connect();

            // A status of 0 is treated as a connection failure. The substitute text parses as JSON
            // whose status is not "success", so onPostExecute takes the failure branch.
            if (apiClient.getStatus() == 0) {
                msg = "{status: ConnectionError}";
            } else {
                msg = apiClient.getResponseData();
            }

            apiClient.disconnect();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            try {
                // dialog is the progress dialog created in onPreExecute.
                if(dialog != null)
                    dialog.cancel();

                JSONObject jsonObject = new JSONObject(msg);
                AlertDialog.Builder builder = new AlertDialog.Builder(activityReference.get());
                builder.setCancelable(false);

                if (jsonObject.getString("status").equals("success")) {
                    String uniquecode = jsonObject.getString("uniquecode");

                    User user = new User();
                    user.setName(uniquecode);
                    user.setPassword(new Utils().getHash(uniquecode));
                    user.setToken(token);
                    user.setIs_email_verified(true);
                    user.setIs_mobile_verified(true);
                    user.setHas_agreed(true);
                    user.setFirst_name(jsonObject.getString("first_name"));
                    user.setLast_name(jsonObject.getString("last_name"));
                    user.setInitials(jsonObject.getString("initials"));

                    // If the activity has already been collected, get() returns null and the
                    // resulting NullPointerException goes to the catch below, where the toast is
                    // skipped as well.
                    activityReference.get().userDao.insertOrReplace(user);

                    new UserLogin().save_user_info(activityReference.get(), uniquecode);

                    Toast.makeText(activityReference.get(), "Email verified Successfully", Toast.LENGTH_LONG).show();

                    Intent intent = new Intent(activityReference.get(), THIInformationActivity.class);
                    activityReference.get().startActivity(intent);
                    activityReference.get().finish();
                    // Returning here skips the alert, so only the failure branch shows it.
                    return;
                } else {
                    // Every status other than "success", including the connection-error
                    // placeholder, gets this message, and its OK button leads to LoginActivity.
                    String message = "Unable to verify. Please check your internet connection";
                    builder.setMessage(message);
                }
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        Intent intent = new Intent(activityReference.get(), LoginActivity.class);
                        activityReference.get().startActivity(intent);
                        activityReference.get().finish();

                    }
                });

                AlertDialog alertDialog = builder.create();

                alertDialog.show();
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
                if (activityReference.get() != null)
                    Toast.makeText(activityReference.get(), "Unable to verify. Please Try again after some time", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            Utils utils = new Utils();
            // Runs on the UI thread before doInBackground starts, so the progress dialog is
            // visible during the network call.
            AlertDialog.Builder alert = utils.showProgressDialog(activityReference.get(), "Verifying...Please Wait");
            dialog = alert.create();
            dialog.show();
        }

    }
}
