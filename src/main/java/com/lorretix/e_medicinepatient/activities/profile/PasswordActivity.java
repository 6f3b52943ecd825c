/*
 * Changes the password of the signed-in user. The change button validates three fields and, when
 * they agree, builds a body with the current password, the new one and the stored user's token.
 * startPasswordRequest checks connectivity before sendPOSTRequest POSTs that body with a Token
 * Authorization header. A success, or a ParseError that carries no reply body, goes through
 * update_and_start, which stores the new hash locally, confirms with a toast and opens
 * StartActivity. Field errors returned by the server are shown under the matching input, and back
 * and up both return to ProfileActivity.
 */
package com.lorretix.e_medicinepatient.activities.profile;

import android.app.Application;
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
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.google.android.material.textfield.TextInputLayout;
import com.lorretix.e_medicinepatient.R;
import com.lorretix.e_medicinepatient.models.DaoSession;
import com.lorretix.e_medicinepatient.models.User;
import com.lorretix.e_medicinepatient.models.UserDao;
import com.lorretix.e_medicinepatient.utils.App;
import com.lorretix.e_medicinepatient.utils.UserLogin;
import com.lorretix.e_medicinepatient.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PasswordActivity extends AppCompatActivity {

    // UI widgets
    EditText old_passET, new_passET, confirm_passET;
    /**
     * Errors are set on these wrapper layouts rather than on the EditTexts, so each one appears
     * under its field.
     */
    TextInputLayout old_pass_layout, new_pass_layout, confirm_pass_layout;
    Button changeBtn;

    // for sending request to server
    String code;
    RequestQueue requestQueue;
    /**
     * A single Utils instance serves the network check, URL building and the progress dialog.
     */
    Utils utils = new Utils();
    /**
     * Simple class name, used as the Volley request tag so that onDestroy cancels only this
     * screen's requests.
     */
    public final String TAG = getClass().getSimpleName();

    @Override
    public void onBackPressed() {
        // Back is not passed to the default handler; ProfileActivity is started explicitly and
        // this screen is finished.
        startPrevActivity();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            startPrevActivity();
        }
        // Returns true for every item, not only home.
        return true;
    }

    private void startPrevActivity() {
        Intent intent = new Intent(this, ProfileActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            // Pending password requests are cancelled so their listeners never run against a
            // destroyed activity.
            requestQueue.cancelAll(TAG);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        setTitle("Change Password");


        new_passET = findViewById(R.id.new_password);
        old_pass_layout = findViewById(R.id.old_pass_input_layout);
        new_pass_layout = findViewById(R.id.change_pass_input_layout);
        confirm_pass_layout = findViewById(R.id.confirm_pass_input_layout);
        confirm_passET = findViewById(R.id.confirm_password);
        old_passET = findViewById(R.id.old_password);
        changeBtn = findViewById(R.id.change);

        changeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String new_pass = new_passET.getText().toString();
                    String confirm_pass = confirm_passET.getText().toString();
                    String old_pass = old_passET.getText().toString();
                    // Errors from an earlier attempt are cleared first, so only the current
                    // problem stays visible.
                    old_pass_layout.setError(null);
                    new_pass_layout.setError(null);
                    confirm_pass_layout.setError(null);

                    // The checks run in order and stop at the first failure: with the old password
                    // filled but new and confirm both empty, only the new-password field gets an
                    // error.
                    if (old_pass.isEmpty()) {
                        old_pass_layout.setError("This field should not be empty");
                    } else if (new_pass.isEmpty()) {
                        new_pass_layout.setError("This field should not be empty");
                    } else if (confirm_pass.isEmpty()) {
                        confirm_pass_layout.setError("This field should not be empty");
                    } else if (!confirm_pass.equals(new_pass)) {
                        Toast.makeText(PasswordActivity.this, "Confirm password does not match with the new password", Toast.LENGTH_SHORT).show();
                    } else {
                        // send the current and new password to the server

                        UserLogin userLogin = new UserLogin(getApplication());
                        // The unique code selects the local user row; if getUser yields no user,
                        // the getToken call throws and the catch below shows the error toast.
                        code = userLogin.getUniqueCode(PasswordActivity.this);
                        JSONObject jsonBody = new JSONObject();
                        jsonBody.put("current_password", old_pass);
                        jsonBody.put("new_password", new_pass);
                        jsonBody.put("token", userLogin.getUser(code).getToken());

                        startPasswordRequest(jsonBody);
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                    Toast.makeText(PasswordActivity.this, String.format(getString(R.string.exception_err_msg), "in changing password"), Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    private void startPasswordRequest(JSONObject jsonBody) {
        try {
            // When offline, only a toast appears: no dialog is shown and no request is sent.
            if (!utils.isNetworkAvailable(this)) {
                Toast.makeText(this, "Please connect to the internet", Toast.LENGTH_LONG).show();
            } else {
                sendPOSTRequest(jsonBody);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            Toast.makeText(this, String.format(getString(R.string.exception_err_msg), "in sending request"), Toast.LENGTH_SHORT).show();
        }
    }

    public void startIntent() {
        Intent intent = new Intent(this, StartActivity.class);
        startActivity(intent);
        finish();
    }

    public void sendPOSTRequest(JSONObject jsonBody) {
        // The URL is built from getHost and ends in a trailing slash.
        String url = String.format("%s/auth/password/", utils.getHost(this));
        AlertDialog.Builder builder = utils.showProgressDialog(this, "Changing Password");
        final AlertDialog dialog = builder.create();
        dialog.show();

        // The queue is created on the first send and reused, so onDestroy has one queue to cancel.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);

        // Request a JSON response from the provided URL.
        final JsonObjectRequest passwordRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Any reply Volley parses as a JSON object counts as success, and its
                        // contents are not read.
                        dialog.cancel();
                        update_and_start(jsonBody);
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.cancel();
                // For a body such as {"current_password": ["..."]}, the first message under each
                // known key goes to its field; both keys can be set at once, and a body with
                // neither key shows nothing.
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    String jsonError = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                    try {
                        JSONObject errorObject = new JSONObject(jsonError);
                        if (errorObject.has("new_password")) {
                            JSONArray errorArray = errorObject.getJSONArray("new_password");
                            new_pass_layout.setError(errorArray.getString(0));
                        }
                        if (errorObject.has("current_password")) {
                            JSONArray errorArray = errorObject.getJSONArray("current_password");
                            old_pass_layout.setError(errorArray.getString(0));
                        }
                    } catch (JSONException e) {
                        // Error bodies that are not JSON, such as an HTML page, end up here.
                        Crashlytics.logException(e);
                        e.printStackTrace();
                        Toast.makeText(PasswordActivity.this, "Unable to connect. Please try again", Toast.LENGTH_LONG).show();
                    }
                } else if (error instanceof ParseError) {
                    // a success reply with no JSON body (e.g. an empty one) is treated as success
                    update_and_start(jsonBody);
                } else {
                    // no reply at all (timeout, no connection): the password was not changed
                    Toast.makeText(PasswordActivity.this, "Unable to connect. Please try again", Toast.LENGTH_LONG).show();
                }

            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // The header map is rebuilt each time Volley asks for it, so it reads the token
                // stored at send time, formatted as "Token " followed by that token.
                Map<String, String> headers = new HashMap<>();
                UserLogin userLogin = new UserLogin(getApplication());
                headers.put("Authorization", String.format("Token %s", userLogin.getToken(userLogin.getUniqueCode(PasswordActivity.this))));
                return headers;
            }
        };

        // Add the request to the RequestQueue.
        passwordRequest.setRetryPolicy(
                new DefaultRetryPolicy(
                        10000,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                ));
        // The request times out after 10000 ms and uses Volley's default retries and backoff; the
        // tag lets onDestroy cancel it.
        passwordRequest.setTag(TAG);
        requestQueue.add(passwordRequest);
    }

    private void update_and_start(JSONObject jsonBody) {
        // The local update runs first, and its failures are only logged, so the success toast and
        // navigation still follow.
        update_db(jsonBody);

        Toast.makeText(PasswordActivity.this, "Password Changed Successfully", Toast.LENGTH_SHORT).show();
        startIntent();
    }

    void update_db(JSONObject jsonBody) {
        try {
            Application application = getApplication();
            DaoSession daoSession = ((App) application).getDaoSession();
            UserDao userDao = daoSession.getUserDao();
            UserLogin userLogin = new UserLogin(application);
            User user = userLogin.getUser(userLogin.getUniqueCode(this));
            // The new password is read back from the request body and stored as the Utils.getHash
            // result.
            user.setPassword(new Utils().getHash(jsonBody.getString("new_password")));
            userDao.update(user);
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }
}
