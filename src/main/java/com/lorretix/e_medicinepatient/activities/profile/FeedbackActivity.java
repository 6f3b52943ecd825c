/*
 * Collects a short feedback text and POSTs it to the server's feedback endpoint, then returns to
 * StartActivity once the server reports success. The submit listener set up in onCreate checks the
 * text, wraps it as {"description": text} and hands it to startRequest. startRequest sends only
 * when a network is available, through sendPOSTRequest. sendPOSTRequest shows a progress dialog
 * and queues a tagged Volley request that carries an auth token header. The queue and the tag are
 * shared with onDestroy, which cancels anything still pending when the screen goes away.
 */
package com.lorretix.e_medicinepatient.activities.profile;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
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
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.lorretix.e_medicinepatient.R;
import com.lorretix.e_medicinepatient.utils.UserLogin;
import com.lorretix.e_medicinepatient.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FeedbackActivity extends AppCompatActivity {

    RequestQueue requestQueue;
    Button submitBtn;
    TextInputEditText descriptionET;
    TextInputLayout feedbackLayout;
    /**
     * Tag attached to the feedback request so that onDestroy can cancel it by this same value.
     */
    public final String TAG = this.getClass().getSimpleName();
    /**
     * Supplies the network check, the API base URL and the progress dialog builder used by
     * startRequest and sendPOSTRequest.
     */
    Utils utils = new Utils();

    @Override
    public void onBackPressed() { // go back to the previous activity
        // Back does not pop the stack. It starts a fresh StartActivity and finishes this one, the
        // same as the toolbar arrow.
        startPrevActivity();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) { // go back if back arrow in the toolbar pressed
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            startPrevActivity();
        }

        // True is returned for every item, so any menu selection counts as handled, but only the
        // home arrow navigates.
        return true;
    }

    /*
        start the previous activity
     */
    private void startPrevActivity(){
        startActivity(new Intent(this, StartActivity.class));
        // Finishing removes this screen, so going back from StartActivity does not return to it.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        try{
            // Navigational Up Button
            Toolbar feedbackToolbar = findViewById(R.id.toolbar);
            setSupportActionBar(feedbackToolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }

            setTitle("Feedback");

            submitBtn = findViewById(R.id.submit);
            descriptionET = findViewById(R.id.description);
            feedbackLayout = findViewById(R.id.feedback_input_layout);

            submitBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Editable feedbackText = descriptionET.getText();
                    String feedback;
                    // getText can return null; null and an empty string get the same error and
                    // nothing is sent.
                    if(feedbackText!=null)
                        feedback = feedbackText.toString();
                    else{
                        feedbackLayout.setError("Please enter some feedback");
                        return;
                    }
                    if(feedback.isEmpty()){
                        feedbackLayout.setError("Please enter some feedback");
                        return;
                    }
                    // The length is counted in Java chars, so 200 chars passes and 201 is
                    // rejected.
                    if(feedback.length()>200){
                        feedbackLayout.setError("Please enter feedback description in less than 200 characters");
                        return;
                    }
                    JSONObject data = new JSONObject();
                    try{
                        data.put("description", feedback);
                        // put can throw a JSONException; that case and any failure in startRequest
                        // end in the toast below, with the text left in the field.
                        startRequest(data);
                    }
                    catch (Exception e){
                        Crashlytics.logException(e);
                        Toast.makeText(FeedbackActivity.this,"Unable to send feedback",Toast.LENGTH_LONG).show();
                    }
                }
            });
        }catch(Exception e){
            // If setup fails part way, the screen stays open with whichever views were bound
            // before the exception.
            Crashlytics.logException(e);
            e.printStackTrace();
            Toast.makeText(this, String.format(getString(R.string.exception_err_msg),
                    "in feedback"), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(requestQueue!=null){
            requestQueue.cancelAll(TAG);
        }

    }


    /**
     * With no network nothing is queued and no dialog is shown, so the user can press submit again
     * after connecting.
     */
    public void startRequest(JSONObject data){
        try{
            if(!utils.isNetworkAvailable(this)){ // check if network not available
                Toast.makeText(this, "Please connect to the internet", Toast.LENGTH_LONG).show();
            }
            else{
                sendPOSTRequest(data); // send the request to server
            }
        }
        catch (Exception e){
            Crashlytics.logException(e);
            e.printStackTrace();
            Toast.makeText(this, String.format(getString(R.string.exception_err_msg),
                    "in sending feedback"), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Removes the error set by the submit checks; the View argument is not read.
     */
    public void clearError(View view){
        feedbackLayout.setError(null);
    }

    public void sendPOSTRequest(JSONObject data){

        // initialized server ip address and api
        String url = String.format("%s/feedback/",utils.getApiUrl(this));

        // Kept final so both Volley listeners can close the same dialog when the reply or the
        // error arrives.
        final AlertDialog progressDialog = utils.showProgressDialog(this, "Submitting your feedback").create();
        progressDialog.show(); // show a progress dialog box when waiting for the response
        // The queue is created by the first submit and kept in the field, so later submits reuse
        // it and onDestroy reaches it.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, data, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.cancel();
                try{
                    // getString throws if "message" or "status" is missing; the catch then logs it
                    // and the screen stays open. Any status other than "success" also keeps the
                    // screen and the typed text.
                    Toast.makeText(FeedbackActivity.this, response.getString("message"), Toast.LENGTH_LONG).show();
                    if(response.getString("status").equals("success")){
                        Intent intent = new Intent(FeedbackActivity.this, StartActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
                catch (Exception e){
                    // catch the error while parsing the response
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.cancel();
                // The text stays in the field, so a retry needs only another press of submit.
                Toast.makeText(FeedbackActivity.this, "Unable to connect. Please try again", Toast.LENGTH_LONG).show();
            }
        }){
            @Override
            public Map<String, String> getHeaders() {
                // Built when Volley asks for headers, not when the request is created, so the
                // token is read at send time.
                Map<String, String> headers = new HashMap<>();
                UserLogin userLogin = new UserLogin(FeedbackActivity.this.getApplication());
                // The header has the form "Token <token>", with the token looked up by the
                // device's unique code.
                headers.put("Authorization", String.format("Token %s",userLogin.getToken(userLogin.getUniqueCode(FeedbackActivity.this))));
                return headers;
            }
        };
        // retry atmost once
        request.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The retry policy above gives a 10 s timeout and one retry; with multiplier 1.0 the retry
        // also waits 10 s. The tag must equal TAG for the cancel in onDestroy to match.
        request.setTag(TAG);
        // Adding to the queue sends the request in the background; the listeners above run later
        // on the main thread.
        requestQueue.add(request);
    }
}
