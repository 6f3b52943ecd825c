/*
 * Collects a patient's registration details from a form, checks them, and posts them as JSON to
 * the server's register endpoint. The register button's listener builds the request body from the
 * views and adds a doctor code read from the "Registration" shared preferences. It then runs
 * validate_data and calls sendPOSTRequest only if that returns true. The Volley response goes to
 * setupRegister, which either marks field errors reported by the server or calls
 * showSuccessDialog. That dialog leads to VerificationActivity or SubscriptionActivity, depending
 * on whether the response holds a "key".
 */
package com.lorretix.e_medicinepatient.activities.registration;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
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
import com.google.android.material.snackbar.Snackbar;
import com.lorretix.e_medicinepatient.R;
import com.lorretix.e_medicinepatient.activities.profile.SubscriptionActivity;
import com.lorretix.e_medicinepatient.models.User;
import com.lorretix.e_medicinepatient.models.UserDao;
import com.lorretix.e_medicinepatient.utils.App;
import com.lorretix.e_medicinepatient.utils.UserLogin;
import com.lorretix.e_medicinepatient.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Used as the Volley request tag, so onDestroy can cancel every request this screen queued.
     */
    public final String TAG = this.getClass().getSimpleName();

    /**
     * Holds the yyyy-MM-dd pattern used for the text the date picker writes into the dob field,
     * which is also the "dob" value sent to the server.
     */
    private SimpleDateFormat dateFormatter;

    /**
     * Built once in setDateTimeField and shown from onClick each time the dob field is tapped.
     */
    private DatePickerDialog dobDatePicker;

    Spinner gender;
    Spinner initial;
    EditText firstNameET;
    EditText lastNameET;
    EditText emailET;
    EditText mobile_noET;
    EditText dobET;
    EditText countryET;
    AutoCompleteTextView stateACTV;
    EditText cityET;

    Button register;
    Button cancel;

    /**
     * Replaced with a new object on every register tap, so no value from an earlier attempt
     * carries over.
     */
    JSONObject jsonObject;

    /**
     * Created on the first send and reused after that; it stays null until then, which onDestroy
     * checks.
     */
    RequestQueue requestQueue;

    /**
     * Loaded from the states_list resource and used both for the autocomplete suggestions and by
     * isValidState, so a state is accepted only if it matches an entry of this array.
     */
    String[] states;

    private UserDao userDao;

    /**
     * The back button and the toolbar home button both go through exitActivity, so leaving always
     * shows the Utils exit dialog instead of finishing straight away.
     */
    @Override public void onBackPressed() {
        exitActivity();
    }

    @SuppressWarnings({"SameReturnValue"})
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // For the home item, exitActivity runs and the superclass call below still runs; the
        // method returns whatever the superclass returns.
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

        setContentView(R.layout.activity_register);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        setTitle("Registration");

        // The cast requires the application class to be App, which supplies the DAO session used
        // to store the User after a successful registration.
        userDao = ((App) getApplication()).getDaoSession().getUserDao();

        Bundle extras = getIntent().getExtras();
        // Stays null when the intent has no extras, in which case setText below leaves the mobile
        // field empty.
        String phone = null;
        if (extras != null) {
            phone = extras.getString("phone");
        }

        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        // Reuses the pattern of sdf but with the device's default locale.
        dateFormatter = new SimpleDateFormat(sdf.toPattern(), Locale.getDefault());

        initial = findViewById(R.id.initial);
        firstNameET = findViewById(R.id.firstName);
        lastNameET = findViewById(R.id.lastName);
        gender = findViewById(R.id.gender);
        emailET = findViewById(R.id.email);
        mobile_noET = findViewById(R.id.phone);
        // The number comes from the previous screen and the field is disabled, so it is sent
        // exactly as received; validate_data has no rule for it.
        mobile_noET.setText(phone);
        mobile_noET.setEnabled(false);
        dobET = findViewById(R.id.dob);
        // TYPE_NULL keeps the soft keyboard from opening, so the date of birth can only be set
        // through the picker opened in onClick.
        dobET.setInputType(InputType.TYPE_NULL);
        countryET = findViewById(R.id.country);
        stateACTV = findViewById(R.id.state);

        states = getResources().getStringArray(R.array.states_list);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this ,android.R.layout.simple_list_item_1, states);
        stateACTV.setAdapter(adapter);

        cityET = findViewById(R.id.city);
        // Must run after dobET is found, because it attaches this activity as the field's click
        // listener.
        setDateTimeField();

        register = findViewById(R.id.register);
        cancel = findViewById(R.id.cancel);

        // Event Listeners

        register.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                jsonObject = new JSONObject();

                try {
                    // get value of gender and initials in string from Spinnners
                    String genderValue = gender.getSelectedItem().toString();
                    // The spinners' placeholder entries contain "Select", and validate_data
                    // rejects them.
                    String initialsValue = initial.getSelectedItem().toString();

                    // Retreive Doctor Code saved in Shared Preferences
                    SharedPreferences registerSP = getSharedPreferences("Registration", Context.MODE_PRIVATE);

                    jsonObject.put("initial",initialsValue);
                    // Names, country, state and city are upper-cased before sending; email, mobile
                    // number and dob are sent as entered.
                    jsonObject.put("first_name", firstNameET.getText().toString().toUpperCase());
                    jsonObject.put("last_name", lastNameET.getText().toString().toUpperCase());
                    jsonObject.put("gender",genderValue);
                    jsonObject.put("email",emailET.getText().toString());
                    jsonObject.put("mobile_number",mobile_noET.getText().toString());
                    jsonObject.put("dob",dobET.getText().toString());
                    jsonObject.put("country",countryET.getText().toString().toUpperCase());
                    jsonObject.put("state",stateACTV.getText().toString().toUpperCase());
                    jsonObject.put("city",cityET.getText().toString().toUpperCase());
                    jsonObject.put("user","patient");
                    // Falls back to an empty string when no doctor code was saved.
                    jsonObject.put("doctor_code",registerSP.getString("doctor_code",""));

                    // Validate data
                    boolean validateData = validate_data(view,jsonObject);

                    if (validateData) {
                        // Send POST request to server
                        sendPOSTRequest(jsonObject);
                    }

                } catch (Exception e) {
                    // Any exception while building the body, for example a spinner with no
                    // selected item, is only logged, and no request is sent.
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * Runs every check instead of stopping at the first failure, so all bad fields are marked at
     * once. Because each failing field calls requestFocus, focus ends on the last failing field in
     * check order. For example, an empty first name and an empty city both get errors, focus lands
     * on city, and the result is false.
     */
    private boolean validate_data(View view, JSONObject jsonObject) {

        boolean fields_validate = true;

        try{

            // contains("Select") matches the spinner placeholder rather than a real choice.
            if (jsonObject.getString("gender").contains("Select")) {
                Snackbar.make(view,"Please select Gender", Snackbar.LENGTH_LONG).show();
                fields_validate=false;
            }
            if (jsonObject.getString("initial").contains("Select")) {
                Snackbar.make(view,"Please select a initial", Snackbar.LENGTH_LONG).show();
                fields_validate=false;
            }

            // a mismatch between gender and initials only shows a warning
            if (jsonObject.getString("gender").equals("Male") && (jsonObject.getString("initial").equals("Mrs") ||
                    jsonObject.getString("initial").equals("Ms"))) {
                Snackbar.make(view,"Please select initials according to the gender", Snackbar.LENGTH_LONG).show();
            }
            if (jsonObject.getString("gender").equals("Female") && jsonObject.getString("initial").equals("Mr")) {
                Snackbar.make(view,"Please select initials according to the gender", Snackbar.LENGTH_LONG).show();
            }
            if (jsonObject.getString("first_name").isEmpty()) {
                firstNameET.setError("Please enter first name");
                firstNameET.requestFocus();
                fields_validate=false;
            }
            if (jsonObject.getString("last_name").isEmpty()) {
                lastNameET.setError("Please enter last name");
                lastNameET.requestFocus();
                fields_validate=false;
            }
            // Email is optional: an empty value passes, and a non-empty one must match Android's
            // email pattern.
            if (!jsonObject.getString("email").isEmpty() && isNotValidEmail(jsonObject.getString("email"))) {
                emailET.setError("Please enter a valid email");
                emailET.requestFocus();
                fields_validate=false;
            }
            if (jsonObject.getString("dob").isEmpty()) {
                dobET.setError("Please enter Date of birth");
                dobET.requestFocus();
                fields_validate=false;
            }
            if (jsonObject.getString("country").isEmpty()) {
                countryET.setError("Please enter your country");
                countryET.requestFocus();
                fields_validate=false;
            }
            // The state is checked against the resource list instead of only for emptiness.
            if (!isValidState(jsonObject.getString("state"))) {
                stateACTV.setError("Please enter your state");
                stateACTV.requestFocus();
                fields_validate=false;
            }
            if (jsonObject.getString("city").isEmpty()) {
                cityET.setError("Please enter your city");
                cityET.requestFocus();
                fields_validate=false;
            }

            return fields_validate;
        }
        catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            Toast.makeText(this, String.format(getString(R.string.exception_err_msg),"in validating data"),Toast.LENGTH_SHORT).show();
            // Returns the flag as it stood when the exception was thrown, so any checks that had
            // not run yet have no effect on the result.
            return fields_validate;
        }
    }

    /**
     * The state was upper-cased when it was put into the JSON, so it is lower-cased and only its
     * first character capitalised before the lookup. For example, typed "goa" becomes "GOA" and
     * then "Goa", and "TAMIL NADU" becomes "Tamil nadu", which matches only if the array holds
     * exactly that text.
     */
    private boolean isValidState(String state) {
        return Arrays.asList(states).contains(StringUtils.capitalize(state.toLowerCase()));
    }

    /**
     * Returns true for null or empty text, or for text that Patterns.EMAIL_ADDRESS does not fully
     * match; validate_data only calls it for non-empty emails.
     */
    public static boolean isNotValidEmail(CharSequence target) {
        return TextUtils.isEmpty(target) || !Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    @Override
    public void onClick(View view) {
        // In this class only the dob field is given this listener, in setDateTimeField.
        if(view == dobET) {
            dobET.requestFocus();
            dobDatePicker.show();
        }
    }

    @Override
    protected void onDestroy () {
        super.onDestroy();
        // Cancelling by TAG stops Volley from delivering responses to this activity after it has
        // been destroyed.
        if (requestQueue != null) {
            requestQueue.cancelAll(TAG);
        }
    }

    private void setDateTimeField() {

        try {
            dobET.setOnClickListener(this);

            Calendar newCalendar = Calendar.getInstance();

            // The picker opens on today's date.
            dobDatePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    Calendar newDate = Calendar.getInstance();
                    // The picker's month and Calendar's month are both zero-based, so it is passed
                    // straight through; picking 5 March 1990 gives month 2 and the text
                    // 1990-03-05.
                    newDate.set(year, monthOfYear, dayOfMonth);
                    dobET.setText(String.format("%s", dateFormatter.format(newDate.getTime())));
                }

            }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
            // Setting the maximum date to now blocks dates of birth in the future.
            dobDatePicker.getDatePicker().setMaxDate(System.currentTimeMillis());
        }
        catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            Toast.makeText(this, String.format(getString(R.string.exception_err_msg),"in calendar"),Toast.LENGTH_SHORT).show();
        }
    }

    // Send POST request to the server
    public void sendPOSTRequest(final JSONObject data) {

        Utils utils = new Utils();

        // The base URL comes from Utils, and "/register" is appended to it.
        String url = String.format("%s/register", utils.getApiUrl(this));

        AlertDialog.Builder alert = utils.showProgressDialog(this, "Registering Please Wait...");
        final AlertDialog dialog = alert.create();
        // The progress dialog is shown before the request is queued, and both callbacks cancel it.
        dialog.show();

        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);

        // Formulate the request and handle the response.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, data,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // Do something with the response
                        dialog.cancel();
                        setupRegister(response);
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Handle error

                        dialog.cancel();

                        // Every Volley error, including a timeout or an error status code, shows
                        // this same message and leaves the form filled in so the user can retry.
                        Toast.makeText(RegisterActivity.this, "Unable to connect. Please try again", Toast.LENGTH_LONG).show();
                    }
                });

        // Each attempt waits 10 seconds, using Volley's default retry count and backoff
        // multiplier.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        jsonObjectRequest.setTag(TAG);

        // Add the request to the RequestQueue.
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Branches on the response's "status". "success" opens the success dialog. "failed" shows the
     * server's message on the email field if the response has one, otherwise on the mobile field,
     * but never on both. Any other status shows a toast, and a missing status goes to the catch
     * and shows the same text.
     */
    private void setupRegister(JSONObject jsonObject){

        try{
            switch (jsonObject.getString("status")) {
                case "success":

                    showSuccessDialog(jsonObject);
                    break;

                case "failed":
                    if(jsonObject.has("email"))
                        emailET.setError(jsonObject.getString("email"));
                    else if(jsonObject.has("mobile_number"))
                        mobile_noET.setError(jsonObject.getString("mobile_number"));
                    break;

                default:
                    Toast.makeText(RegisterActivity.this, "Unable to register. Please Try again after some time", Toast.LENGTH_LONG).show();
                    break;

            }

        } catch (Exception e) {
            Crashlytics.logException(e);
            Toast.makeText(RegisterActivity.this, "Unable to register. Please Try again after some time", Toast.LENGTH_LONG).show();
        }


    }

    /**
     * When the response has no "key", the account is treated as ready: a User marked as verified
     * and agreed is stored, and the login info is saved here. When a "key" is present, that
     * storing is left to VerificationActivity, which receives the whole response. In both cases
     * the registration preferences are cleared and the unique code is shown.
     */
    private void showSuccessDialog(JSONObject response) {

        try {

            if(!response.has("key")) {
                Utils utils = new Utils();
                String uniquecode = response.getString("uniquecode");
                String token = response.getString("token");

                User user = new User();
                user.setName(uniquecode);
                // The stored password is the Utils hash of the unique code, not anything the user
                // typed.
                user.setPassword(utils.getHash(uniquecode));
                user.setToken(token);
                user.setFirst_name(response.getString("first_name"));
                user.setLast_name(response.getString("last_name"));
                user.setInitials(response.getString("initials"));
                user.setIs_email_verified(true);
                user.setIs_mobile_verified(true);
                user.setHas_agreed(true);

                // insertOrReplace overwrites any stored User with the same key instead of failing
                // on a duplicate.
                userDao.insertOrReplace(user);

                new UserLogin().save_user_info(this, uniquecode);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
            String uniquecode = response.getString("uniquecode");

            // Clearing these keys means a later registration does not reuse this doctor code or
            // phone data.
            SharedPreferences.Editor registerSP = getSharedPreferences("Registration", Context.MODE_PRIVATE).edit();
            registerSP.remove("passcode");
            registerSP.remove("mobile");
            registerSP.remove("number");
            registerSP.remove("doctor_code");
            registerSP.apply();

            // The unique code fills both placeholders of the registration_success string.
            String message = String.format(RegisterActivity.this.getString(R.string.registration_success), uniquecode, uniquecode);
            builder.setMessage(message);
            // Not cancellable, so the OK button is the only way forward.
            builder.setCancelable(false);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // The "data" extra carries the full response JSON, which VerificationActivity
                    // parses for "key" and "token".
                    Intent intent = new Intent(RegisterActivity.this, response.has("key") ? VerificationActivity.class : SubscriptionActivity.class);
                    intent.putExtra("register",true);
                    intent.putExtra("data", response.toString());
                    startActivity(intent);
                    // Finishing removes the form from the back stack, so back cannot return to it
                    // after a successful registration.
                    finish();

                }

            });

            AlertDialog alertDialog = builder.create();

            alertDialog.show();

        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }
}
