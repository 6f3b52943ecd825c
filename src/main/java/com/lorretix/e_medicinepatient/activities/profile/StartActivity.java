/*
 * Main menu screen for a patient: it greets the stored user, shows a two-column grid of feature
 * cards and a bottom navigation bar. Each time the screen resumes it runs four checks in a row: a
 * weekly usage-sync prompt, an app-update check, a one-time FCM token upload and a subscription
 * check. A subscription found locally or confirmed by the server leads to fetching the latest
 * prescription, which replaces stored prescriptions and maskers and schedules an exact alarm for
 * each future medicine intake. The nested AlarmReceiver handles those alarms by recording a
 * pending intake row and posting a notification. Network calls share the Volley queue in
 * requestQueue and send a "Token" Authorization header built per request.
 */
package com.lorretix.e_medicinepatient.activities.profile;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.lorretix.e_medicinepatient.R;
import com.lorretix.e_medicinepatient.activities.sync.MaskerUsageActivity;
import com.lorretix.e_medicinepatient.activities.thi.THIInformationActivity;
import com.lorretix.e_medicinepatient.adapters.RecyclerViewAdapter;
import com.lorretix.e_medicinepatient.models.DaoSession;
import com.lorretix.e_medicinepatient.models.Masker;
import com.lorretix.e_medicinepatient.models.MaskerDao;
import com.lorretix.e_medicinepatient.models.MedicineIntake;
import com.lorretix.e_medicinepatient.models.MedicineIntakeDao;
import com.lorretix.e_medicinepatient.models.Medicines;
import com.lorretix.e_medicinepatient.models.MedicinesDao;
import com.lorretix.e_medicinepatient.models.Prescription;
import com.lorretix.e_medicinepatient.models.PrescriptionDao;
import com.lorretix.e_medicinepatient.models.Subscription;
import com.lorretix.e_medicinepatient.models.SubscriptionDao;
import com.lorretix.e_medicinepatient.models.User;
import com.lorretix.e_medicinepatient.models.UserDao;
import com.lorretix.e_medicinepatient.utils.App;
import com.lorretix.e_medicinepatient.utils.UserLogin;
import com.lorretix.e_medicinepatient.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.greenrobot.greendao.query.QueryBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends AppCompatActivity implements BottomNavigationView.OnNavigationItemSelectedListener {

    /**
     * Filled in onCreate only when a user record is found for the current unique code; otherwise
     * it keeps its layout text.
     */
    TextView tvWelcomeNote;
    /**
     * Set once in onCreate and used by updateSubscription, updatePrescription and the delete and
     * insert helpers; several other methods fetch their own session through Utils or App instead.
     */
    DaoSession daoSession;
    /**
     * Null until the first network call; sendGETRequest, sendPOSTRequest and sendAppUpdateRequest
     * each create it lazily, which is why onStop checks for null before cancelling.
     */
    RequestQueue requestQueue;
    UserLogin userLogin;
    /**
     * Shared helper instance; sendGETRequest, sendPOSTRequest, sendAppUpdateRequest and
     * setMedicineRemainder shadow it with a local instance.
     */
    Utils utils = new Utils();
    /**
     * Card list built in setUp; its order fixes each card's place in the grid.
     */
    List<CardItem> items;

    /**
     * The simple class name, used as the tag on subscription, prescription, FCM and rating
     * requests so that onStop can cancel them.
     */
    public final String TAG = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        // Any failure during setup is caught here, leaving the screen partly set up and showing a
        // generic toast instead of crashing.
        try {
            tvWelcomeNote = findViewById(R.id.welcome_note);
            // Must be set before onResume runs, because updateSubscription and updatePrescription
            // read this field when responses arrive.
            daoSession = utils.getDaoSession(getApplication());

            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            if(getSupportActionBar() != null){
                // The up arrow does not navigate up; onOptionsItemSelected catches
                // android.R.id.home and shows the exit dialog.
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }

            // checkLastSync and checkFCMToken read this field from onResume, which the lifecycle
            // runs after onCreate.
            userLogin = new UserLogin(this.getApplication());
            User user = userLogin.getUser(userLogin.getUniqueCode(StartActivity.this));

            // The greeting lists initials, first name, last name and then the name field in
            // parentheses, in that order.
            if(user != null)
                tvWelcomeNote.setText(String.format("Welcome %s %s %s (%s)",user.getInitials(),user.getFirst_name(), user.getLast_name(), user.getName()));

            this.setTitle("Main Menu");

            BottomNavigationView navigationView = findViewById(R.id.navigation);
            // Taps on the bottom bar go to onNavigationItemSelected in this class.
            navigationView.setOnNavigationItemSelectedListener(this);

            setUp();

        }catch(Exception e){
            e.printStackTrace();
            Toast.makeText(this,getString(R.string.exception_err_msg),Toast.LENGTH_SHORT).show();
        }

    }

    private void setUp(){

        items = new ArrayList<>();

        CardItem item1 = new CardItem(getString(R.string.masking_therapy),R.drawable.therapy);
        CardItem item2 = new CardItem(getString(R.string.attention_diversion),R.drawable.diversion);
        CardItem item5 = new CardItem(getString(R.string.counselling),R.drawable.counselling);
        CardItem item6 = new CardItem(getString(R.string.relaxation_techniques),R.drawable.relaxation);
        CardItem item7 = new CardItem(getString(R.string.medicine_usage),R.drawable.reports);
        CardItem item8 = new CardItem(getString(R.string.connect_bluetooth),R.drawable.bluetooth);
        CardItem item9 = new CardItem(getString(R.string.usage_guidelines),R.drawable.guidelines);

        // Added order is grid order with two per row: masking therapy and attention diversion,
        // then counselling and relaxation, then medicine usage and Bluetooth, then usage
        // guidelines alone on the last row.
        items.add(item1);
        items.add(item2);
        items.add(item5);
        items.add(item6);
        items.add(item7);
        items.add(item8);
        items.add(item9);


        RecyclerView recyclerView = findViewById(R.id.recyclerview_id);
        // The adapter gets this activity as its context along with the card list.
        RecyclerViewAdapter adapter = new RecyclerViewAdapter(this,items);
        RecyclerView.LayoutManager manager = new GridLayoutManager(this,2);

        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Called on every resume, but it only asks Firebase for a token while the user's FCM-sent flag
     * is false; sendPOSTRequest sets that flag once the server accepts the token.
     */
    private void checkFCMToken(){
        try {

            if (!userLogin.isFCMSent(StartActivity.this)) {

                // The token is fetched asynchronously, so the upload happens in the callback after
                // this method has returned.
                FirebaseInstanceId.getInstance().getInstanceId()
                        .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                            @Override
                            public void onComplete(@NonNull Task<InstanceIdResult> task) {

                                // A failed token fetch only shows a toast; the flag stays false,
                                // so the next resume tries again.
                                if (!task.isSuccessful()) {
                                    Toast.makeText(StartActivity.this,getString(R.string.firebase_error), Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                // Get new Instance ID token
                                String token = Objects.requireNonNull(task.getResult()).getToken();

                                try {

                                    // Request body is a single field, {"fcm_token": token}.
                                    JSONObject obj = new JSONObject().put("fcm_token", token);

                                    // When offline the upload is skipped without notice and
                                    // retried on a later resume; the argument 0 selects the FCM
                                    // endpoint in sendPOSTRequest.
                                    if (utils.isNetworkAvailable(StartActivity.this))
                                        sendPOSTRequest(obj, 0);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        });
            }

        }catch(Exception e){
            e.printStackTrace();
            // The string resource serves as a format, with a short phrase naming the failing step
            // as its argument.
            Toast.makeText(this,String.format(getString(R.string.exception_err_msg),"in token sending"),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Cancels requests tagged TAG on the queue held in requestQueue. The app-update request is
     * untagged, so it is not cancelled here.
     */
    @Override
    protected void onStop(){

        super.onStop();
        if(requestQueue != null)
            requestQueue.cancelAll(TAG);
    }

    /**
     * Decides how the subscription and prescription flow starts on each resume, using the local
     * Subscription table first.
     */
    private void checkSubscription(){
        try{

            DaoSession mDaoSession = utils.getDaoSession(getApplication());

            SubscriptionDao subscriptionDao = mDaoSession.getSubscriptionDao();
            QueryBuilder<Subscription> queryBuilder = subscriptionDao.queryBuilder();

            Utils util = new Utils();
            // Expiry values are compared as strings, which follows date order only when the stored
            // expiry starts with the same yyyy-MM-dd layout as this value.
            String todayDate = util.convertDatetoString(System.currentTimeMillis(),"yyyy-MM-dd");

            // Counts subscription rows whose expiry date is today or later.
            Long exp_count = queryBuilder.orderDesc(SubscriptionDao.Properties.Id)
                                         .where(SubscriptionDao.Properties.Expiry_date.ge(todayDate))
                                         .count();

            // Three outcomes: at least one unexpired row goes to the prescription check; no such
            // row while offline shows a retry dialog; no such row while online asks the server to
            // check the subscription.
            if(exp_count > 0)
                startPrescriptionRequest();
            else if(!utils.isNetworkAvailable(getApplicationContext()))
                showErrorDialog();
            else sendGETRequest(0);

        }catch(Exception e){
            // The exception is reported to Crashlytics, printed, and then a toast is shown.
            Crashlytics.logException(e);
            e.printStackTrace();
            Toast.makeText(this,String.format(getString(R.string.exception_err_msg),"in checking prescription"),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * requestFor 0 checks the subscription, and any other value fetches the latest prescription;
     * each response goes to the matching update method.
     */
    public void sendGETRequest(int requestFor){

        Utils utils = new Utils();

        String url;
        AlertDialog.Builder loading;

        if(requestFor == 0){
            url = String.format("%s/check/subscription",utils.getApiUrl(this));
            // A blocking progress dialog stays up until the response or the error arrives.
            loading = utils.showProgressDialog(StartActivity.this,"Checking subscription");
        }
        else{
            url = String.format("%s/prescription/latest",utils.getApiUrl(this));
            loading = utils.showProgressDialog(StartActivity.this,"Fetching Latest Prescription");
        }

        final AlertDialog alertDialog = loading.create();

        alertDialog.show();

        // Created with the activity as context when this is the first network call of the screen.
        if(requestQueue == null) requestQueue = Volley.newRequestQueue(this);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The progress dialog is closed before the response is handled, so a
                        // dialog opened by the handler is not hidden behind it.
                        alertDialog.cancel();
                        if(requestFor == 0)
                            updateSubscription(response);
                        else updatePrescription(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // A failed request only shows a toast; the flow stops until the next resume calls
                // checkSubscription again.
                alertDialog.cancel();
                Toast.makeText(StartActivity.this,"Unable to connect. Please try again",Toast.LENGTH_LONG).show();

            }
        }){

            @Override
            public Map<String, String> getHeaders() {

                // Headers are built each time the request is sent, so the token is read fresh from
                // UserLogin for every call.
                HashMap<String,String> headers = new HashMap<>();

                UserLogin userLogin = new UserLogin(getApplication());

                String token = userLogin.getToken(userLogin.getUniqueCode(StartActivity.this));
                // Header value is the literal word "Token", a space, and the stored token.
                headers.put("Authorization",String.format("Token %s",token));

                return headers;
            }
        };

        // Timeout of 10 seconds per attempt, with Volley's default retry count and backoff
        // multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Tagging lets onStop cancel this request when the screen stops.
        request.setTag(TAG);

        requestQueue.add(request);
    }

    /**
     * Stores a confirmed subscription and moves on to the prescription, or sends the user to the
     * subscription screen.
     */
    private void updateSubscription(JSONObject response){

        try{

            // A missing "status", "subscription" or "expiry_time" key throws and is only logged,
            // so nothing further happens until the next resume.
            if(response.getString("status").equals("success")){

                SubscriptionDao subscriptionDao = daoSession.getSubscriptionDao();
                Subscription subscription = new Subscription();

                subscription.setExpiry_date(response.getJSONObject("subscription").getString("expiry_time"));
                // Each confirmation inserts a new row rather than updating one; checkSubscription
                // counts any row with an unexpired date.
                subscriptionDao.insert(subscription);
                // Fetches the prescription directly, without the has_entries check that
                // startPrescriptionRequest applies.
                sendGETRequest(1);
            }else{

                Toast.makeText(this,response.getString("message"),Toast.LENGTH_LONG).show();
                // The screen finishes after opening the subscription screen, so the menu is not
                // left underneath it.
                startActivity(new Intent(StartActivity.this, SubscriptionActivity.class));
                finish();
            }

        }catch(Exception e){
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    private void updatePrescription(JSONObject response){

        try{
            // "status" is read as an Object; only the string "success" counts as success, and a
            // missing key throws and is logged.
            String subject = response.get("status").equals("success") ? "response" : "error";

            if (subject.equals("response")) {
                // Old data is cleared before the new prescription is written: prescriptions whose
                // appointment date is today or earlier, and every masker with its stored file.
                deletePreviousPrescriptions();
                deleteMaskers();
                UserLogin userLogin = new UserLogin(this.getApplication());
                // Writes the new prescription, its medicines and its maskers for the current user
                // code.
                update_db(response, userLogin.getUniqueCode(StartActivity.this));
                Toast.makeText(this, "Fetch Successful", Toast.LENGTH_LONG).show();

                PrescriptionDao prescriptionDao = daoSession.getPrescriptionDao();
                QueryBuilder<Prescription> query_prescription = prescriptionDao.queryBuilder();

                // Reads back the newest prescription by Id, which is the row update_db just
                // inserted when that insert succeeded.
                List<Prescription> prescriptions = query_prescription.orderDesc(PrescriptionDao.Properties.Id)
                        .limit(1)
                        .list();

                int intakes = prescriptions.size() > 0 ? prescriptions.get(0).getMedicines().size() : 0;

                // Alarms are scheduled only when that prescription has at least one medicine.
                if(intakes > 0)
                    setMedicineRemainder();

            } else {
                // The error response must carry an "error" key; without it an exception is thrown
                // and the THI check below is skipped.
                Toast.makeText(StartActivity.this,response.getString("error"),Toast.LENGTH_LONG).show();

                // thi_status equal to 1 sends the user to the THI information screen and closes
                // the menu.
                if(response.has("thi_status") && response.getInt("thi_status") == 1){

                    Toast.makeText(this,"Please give THI test for next prescription",Toast.LENGTH_LONG).show();

                    Intent intent = new Intent(StartActivity.this,THIInformationActivity.class);
                    startActivity(intent);
                    finish();
                }
            }

        }catch(Exception e){
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Shown when no unexpired subscription is stored and there is no network.
     */
    private void showErrorDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(StartActivity.this);

        builder.setMessage(getString(R.string.subscription_error))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK runs the full check again, so the dialog reappears while the device
                        // stays offline and no valid row exists.
                        checkSubscription();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.setTitle("Subscription error");
        // Touches outside the dialog do not close it; only the OK button leads on.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Also runs right after onCreate, so all four checks happen on first display; each may open
     * its own dialog, so several can be stacked.
     */
    @Override
    public void onResume() {

        checkLastSync();
        checkAppUpdate();
        checkFCMToken();
        checkSubscription();
        super.onResume();
    }

    /**
     * Prompts for a usage sync when the last recorded sync is more than seven whole days old.
     */
    private void checkLastSync(){

        try{

            long lastSync = userLogin.getLastSync(this);
            long diffMilli = System.currentTimeMillis() - lastSync;
            // Converts to whole days by truncation: 7 days and 23 hours gives 7 and no prompt,
            // while 8 days gives 8 and the prompt.
            long diff = TimeUnit.DAYS.convert(diffMilli, TimeUnit.MILLISECONDS);

            if(diff > 7){

                final AlertDialog.Builder builder = new AlertDialog.Builder(StartActivity.this);
                builder.setTitle("Sync Usage");
                builder.setMessage(getString(R.string.sync_msg));
                // The dialog cannot be cancelled, so the user must choose OK or CANCEL.
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Offline, OK only shows a toast and the dialog closes; the prompt returns
                        // on the next resume because the sync time has not changed.
                        if(utils.isNetworkAvailable(StartActivity.this)){
                            Intent syncIntent = new Intent(StartActivity.this, MaskerUsageActivity.class);
                            startActivity(syncIntent);
                            finish();
                        }else Toast.makeText(StartActivity.this, getString(R.string.sync_msg), Toast.LENGTH_SHORT).show();
                    }
                });
                builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining the sync closes this activity and those below it with the same
                        // affinity.
                        finishAffinity();
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }

        }catch(Exception e){
            Crashlytics.logException(e);
            e.printStackTrace();
            Toast.makeText(this, String.format(getString(R.string.exception_err_msg),"in sync request"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses a cached update response when one is saved; otherwise, and only when online, asks the
     * server whether an update exists.
     */
    private void checkAppUpdate(){

        try{

            String update_resp = utils.getAppInfo(this);

            if(update_resp == null){

                if(utils.isNetworkAvailable(this)){

                    JSONObject obj = new JSONObject();
                    try{

                        // The body carries the version value and an is_doctor flag of 0 as
                        // literals.
                        obj.put("current_version", 6);
                        obj.put("is_doctor",0);
                        sendAppUpdateRequest(obj);

                    } catch(Exception e){

                        Crashlytics.logException(e);
                        Log.e("App update","App update failed");
                    }
                }

            }else showUpdateDialog(update_resp);

        }catch (Exception e){
            Crashlytics.logException(e);
            e.printStackTrace();
            Toast.makeText(this,String.format(getString(R.string.exception_err_msg),"in app update"),Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Posts the version body to the update endpoint; this request carries no tag.
     */
    private void sendAppUpdateRequest(JSONObject jsonObject){

        Utils utils = new Utils();
        String url = String.format("%s/check/update",utils.getApiUrl(this));
        // The screen's one queue, created once and held in the requestQueue field.
        if(requestQueue == null) requestQueue = Volley.newRequestQueue(getApplicationContext());

        // POST with the given JSON object as its body.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try{

                    // Only a "success" status caches the response and shows the dialog; any other
                    // status caches nothing, so the next resume asks again.
                    if(response.getString("status").equals("success")){
                        // The full response text is cached, so later resumes can show the dialog
                        // without a network call.
                        utils.saveAppInfo(getApplicationContext(), response.toString());
                        showUpdateDialog(response.toString());
                    }

                }catch(Exception e){
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }

            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                    // Failure is only logged; the user sees nothing and the check repeats on the
                    // next resume.
                    Log.e("App update request","Request failed");
            }
        }){

            @Override
            public Map<String, String> getHeaders() {

                HashMap<String,String> headers = new HashMap<>();

                UserLogin userLogin = new UserLogin(getApplication());

                String token = userLogin.getToken(userLogin.getUniqueCode(StartActivity.this));
                headers.put("Authorization",String.format("Token %s",token));

                return headers;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(request);
    }

    /**
     * Builds the update dialog from a saved or fresh response string; it needs "message" and
     * data.app_file, and a missing key throws, is logged, and no dialog appears.
     */
    private void showUpdateDialog(String resp){

        try{

            JSONObject obj = new JSONObject(resp);

            final AlertDialog.Builder builder = new AlertDialog.Builder(StartActivity.this);
            final String url = obj.getJSONObject("data").getString("app_file");
            builder.setTitle("App Update");
            builder.setMessage(obj.getString("message"));
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The cache is removed before the link is opened, so the next resume asks the
                    // server again instead of reusing this response.
                    utils.removeAppInfo(StartActivity.this);
                    // Opens the app file URL in whichever app handles ACTION_VIEW for it.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                }
            });

            builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Toast.makeText(StartActivity.this,"Please update the app to get latest features",Toast.LENGTH_SHORT).show();
                    // Declining the update closes the app's activities in this affinity after the
                    // toast.
                    finishAffinity();
                }
            });

            AlertDialog alertDialog = builder.create();
            // Outside touches do not close the dialog, leaving the two buttons as the way out.
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();

        }catch(Exception e){
            Crashlytics.logException(e);
            e.printStackTrace();
        }

    }

    /**
     * Profile and feedback open their screens and finish this one; rate opens a rating dialog. The
     * method returns true for every item, so the tapped item is shown as selected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        switch (item.getItemId()) {
            case R.id.navigation_profile:

                Intent profileIntent = new Intent(StartActivity.this, ProfileActivity.class);
                startActivity(profileIntent);
                finish();

                break;
            case R.id.navigation_feedback:

                Intent feedbackIntent = new Intent(StartActivity.this,FeedbackActivity.class);
                startActivity(feedbackIntent);
                finish();
                break;
            case R.id.rate:
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                AlertDialog.Builder rating_builder = new AlertDialog.Builder(StartActivity.this);
                // Shared by the rating listener and the OK handler, so the last rating chosen is
                // the one sent.
                final JSONObject obj = new JSONObject();

                // With no inflater, no rating dialog is shown.
                if(inflater != null){

                    View view = inflater.inflate(R.layout.rating_layout,null);
                    RatingBar ratingBar = view.findViewById(R.id.ratingBar);

                    ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                        @Override
                        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

                            try {

                                // The float is stored as a double; getString later turns it into
                                // text such as "4.0" or "3.5".
                                obj.put("rating",rating);

                            } catch (JSONException e) {
                                Crashlytics.logException(e);
                                e.printStackTrace();
                            }
                        }
                    });

                    rating_builder.setMessage("Swipe through the stars to add rating")
                            .setTitle("App Rating")
                            .setView(view)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    try {

                                        // The "rating" key exists only after the bar has been
                                        // changed at least once, so OK without a swipe shows the
                                        // "select a star" toast.
                                        if (obj.has("rating") && !obj.getString("rating").isEmpty()) {

                                            if (!utils.isNetworkAvailable(getApplicationContext()))
                                                Toast.makeText(getApplicationContext(), "Please connect to internet to submit rating", Toast.LENGTH_SHORT).show();
                                            else sendPOSTRequest(obj, 1);

                                        } else
                                            Toast.makeText(StartActivity.this, "Please select atleast one star", Toast.LENGTH_SHORT).show();

                                    }catch(Exception e){
                                        Crashlytics.logException(e);
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancel closes the dialog and nothing is sent.
                                    dialog.cancel();
                                }
                            })
                    .show();

                }



                break;

        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The version menu item opens the masker usage screen and closes this one.
        if (id == R.id.version) {
            Intent intent = new Intent(StartActivity.this,MaskerUsageActivity.class);
            startActivity(intent);
            finish();
            return true;
        }

        if(id == android.R.id.home)
            utils.exitDialog(this);

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches the latest prescription only when no stored prescription has an appointment date of
     * today or later.
     */
    private void startPrescriptionRequest(){

        if(!has_entries())
            sendGETRequest(1);
    }

    @Override
    public void onBackPressed() {
        // Back shows the exit dialog instead of closing the screen at once.
        utils.exitDialog(this);
    }

    /**
     * Returns true when a stored prescription's appointment date is today or later: with one
     * appointment still ahead it returns true and no fetch happens; if every appointment has
     * passed it returns false.
     */
    private boolean has_entries(){

        boolean has_entries = false;

        Utils util = new Utils();
        QueryBuilder<Prescription> qb = util.getDaoSession(getApplication()).getPrescriptionDao().queryBuilder();

        // An empty table returns false at once, so a first run always fetches.
        if(qb.count() == 0)
            return has_entries;

        String todayDate = util.convertDatetoString(System.currentTimeMillis(),"yyyy-MM-dd");
        // where changes this same builder, so the next count applies the date filter.
        qb.where(PrescriptionDao.Properties.Appointment_date.ge(todayDate));

        if(qb.count() > 0)
            has_entries = true;

        return has_entries;
    }

    /**
     * Schedules one exact alarm for each future intake time of every medicine in the newest
     * prescription.
     */
    private void setMedicineRemainder(){

        Utils utils = new Utils();

        List<Prescription> prescriptions = utils.getDaoSession(getApplication())
                                                           .getPrescriptionDao()
                                                           .queryBuilder()
                                                           .orderDesc(PrescriptionDao.Properties.Id)
                                                           .list();

        // The list is ordered by Id descending, so index 0 is the newest prescription.
        if(prescriptions.size() > 0){

            Prescription prescription = prescriptions.get(0);
            List<Medicines> medicinesList = prescription.getMedicines();
            String prescribed_date = prescription.getPrescribed_date();
            // Counts alarms scheduled so far; added to the time when building each alarm's code.
            int scheduled = 0;

            for(Medicines medicines:medicinesList) {

                // Intake times run from the prescription's prescribed date to the medicine's end
                // date, at the medicine's start time, spaced by its daily dosage.
                List<Date> datesList = get_list_dates(prescribed_date,medicines.getEnd_date_time(),medicines.getStart_time(),medicines.getDosage());

                for(Date time:datesList) {

                    Calendar cal_alarm = Calendar.getInstance();

                    // Times already past are skipped, so an alarm is set only for a time still
                    // ahead.
                    if (time.getTime() <= System.currentTimeMillis())
                        continue;

                    // Masking with 0xfffffff keeps 28 bits, so the int cast is never negative (at
                    // most 268435455). It serves as both the PendingIntent request code and the
                    // "notify_id" extra. Adding the count of alarms set so far gives each alarm its
                    // own value, even when several are built within the same millisecond.
                    int notification = (int) ((System.currentTimeMillis() + scheduled++) & 0xfffffff);

                    AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
                    Intent alarmIntent = new Intent(StartActivity.this, AlarmReceiver.class);
                    alarmIntent.putExtra("medicine_name", medicines.getName());
                    alarmIntent.putExtra("end_time", medicines.getEnd_date_time());
                    // Formatted with 24-hour hours plus an AM/PM marker; AlarmReceiver stores this
                    // text as the intake time.
                    alarmIntent.putExtra("intake_time", utils.convertDatetoString(time.getTime(),"yyyy-MM-dd HH:mm:ss a"));
                    alarmIntent.putExtra("med_id", medicines.getMedicineId());
                    alarmIntent.putExtra("notify_id", notification);

                    // The distinct request code gives each alarm its own PendingIntent; with a
                    // shared code, FLAG_UPDATE_CURRENT would reuse one and overwrite its extras.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(StartActivity.this, notification, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    cal_alarm.setTimeInMillis(time.getTime());
                    cal_alarm.set(Calendar.HOUR_OF_DAY, cal_alarm.get(Calendar.HOUR_OF_DAY));
                    cal_alarm.set(Calendar.MINUTE, cal_alarm.get(Calendar.MINUTE));

                    // RTC_WAKEUP fires at the wall-clock time and wakes the device if it is
                    // asleep.
                    if(am != null)
                        am.setExact(AlarmManager.RTC_WAKEUP, cal_alarm.getTimeInMillis(), pendingIntent);

                }
            }
        }
    }

    /**
     * Static nested, so it holds no reference to an activity and can be created by the system on
     * its own.
     */
    public static class AlarmReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The notification opens the medicine usage screen, with the medicine id added below.
            Intent i = new Intent(context, MedicineUsageActivity.class);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntentWithParentStack(i);

            Bundle extras = intent.getExtras();

            // Without extras nothing is recorded and no notification is posted.
            if (extras != null) {   //to avoid crash
                // The id set when the alarm was scheduled, used as the notification id so each
                // alarm's notification stays separate.
                int notification_id = extras.getInt("notify_id");
                // One channel for all medicine reminders, so on Android O and later the alarms
                // share it.
                String channelId = "medicine_reminder";

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context,channelId);
                Bundle bundle = new Bundle();

                // A separate time-based value used only as the request code of the notification's
                // content intent.
                int notification = (int) (System.currentTimeMillis() & 0xfffffff);
                String med_name = extras.getString("medicine_name");
                long med_id = extras.getLong("med_id");
                String time = extras.getString("intake_time");
                bundle.putLong("medicine_id", extras.getLong("med_id"));

                i.putExtras(bundle);

                Application application = (Application) context.getApplicationContext();
                Utils utils = new Utils();
                // The database is reached through the application context, since the receiver has
                // no activity.
                DaoSession daoSession = utils.getDaoSession(application);
                MedicineIntakeDao dao = daoSession.getMedicineIntakeDao();
                MedicineIntake intake = new MedicineIntake();

                intake.setMedicineId(med_id);
                intake.setMedicineName(med_name);
                intake.setIntake_time(time);
                // The intake row is written as not taken when the alarm fires, before the
                // notification is shown.
                intake.setStatus(false);

                dao.insert(intake);

                // If the usage screen is already on top it is reused, and any screens above an
                // existing instance are cleared.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                PendingIntent pendingIntent = PendingIntent.getActivity(context, notification, i, PendingIntent.FLAG_UPDATE_CURRENT);
                // Auto-cancel removes the notification once it is tapped.
                mBuilder.setAutoCancel(true)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(String.format("Please take your medicine %s \n Click to view details", med_name)))
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(R.drawable.ic_launcher_foreground)
                        .setContentTitle("Medicine Notification")
                        .setContentIntent(pendingIntent)
                        .setContentInfo("Info");

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // Channels exist only from Android O on; creating one that already exists leaves
                // it unchanged.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    NotificationChannel channel = new NotificationChannel(channelId,"E-medicine app details",NotificationManager.IMPORTANCE_DEFAULT);
                    notificationManager.createNotificationChannel(channel);
                    mBuilder.setChannelId(channelId);
                }

                notificationManager.notify(notification_id, mBuilder.build());
            }

        }


    }

    /**
     * Builds intake times by stepping from the start date and time by the dosage interval while
     * before the end, then appends the end itself. For dosage 2 from day D at 08:00:00 to day D+1
     * at 08:00:00 the list is D 08:00, D 20:00 and D+1 08:00.
     */
    private List get_list_dates(String startDate,String endDate,String time,int no_of_times){

        Utils utils_inst = new Utils();
        List<Date> dates = new ArrayList<>();

        // Date and time are joined with a space, so each date must be date-only and the time
        // HH:mm:ss to match the format below.
        String startDateString  = String.format("%s %s",startDate,time);
        String endDateString    = String.format("%s %s",endDate,time);
        String date_format      = "yyyy-MM-dd HH:mm:ss";

        Date start  = utils_inst.convertStringtoDate(startDateString,date_format);
        Date end    = utils_inst.convertStringtoDate(endDateString,date_format);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(start);

        // A start on or after the end adds nothing here, leaving only the end time in the list.
        while (calendar.getTime().before(end)) {

            Date result = calendar.getTime();
            dates.add(result);

            // The step comes from getAddedHours, so a dosage outside 1 to 4 steps one day at a
            // time.
            calendar.add(Calendar.HOUR, getAddedHours(no_of_times));
        }

        // The end is added after the loop; when a step lands exactly on the end, the loop stops
        // first, so it is not listed twice.
        dates.add(end);

        return dates;
    }

    /**
     * Maps daily intake count to the gap in hours: 1→24, 2→12, 3→8, 4→6. Any other count returns
     * 24, once a day, so the steps of get_list_dates always reach the end.
     */
    private int getAddedHours(int dosages){

        int added_hours = 24;

        switch(dosages){
            case 1:
                added_hours = 24;
                break;
            case 2:
                added_hours = 12;
                break;
            case 3:
                added_hours = 8;
                break;
            case 4:
                added_hours = 6;
                break;
        }

        return added_hours;
    }

    /**
     * Removes prescriptions whose appointment date is today or earlier, with their medicines;
     * those with a later appointment stay.
     */
    private void deletePreviousPrescriptions(){

        PrescriptionDao prescriptionDao = daoSession.getPrescriptionDao();
        MedicinesDao medicinesDao = daoSession.getMedicinesDao();

        QueryBuilder<Prescription> qb = prescriptionDao.queryBuilder();

        String todayDate = utils.convertDatetoString(System.currentTimeMillis(),"yyyy-MM-dd");
        qb.where(PrescriptionDao.Properties.Appointment_date.le(todayDate));

        List<Prescription> prescriptions = qb.list();

        if(prescriptions.size() > 0){
            for(Prescription prescription:prescriptions){

                List<Medicines> medicines = prescription.getMedicines();
                // Each prescription's medicines are deleted in one transaction before the
                // prescription row.
                medicinesDao.deleteInTx(medicines);
                prescriptionDao.delete(prescription);
            }
        }
    }

    /**
     * Deletes each stored masker file that exists, then removes every masker row.
     */
    private void deleteMaskers(){

        MaskerDao maskerDao = daoSession.getMaskerDao();
        QueryBuilder<Masker> qb = maskerDao.queryBuilder();

        List<Masker> masker_list = qb.list();

        for(Masker masker: masker_list){

            if(masker.getFilePath() != null){

                File file = new File(masker.getFilePath());
                if(file.exists()){
                    file.delete();
                }

            }
        }

        // All rows go, including those without a file path.
        maskerDao.deleteAll();

    }

    /**
     * Prescription is written first, then maskers; addPrescription catches its own errors, so
     * maskers are still added if it fails part-way.
     */
    void update_db(JSONObject jsondata, String user) {

        try {

            // Without a "prescription" key this throws and neither prescription nor maskers are
            // written.
            JSONObject prescription = jsondata.getJSONObject("prescription");
            addPrescription(daoSession, prescription, user);
            addMaskers(daoSession, jsondata, user);

        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

    }

    /**
     * Inserts one masker row per entry in the response's "maskers" array, linked to the server's
     * prescription id.
     */
    private void addMaskers(DaoSession daoSession, JSONObject jsonObject, String user){

        MaskerDao maskerDao = daoSession.getMaskerDao();

        try{

            // This is the id from the server response, not the local row id of the inserted
            // prescription.
            Long prescriptionId = jsonObject.getJSONObject("prescription").getLong("id");
            JSONArray maskers = jsonObject.getJSONArray("maskers");

            // A bad entry stops the loop; rows already inserted stay.
            for(int n = 0; n < maskers.length(); n++) {

                JSONObject object = maskers.getJSONObject(n);

                Masker masker = new Masker();
                masker.setName(object.getString("name"));
                masker.setMaskerID(object.getInt("id"));
                masker.setAmplitude(object.getInt("amplitude"));
                masker.setCategory(object.getString("category"));
                masker.setOption(object.getInt("options"));
                // Only the remote file URL is stored here; the local file path is left unset.
                masker.setFileUrl(object.getString("file"));
                masker.setUser(user);
                masker.setPrescription_id(prescriptionId);

                maskerDao.insert(masker);
            }

        } catch (Exception e){
            Crashlytics.logException(e);
            e.printStackTrace();
        }

    }

    /**
     * Writes the prescription row and then one row per medicine, all for the given user code.
     */
    void addPrescription(DaoSession daoSession, JSONObject prescription, String user) {

        PrescriptionDao prescriptionDao = daoSession.getPrescriptionDao();
        Prescription prescription_object = new Prescription();
        JSONArray meds;

        try {

            prescription_object.setPrescribed_date(prescription.getString("prescribed_date"));
            prescription_object.setAppointment_date(prescription.getString("next_appointment_date"));
            prescription_object.setPrescription_id(prescription.getLong("id"));
            JSONObject masking = prescription.getJSONObject("masking");
            JSONObject diversion = prescription.getJSONObject("diversion");

            prescription_object.setMasking_frequency(masking.getInt("frequency"));
            prescription_object.setMasking_time(masking.getInt("time"));
            prescription_object.setMasking_amplitude(masking.getInt("amplitude"));

            prescription_object.setDiversion_time(diversion.getInt("time"));
            prescription_object.setUser(user);

            meds = prescription.getJSONArray("medicines");
            // The insert runs only after every prescription field has parsed; it returns the local
            // row id that links the medicines below.
            long id = prescriptionDao.insert(prescription_object);
            MedicinesDao medicinesDao = daoSession.getMedicinesDao();

            for (int j = 0; j < meds.length(); j++) {
                JSONObject med = meds.getJSONObject(j);
                Medicines medicines = new Medicines();

                medicines.setName(med.getString("name"));
                medicines.setDays(med.getInt("days"));
                medicines.setDosage(med.getInt("no_of_times"));
                medicines.setStart_time(med.getString("intake_start_time"));
                // Linked by local row id, while the medicine's own server id is kept separately
                // below.
                medicines.setPrescriptionId(id);
                medicines.setEnd_date_time(med.getString("end_date_time"));
                medicines.setMedicineId(med.getLong("id"));

                // A failing medicine entry ends the loop, leaving the prescription and earlier
                // medicines stored.
                medicinesDao.insert(medicines);
            }

        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

    }

    /**
     * requestFor 1 posts a rating, and any other value posts the FCM token; both use the same
     * headers, timeout and tag.
     */
    public void sendPOSTRequest(JSONObject object, int requestFor){

        String url;
        Utils utils = new Utils();
        AlertDialog.Builder loading;

        if(requestFor == 1) {
            url = String.format("%s/rate/", utils.getApiUrl(this));
            loading = utils.showProgressDialog(StartActivity.this,"Submitting your rating");
        }
        else {
            url = String.format("%s/add/fcm/token", utils.getApiUrl(this));
            loading = utils.showProgressDialog(StartActivity.this,"Sending FCM Token");
        }

        final  AlertDialog dialog = loading.create();
        dialog.show();

        if(this.requestQueue == null) this.requestQueue = Volley.newRequestQueue(this);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, object,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        dialog.cancel();

                        try{

                            // For a rating, the server's "message" is shown whatever the status.
                            if(requestFor == 1)
                                Toast.makeText(StartActivity.this,response.getString("message"),Toast.LENGTH_LONG).show();
                            else{

                                // Only a "success" status marks the token as sent.
                                String status = response.get("status").equals("success") ? "response" : "error";

                                if (status.equals("response")) {

                                    // Session taken from the App class rather than Utils.
                                    DaoSession daoSession = ((App) getApplication()).getDaoSession();

                                    UserDao userDao = daoSession.getUserDao();
                                    // Updates the first user row; an empty table throws, is
                                    // logged, and the flag stays false, so the token is sent again
                                    // on a later resume.
                                    User user = userDao.queryBuilder().list().get(0);

                                    // Once true, checkFCMToken skips the token upload on later
                                    // resumes.
                                    user.setIs_fcm_sent(true);
                                    userDao.update(user);
                                }

                            }

                        }catch(Exception e){
                            Crashlytics.logException(e);
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                dialog.cancel();
                Toast.makeText(StartActivity.this,"Unable to connect. Please try again",Toast.LENGTH_LONG).show();

            }
        }){

            @Override
            public Map<String, String> getHeaders() {

                HashMap<String,String> headers = new HashMap<>();

                UserLogin userLogin = new UserLogin(getApplication());

                String token = userLogin.getToken(userLogin.getUniqueCode(StartActivity.this));
                headers.put("Authorization",String.format("Token %s",token));

                return headers;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Tagged so onStop cancels this request when the screen stops.
        request.setTag(TAG);

        requestQueue.add(request);
    }

}
