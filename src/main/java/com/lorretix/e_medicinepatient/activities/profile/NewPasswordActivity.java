/*
 * Sets a new password for the phone number handed in by the previous screen. onCreate reads the
 * "phone" extra and wires the submit button. A click checks the length, builds a JSON body and
 * hands it to sendPOSTRequest, which POSTs it through a lazily created Volley queue while a
 * progress dialog is shown. A reply with status "success" also rewrites the locally stored user's
 * hashed password when such a user exists, then opens LoginActivity and closes this screen; any
 * other status is shown as an error on the password field. Requests carry TAG so that onDestroy
 * can cancel any that are still pending.
 */
package com.lorretix.e_medicinepatient.activities.profile;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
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
import com.lorretix.e_medicinepatient.models.DaoSession;
import com.lorretix.e_medicinepatient.models.User;
import com.lorretix.e_medicinepatient.utils.App;
import com.lorretix.e_medicinepatient.utils.UserLogin;
import com.lorretix.e_medicinepatient.utils.Utils;

import org.json.JSONObject;

public class NewPasswordActivity extends AppCompatActivity {

    UserLogin userLogin;
    String phone_number;
    RequestQueue requestQueue;
    /**
     * Simple class name, used as the Volley request tag so that onDestroy cancels exactly the
     * requests this screen queued.
     */
    public final String TAG = getClass().getSimpleName();

    // UI references
    EditText passwordEt;

    Button submitBtn;


    @Override
    public void onBackPressed() {
        // Back does not call the default handler, so the screen is not simply finished; what
        // happens is left to Utils.exitDialog.
        new Utils().exitDialog(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            // Volley does not deliver cancelled requests to their listeners, so no dialog or toast
            // touches this activity after it is destroyed.
            requestQueue.cancelAll(TAG);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_password);

        try {
            // Set up the change password form.
            userLogin = new UserLogin(getApplication());
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
            setTitle("Forgot Password");

            passwordEt = findViewById(R.id.new_password);
            submitBtn = findViewById(R.id.add_new_password);
            // Check for mobile_number
            Bundle bundle = getIntent().getExtras();
            // Without extras phone_number stays null, and org.json then drops the mobile_number
            // key from the body instead of sending a null value.
            if (bundle != null) {
                phone_number = bundle.getString("phone");
            }

            submitBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        String new_pass = passwordEt.getText().toString();
                        // Every character counts, spaces included: an 8-character entry passes,
                        // while a 7-character one gets the string-resource error and nothing is
                        // sent.
                        if (new_pass.length() < 8) {
                            passwordEt.setError(getString(R.string.new_password_err));
                        } else {
                            JSONObject jsonBody = new JSONObject();
                            jsonBody.put("new_password", new_pass);
                            jsonBody.put("mobile_number", phone_number);
                            sendPOSTRequest(jsonBody);
                        }
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                        e.printStackTrace();
                        Toast.makeText(NewPasswordActivity.this, String.format(getString(R.string.exception_err_msg), "in changing password"), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            Toast.makeText(this, String.format(getString(R.string.exception_err_msg), "in changing password"), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves exactly like the back key, and every other item is also
        // reported as handled.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }


        return true;
    }

    public void sendPOSTRequest(JSONObject jsonBody) {
        final Utils utils = new Utils();
        // The endpoint is the configured API base plus /new/password.
        String url = String.format("%s/new/password", utils.getApiUrl(this));
        final AlertDialog.Builder builder = utils.showProgressDialog(this, "Changing Password");
        final AlertDialog dialog = builder.create();
        dialog.show();

        // One queue is created on the first submit and reused for later ones, so onDestroy has a
        // single queue to cancel.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);

        // Request a JSON response from the provided URL.
        final JsonObjectRequest passwordRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The dialog is closed first so the progress indicator goes away even
                            // if reading the reply below throws.
                            dialog.cancel();
                            // A reply without a status or message field throws JSONException,
                            // which lands in the catch and shows the connection-failure toast.
                            if (response.getString("status").equals("success")) {
                                // The local copy is touched only when a user record is stored on
                                // this device.
                                if (userLogin.hasUser()) {
                                    // Update password in local DB as well
                                    updatePassword(jsonBody.getString("new_password"));
                                }
                                Toast.makeText(NewPasswordActivity.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(NewPasswordActivity.this, LoginActivity.class);
                                startActivity(intent);
                                // finish() removes this screen from the back stack, so going back
                                // from the login screen does not return here.
                                finish();
                            } else {
                                passwordEt.setError(response.getString("message"));
                            }
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                            Log.e("forgot error", "Error in update", e);
                            Toast.makeText(NewPasswordActivity.this, "Unable to connect. Please try again", Toast.LENGTH_LONG).show();
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    // The toast is in finally so the user hears about the failure even if closing
                    // the dialog throws.
                    dialog.cancel();
                } catch (Exception e) {
                    Crashlytics.logException(e);
                } finally {
                    Toast.makeText(NewPasswordActivity.this, "Unable to connect. Please try again", Toast.LENGTH_LONG).show();
                }
            }

        });

        // Add the request to the RequestQueue.
        passwordRequest.setRetryPolicy(
                new DefaultRetryPolicy(
                        10000,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                ));
        // The request times out after 10000 ms and uses Volley's default retry count and backoff
        // multiplier; the tag links it to onDestroy's cancelAll.
        passwordRequest.setTag(TAG);

        requestQueue.add(passwordRequest);
    }

    private void updatePassword(String newPassword) {
        Utils utils = new Utils();
        DaoSession daoSession = ((App) getApplication()).getDaoSession();
        // The user is looked up by this device's unique code, and its password is set to the
        // Utils.getHash result rather than the typed text before the row is written back through
        // UserDao.
        User user = userLogin.getUser(userLogin.getUniqueCode(this));
        user.setPassword(utils.getHash(newPassword));
        daoSession.getUserDao().update(user);
    }
}
