/*
 * Loads the signed-in patient's profile from the server into an editable form, checks the edits
 * and sends them back, then copies the saved name fields into the local user store. onCreate binds
 * the views, builds the date picker and, when a network is available, sends a GET. A successful
 * GET response fills the form through setupProfile, which also enables the edit button. The edit
 * button gathers the fields into a JSON object and runs validate_data. Only when that passes does
 * it send a PUT through the same request method, whose success response refills the form and calls
 * updateDb. All requests share one Volley queue and the activity's TAG, so onDestroy can cancel
 * them, and back, home and cancel each return to ProfileActivity and finish this screen.
 */
package com.lorretix.e_medicinepatient.activities.profile;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.lorretix.e_medicinepatient.models.User;
import com.lorretix.e_medicinepatient.models.UserDao;
import com.lorretix.e_medicinepatient.utils.UserLogin;
import com.lorretix.e_medicinepatient.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class EditProfileActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Simple class name, used as the Volley tag on every request so onDestroy can cancel them as a
     * group.
     */
    public final String TAG = this.getClass().getSimpleName();
    /**
     * Rebuilt on each edit click, so it holds only the most recent submission.
     */
    JSONObject jsonObject;
    EditText firstNameET;
    EditText lastNameET;
    EditText emailET;
    EditText mobile_noET;
    EditText dobET;
    Spinner gender;
    EditText cityET;
    EditText countryET;
    AutoCompleteTextView stateACTV;
    RequestQueue requestQueue;
    /**
     * Created in setDateTimeField and shown by onClick when the date-of-birth field is tapped.
     */
    private DatePickerDialog dobDatePicker;
    /**
     * Loaded from resources in onCreate; it feeds the state suggestions and is the list that
     * isValidState checks against.
     */
    String[] states;
    Button editBtn;
    Button cancelBtn;
    Spinner initial;

    @Override
    public void onBackPressed() {
        startPrevActivity();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            startPrevActivity();
        }
        return true;
    }

    /**
     * Opens a fresh ProfileActivity and finishes this one, so the edit screen is not left on the
     * back stack.
     */
    private void startPrevActivity() {
        startActivity(new Intent(EditProfileActivity.this, ProfileActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        setTitle("Edit Profile");
        try {
            initial = findViewById(R.id.initial);
            firstNameET = findViewById(R.id.firstName);
            lastNameET = findViewById(R.id.lastName);
            gender = findViewById(R.id.gender);
            emailET = findViewById(R.id.email);
            // Email, mobile and country are disabled because they are only filled from the server,
            // yet their text is still included in the PUT body.
            emailET.setEnabled(false);
            mobile_noET = findViewById(R.id.phone);
            mobile_noET.setEnabled(false);
            dobET = findViewById(R.id.dob);
            // TYPE_NULL keeps the soft keyboard from opening, so the date can only be set through
            // the picker opened in onClick.
            dobET.setInputType(InputType.TYPE_NULL);
            countryET = findViewById(R.id.country);
            countryET.setEnabled(false);
            stateACTV = findViewById(R.id.state);
            states = getResources().getStringArray(R.array.states_list);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, states);
            stateACTV.setAdapter(adapter);
            cityET = findViewById(R.id.city);
            editBtn = findViewById(R.id.edit);
            // Stays disabled until setupProfile runs on a successful response, so no PUT can be
            // sent before the form holds server data.
            editBtn.setEnabled(false);
            cancelBtn = findViewById(R.id.cancel);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(EditProfileActivity.this, ProfileActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
            editBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    jsonObject = new JSONObject();
                    try {
                        // getSelectedItem is read without a null check; any exception here is
                        // caught below and shown as a toast instead of a crash.
                        String gender_value = gender.getSelectedItem().toString();
                        String initial_value = initial.getSelectedItem().toString();
                        jsonObject.put("initial", initial_value);
                        // Names, country, state and city are uppercased before sending, while
                        // email, mobile and dob go as typed.
                        jsonObject.put("first_name", firstNameET.getText().toString().toUpperCase());
                        jsonObject.put("last_name", lastNameET.getText().toString().toUpperCase());
                        jsonObject.put("gender", gender_value);
                        jsonObject.put("email", emailET.getText().toString());
                        jsonObject.put("mobile_number", mobile_noET.getText().toString());
                        jsonObject.put("dob", dobET.getText().toString());
                        jsonObject.put("country", countryET.getText().toString().toUpperCase());
                        jsonObject.put("state", stateACTV.getText().toString().toUpperCase());
                        jsonObject.put("city", cityET.getText().toString().toUpperCase());
                        // Every submission is marked as coming from a patient user, whatever the
                        // form holds.
                        jsonObject.put("user", "patient");
                        Boolean valid = validate_data(v, jsonObject);
                        if (valid) {
                            sendGETorPUTRequest(Request.Method.PUT, jsonObject);
                        }

                    } catch (Exception e) {
                        Crashlytics.logException(e);
                        e.printStackTrace();
                        Toast.makeText(EditProfileActivity.this, String.format(getString(R.string.exception_err_msg), "in sending data"), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // The picker and its click listener must exist before any tap on the date field, and
            // the GET runs last, after every view is bound for setupProfile.
            setDateTimeField();
            startAsyncRunner();
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            Toast.makeText(EditProfileActivity.this, String.format(getString(R.string.exception_err_msg), "in edit profile"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * With no network it shows a blocking dialog and sends nothing, so the form stays empty and
     * the edit button stays disabled.
     */
    public void startAsyncRunner() {
        try {
            Utils networkUtils = new Utils();
            if (networkUtils.isNetworkAvailable(this)) {
                sendGETorPUTRequest(Request.Method.GET, null);
            } else {
                showErrorDialog("Please connect to the internet");
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            Toast.makeText(EditProfileActivity.this, String.format(getString(R.string.exception_err_msg), "in sending data"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The request_code doubles as the Volley HTTP method: GET loads the profile, and PUT
     * submits the edited profile. Any other method also takes the edit URL.
     */
    public void sendGETorPUTRequest(int request_code, JSONObject data) {
        // Both branches pick the URL and progress text from the method alone, so data is ignored
        // for the URL and only used as the request body.
        final Utils utils = new Utils();
        String url;
        String progressMessage;
        if (request_code == Request.Method.GET) {
            url = String.format("%s/profile", utils.getApiUrl(this));
            progressMessage = "Fetching data Please Wait...";
        } else {

            url = String.format("%s/profile/edit/", utils.getApiUrl(this));
            progressMessage = "Updating data Please Wait...";

        }
        // The progress dialog is cancelled in both the response and error listeners, so it closes
        // whichever way the request ends.
        AlertDialog.Builder progress = utils.showProgressDialog(this, progressMessage);
        AlertDialog progressDialog = progress.create();
        progressDialog.show();
        // The queue is created by the first request and reused, so onDestroy cancels by TAG on
        // the one queue.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        final int finalRequest_code = request_code;
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(request_code, url, data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressDialog.cancel();
                        try {
                            // A missing status key throws here and falls into the catch below,
                            // which shows the same toast as a network error.
                            String status = response.getString("status");
                            switch (status) {
                                case "success":
                                    // A PUT success also refills the form from the returned data,
                                    // so the screen shows what the server stored, including its
                                    // uppercased names.
                                    setupProfile(response.getJSONObject("data"));
                                    if (finalRequest_code == Request.Method.PUT) {
                                        JSONObject profile = response.getJSONObject("data").getJSONObject("profile");
                                        updateDb(profile);
                                        Toast.makeText(EditProfileActivity.this, "Profile updated successfully", Toast.LENGTH_SHORT).show();
                                    }
                                    break;
                                case "failed":
                                    // Only one server field error is shown: email takes
                                    // precedence, and the mobile error appears only when no email
                                    // error is sent.
                                    if (response.has("email")) {
                                        emailET.setError(response.getString("email"));
                                    } else if (response.has("mobile_number")) {
                                        mobile_noET.setError(response.getString("mobile_number"));
                                    }
                                    break;
                                case "ConnectionError":
                                    showErrorDialog("Unable to fetch. Please Try again after some time");
                                    break;
                                default:
                                    // Any other status is expected to carry a detail array; if it
                                    // is absent, the JSONException is caught and a toast appears
                                    // instead of the dialog.
                                    showErrorDialog(response.getJSONArray("detail").getString(0));
                                    break;
                            }
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                            Toast.makeText(EditProfileActivity.this, "Unable to connect. Please try again", Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.cancel();
                Toast.makeText(EditProfileActivity.this, "Unable to connect. Please try again", Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                UserLogin userLogin = new UserLogin(getApplication());
                // The token is looked up by the device's unique code each time headers are built
                // and is sent as "Token <value>".
                params.put("Authorization", String.format("Token %s", userLogin.getToken(userLogin.getUniqueCode(EditProfileActivity.this))));
                return params;
            }
        };
        // A 10000 ms timeout replaces Volley's default, while the retry count and backoff keep
        // Volley's defaults.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The tag lets onDestroy cancel pending requests when the screen goes away; a stopped
        // screen's request still completes and closes its progress dialog.
        jsonObjectRequest.setTag(TAG);
        requestQueue.add(jsonObjectRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            // Cancelling by TAG drops queued or in-flight requests so their listeners do not run
            // against this finished activity.
            requestQueue.cancelAll(TAG);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the date field registers this activity as its click listener, so other views never
        // reach here.
        if (v == dobET) {
            dobET.requestFocus();
            dobDatePicker.show();
        }
    }

    /**
     * valid starts false, and the gender check is the only step that sets it true; every later
     * failed check sets it back to false and none restores it. For example, gender "Male" with
     * initial "Mrs" passes the first check, then fails the second and returns false. Each failed
     * field check also shows an error and takes focus, so focus ends on the last failing field in
     * this order.
     */
    private boolean validate_data(View v, JSONObject data) {
        boolean valid = false;
        try {
            String genderValue = data.getString("gender");
            if (genderValue.contains("Select")) {
                Snackbar.make(v, "Please select Gender", Snackbar.LENGTH_LONG).show();
            } else {
                valid = true;
            }
            // Male allows neither Mrs nor Ms, while Female only rules out Mr, so Female with Ms or
            // Mrs passes.
            if (data.getString("gender").equals("Male") && (data.getString("initial").equals("Mrs") || data.getString("initial").equals("Ms"))) {
                Snackbar.make(v, "Please select initials according to the gender", Snackbar.LENGTH_LONG).show();
                valid = false;
            }
            if ((data.getString("gender").equals("Female") && data.getString("initial").equals("Mr"))) {
                Snackbar.make(v, "Please select initials according to the gender", Snackbar.LENGTH_LONG).show();
                valid = false;
            }
            if (data.getString("initial").contains("Select")) {
                Snackbar.make(v, "Please select a initial", Snackbar.LENGTH_LONG).show();
                valid = false;
            }
            if (data.getString("first_name").isEmpty()) {
                firstNameET.setError("Please enter first name");
                firstNameET.requestFocus();
                valid = false;
            }
            if (data.getString("last_name").isEmpty()) {
                lastNameET.setError("Please enter last name");
                lastNameET.requestFocus();
                valid = false;
            }
            if (data.getString("dob").isEmpty()) {
                dobET.setError("Please enter Date of birth");
                dobET.requestFocus();
                valid = false;
            }
            // An empty email is skipped, and isNotValidEmail runs only on a non-empty value.
            if (!data.getString("email").isEmpty() && isNotValidEmail(data.getString("email"))) {
                emailET.setError("Please enter a valid email");
                emailET.requestFocus();
                valid = false;
            }
            if (data.getString("country").isEmpty()) {
                countryET.setError("Please enter your country");
                countryET.requestFocus();
                valid = false;
            }
            if (!isValidState(data.getString("state"))) {
                stateACTV.setError("Please enter your state");
                stateACTV.requestFocus();
                valid = false;
            }
            if (data.getString("city").isEmpty()) {
                cityET.setError("Please enter your city");
                cityET.requestFocus();
                valid = false;
            } else {
                // Returning here gives the same value as the return below; the city check is the
                // last one, so nothing is skipped.
                return valid;
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            Toast.makeText(EditProfileActivity.this, String.format(getString(R.string.exception_err_msg), "in validating data"), Toast.LENGTH_SHORT).show();

        }
        return valid;
    }

    /**
     * Lowercases the input, then StringUtils.capitalize uppercases only its first character, so
     * "KERALA" becomes "Kerala" before the exact, case-sensitive match against the resource list.
     */
    private boolean isValidState(String state) {
        List<String> items = Arrays.asList(states);
        return items.contains(StringUtils.capitalize(state.toLowerCase()));
    }

    /**
     * True for null, empty, or text that the platform email pattern does not fully match.
     */
    public static boolean isNotValidEmail(CharSequence target) {
        return TextUtils.isEmpty(target) || !Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    private void showErrorDialog(String errorMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(EditProfileActivity.this);
        builder.setMessage(errorMsg);
        // The dialog cannot be dismissed by back or an outside tap, so only OK closes it.
        builder.setCancelable(false);
        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The picker opens on today's date, and setMaxDate blocks future dates, so a birth date can
     * never be later than the current moment.
     */
    private void setDateTimeField() {
        dobET.setOnClickListener(this);
        Calendar newCalendar = Calendar.getInstance();
        final Utils utils = new Utils();
        dobDatePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                // The picker gives a zero-based month, the same convention Calendar.set expects,
                // so no adjustment is needed.
                newDate.set(year, monthOfYear, dayOfMonth);
                // Writes yyyy-MM-dd, the same format setupProfile shows and the PUT sends as dob.
                dobET.setText(String.format("%s", utils.convertDatetoString(newDate.getTimeInMillis(), "yyyy-MM-dd")));
            }
        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
        dobDatePicker.getDatePicker().setMaxDate(System.currentTimeMillis());
    }

    /**
     * Reads the stored user for this device's unique code and copies the returned initial and
     * names into it. If a later key is missing, the fields already set are kept, the exception is
     * logged, and update still runs with partial changes.
     */
    private void updateDb(JSONObject profile) {
        UserLogin userLogin = new UserLogin(this.getApplication());
        UserDao userDao = userLogin.getUserDao();
        User user = userLogin.getUser(userLogin.getUniqueCode(EditProfileActivity.this));
        try {
            user.setInitials(profile.getString("initial"));
            user.setFirst_name(profile.getJSONObject("user").getString("first_name"));
            user.setLast_name(profile.getJSONObject("user").getString("last_name"));

        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        userDao.update(user);
    }

    private void setupProfile(JSONObject response) {
        try {
            Utils utils = new Utils();
            // Enabled before any parsing, so the button stays usable even if a later field is
            // missing and the catch below runs.
            editBtn.setEnabled(true);
            JSONObject profile = response.getJSONObject("profile");
            JSONObject user = profile.getJSONObject("user");
            JSONObject contact = profile.getJSONObject("contact");
            firstNameET.setText(user.getString("first_name"));
            lastNameET.setText(user.getString("last_name"));
            emailET.setText(user.getString("email"));
            mobile_noET.setText(contact.getString("mobile_number"));
            cityET.setText(profile.getString("city"));
            stateACTV.setText(profile.getString("state"));
            countryET.setText(profile.getString("country"));
            countryET.setEnabled(false);
            // The server sends dob as yyyy-MM-dd, and the field shows it the same way, as the
            // picker writes it, so an update sends it in the server's format.
            String dob = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(profile.getString("dob")));
            dobET.setText(dob);
            // getPosition matches the server string by equality against the spinner's entries, so
            // the server value must match an entry's text exactly to be selected.
            ArrayAdapter genderAdapter = (ArrayAdapter) gender.getAdapter(); //cast to an ArrayAdapter
            int genderPosition = genderAdapter.getPosition(profile.getString("gender"));
            gender.setSelection(genderPosition);
            ArrayAdapter initialAdapter = (ArrayAdapter) initial.getAdapter(); //cast to an ArrayAdapter
            int initialPosition = initialAdapter.getPosition(profile.getString("initial"));
            initial.setSelection(initialPosition);
            // A missing verification flag throws and ends the method, so the icons after it are
            // not set, though the fields above keep their values.
            if (profile.getBoolean("is_email_verified")) {
                // The icon is drawn at the field's end, and the email and mobile fields are each
                // handled on their own.
                emailET.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.verified, null), null);
            } else {
                emailET.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.unverified, null), null);
            }
            if (profile.getBoolean("is_mobile_verified")) {
                mobile_noET.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.verified, null), null);
            } else {
                mobile_noET.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.unverified, null), null);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            Toast.makeText(EditProfileActivity.this, String.format(getString(R.string.exception_err_msg), "in setting profile"), Toast.LENGTH_SHORT).show();
        }
    }
}
