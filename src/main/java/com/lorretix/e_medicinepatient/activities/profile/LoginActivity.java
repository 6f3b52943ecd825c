/*
 * Runs the login screen. On create it checks external-storage permission and asks for it if
 * needed; only once permission is held does start() wire up the views and listeners. A login goes
 * to the server's /authenticate/user endpoint when no user is stored on the device, and to
 * UserLogin's local check when one is. A successful server login saves the returned profile
 * through greenDAO, records the current user and opens StartActivity. The register and continue
 * links send the user to a registration step chosen from flags kept in the "Registration" shared
 * preferences.
 */
package com.lorretix.e_medicinepatient.activities.profile;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.lorretix.e_medicinepatient.R;
import com.lorretix.e_medicinepatient.activities.registration.ConsentActivity;
import com.lorretix.e_medicinepatient.activities.registration.MobileVerification;
import com.lorretix.e_medicinepatient.activities.registration.RegisterActivity;
import com.lorretix.e_medicinepatient.models.DaoSession;
import com.lorretix.e_medicinepatient.models.User;
import com.lorretix.e_medicinepatient.models.UserDao;
import com.lorretix.e_medicinepatient.utils.App;
import com.lorretix.e_medicinepatient.utils.UserLogin;
import com.lorretix.e_medicinepatient.utils.Utils;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    public static final int RUNTIME_PERMISSION_CODE = 1;

    EditText uniqueCodeET, passwordET;
    Button loginBtn;
    TextView registerTv, redirectTv, forgotTv;
    /**
     * Created lazily by the first submitData call and reused after that; it stays null if no login
     * request is ever sent, which is why onDestroy checks it.
     */
    RequestQueue requestQueue;
    /**
     * Used as the Volley request tag, so onDestroy can cancel every login request this screen
     * queued.
     */
    public final String TAG = this.getClass().getSimpleName();

    @Override
    public void onBackPressed() {
        // Back press opens the Utils exit dialog instead of the default finish.
        Utils utils = new Utils();
        utils.exitDialog(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        try {
            // Views get their listeners only in start(), reached here when permission is already
            // held, or later from onRequestPermissionsResult once it is granted.
            AndroidRuntimePermission();
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            Log.e("Login Error", "Error in login", e);
            Toast.makeText(this, String.format(getString(R.string.exception_err_msg), "in login"), Toast.LENGTH_SHORT).show();
        }

    }

    public void AndroidRuntimePermission() {
        if (!hasAppPermissions()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The result of this request arrives asynchronously in onRequestPermissionsResult,
                // which either calls start() or asks again.
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, RUNTIME_PERMISSION_CODE);
            }
        } else {
            start();
        }
    }

    private void start() {
        uniqueCodeET = findViewById(R.id.unique_code);
        passwordET = findViewById(R.id.password);
        registerTv = findViewById(R.id.register);
        redirectTv = findViewById(R.id.continue_register);
        forgotTv = findViewById(R.id.forgot_password);

        // The "Registration" preferences hold registration progress under the keys "passcode",
        // "mobile" and "number", all read by redirectActivity.
        final SharedPreferences preferences = getSharedPreferences("Registration", Context.MODE_PRIVATE);

        // The continue link is shown only once a "passcode" entry exists, that is, after
        // registration has begun on this device.
        if (preferences.contains("passcode"))
            redirectTv.setVisibility(View.VISIBLE);

        redirectTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                redirectActivity(preferences);
            }
        });

        UserLogin userLogin = new UserLogin(getApplication());
        // A device that already stores a user cannot register again, so the link is hidden and
        // gets no listener.
        if (userLogin.hasUser()) {
            registerTv.setVisibility(View.GONE);
        } else {
            registerTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    redirectActivity(preferences);
                }
            });
        }
        loginBtn = findViewById(R.id.login);

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String uniqueCode = uniqueCodeET.getText().toString(),
                            password = passwordET.getText().toString();

                    // Fields are checked in order, and only the first empty one gets an error; no
                    // request or check runs until both are filled in.
                    if (uniqueCode.length() == 0)
                        uniqueCodeET.setError("Please enter your unique code");
                    else if (password.length() == 0)
                        passwordET.setError("Please enter your password");
                    else {
                        UserLogin userLogin = new UserLogin(getApplication());
                        // The first login on a device must go to the server. After a user is
                        // stored, verify_user checks the code and password locally with no network
                        // call.
                        if (!userLogin.hasUser()) {
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("username", uniqueCode);
                                jsonObject.put("password", password);

                                submitData(jsonObject);
                            } catch (Exception e) {
                                Crashlytics.logException(e);
                                e.printStackTrace();
                            }
                        } else {
                            if (userLogin.verify_user(uniqueCode, password)) {
                                // Records this code as the current user before StartActivity
                                // opens.
                                userLogin.save_user_info(LoginActivity.this, uniqueCode);
                                startIntent();
                            } else
                                Toast.makeText(LoginActivity.this, "Please enter correct unique code/password", Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                    Toast.makeText(LoginActivity.this, String.format(getString(R.string.exception_err_msg), "in validating login"), Toast.LENGTH_SHORT).show();
                }
            }
        });

        forgotTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent forgotPasswordIntent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
                startActivity(forgotPasswordIntent);
                // Finishing here means back from the forgot-password screen does not return to
                // this instance.
                finish();
            }
        });


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes other than RUNTIME_PERMISSION_CODE are ignored.
        switch (requestCode) {
            case RUNTIME_PERMISSION_CODE:
                if (gotAllPermissions(grantResults))
                    start();
                else
                    AndroidRuntimePermission();
                break;
        }
    }

    private boolean hasAppPermissions() {
        return (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    private boolean gotAllPermissions(int[] grantResults) {
        // grantResults follows the order of the request array in AndroidRuntimePermission, so
        // index 1 is the WRITE_EXTERNAL_STORAGE result.
        return grantResults.length > 0 && grantResults[1] == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null)
            requestQueue.cancelAll(TAG);
    }

    private void submitData(final JSONObject jsonObject) {
        final Utils utils = new Utils();
        // The endpoint path is appended to the base from Utils.getApiUrl; a base B gives
        // "B/authenticate/user".
        String url = String.format("%s/authenticate/user", utils.getApiUrl(this));
        // The connectivity check runs before the progress dialog is created, so going offline
        // leaves no dialog open.
        if (!utils.isNetworkAvailable(this)) {
            Toast.makeText(this, "Please connect to internet and retry", Toast.LENGTH_LONG).show();
            return;
        }

        final AlertDialog dialog = utils.showProgressDialog(this, "Authenticating").create();
        dialog.show();

        if (requestQueue == null) requestQueue = Volley.newRequestQueue(LoginActivity.this);
        JsonObjectRequest loginRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Both the success and the error listener close the dialog first, whatever
                        // the outcome.
                        dialog.cancel();
                        try {
                            // Only a "success" status moves on; anything else shows the server's
                            // "error" text. A missing key throws JSONException, which is logged,
                            // and the screen stays as it is.
                            if (response.getString("status").equals("success")) {
                                // The user row and current-user info are written before
                                // StartActivity opens. update_db catches its own errors, so
                                // StartActivity still opens if saving fails.
                                update_db(response);
                                startIntent();
                            } else
                                Toast.makeText(LoginActivity.this, response.getString("error"), Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.cancel();
                Toast.makeText(LoginActivity.this, "Unable to connect. Please try again", Toast.LENGTH_LONG).show();
            }
        });
        // Each attempt waits up to 10000 ms, with Volley's default retry count and backoff
        // multiplier.
        loginRequest.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        loginRequest.setTag(TAG);
        requestQueue.add(loginRequest);

    }

    /**
     * Builds a User from the fields of the login response, storing the password only as the hash
     * from Utils.getHash. insertOrReplace overwrites any row with the same key. If any field is
     * missing, the exception is logged and neither the row nor the current-user info is saved.
     */
    void update_db(JSONObject object) {
        try {
            DaoSession daoSession = ((App) getApplication()).getDaoSession();
            UserDao userDao = daoSession.getUserDao();
            User user = new User();
            user.setName(object.getString("uniquecode"));
            user.setPassword(new Utils().getHash(object.getString("password")));
            user.setToken(object.getString("token"));
            user.setFirst_name(object.getString("first_name"));
            user.setLast_name(object.getString("last_name"));
            user.setInitials(object.getString("initials"));
            userDao.insertOrReplace(user);
            UserLogin userLogin = new UserLogin();
            userLogin.save_user_info(LoginActivity.this, object.getString("uniquecode"));
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Picks the next registration step. A verified passcode with an unverified mobile goes to
     * MobileVerification. A verified mobile goes to RegisterActivity with the stored phone number.
     * Anything else, including an exception, goes to ConsentActivity. For example, passcode
     * "verified" with no "mobile" key reads "" for mobile and opens MobileVerification.
     */
    private void redirectActivity(SharedPreferences preferences) {
        Intent intent;
        try {
            boolean passcodeVerified = preferences.getString("passcode", "").equals("verified");
            boolean mobileVerified = preferences.getString("mobile", "").equals("verified");

            if (passcodeVerified && !mobileVerified) {
                intent = new Intent(LoginActivity.this, MobileVerification.class);
            } else if (mobileVerified) {
                // Passed on as the "phone" extra; it is an empty string if "number" was never
                // saved.
                String phone = preferences.getString("number", "");
                intent = new Intent(this, RegisterActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("phone", phone);
                intent.putExtras(bundle);
            } else
                intent = new Intent(LoginActivity.this, ConsentActivity.class);
        } catch (Exception e) {
            Crashlytics.logException(e);
            intent = new Intent(LoginActivity.this, ConsentActivity.class);
        }
        startActivity(intent);
        finish();
    }

    public void startIntent() {
        Intent intent = new Intent(this, StartActivity.class);
        startActivity(intent);
        // Finishing removes login from the back stack, so back from StartActivity does not return
        // here. Both the local and the server login paths end here.
        finish();
    }
}
