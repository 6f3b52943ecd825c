/*
 * Uploads locally stored usage records to the server and clears them once the server accepts them.
 * An AsyncTaskRunner reads the masker, diversion, prescription and medicine tables off the main
 * thread into four JSON payloads held on the activity. Its onPostExecute then sends four POSTs
 * through sendPOSTRequest on one shared Volley queue. Each success response deletes that upload's
 * local rows (prescription rows are kept) and adds one to statusCount; when all four have
 * succeeded, the last-sync time is saved and StartActivity is opened. A sync starts on create and
 * from the reload menu item, and only when the network is available.
 */
package com.lorretix.e_medicinepatient.activities.sync;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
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
import com.lorretix.e_medicinepatient.activities.profile.StartActivity;
import com.lorretix.e_medicinepatient.models.AttentionDiversionUsage;
import com.lorretix.e_medicinepatient.models.AttentionDiversionUsageDao;
import com.lorretix.e_medicinepatient.models.DaoSession;
import com.lorretix.e_medicinepatient.models.MaskerUsage;
import com.lorretix.e_medicinepatient.models.MaskerUsageDao;
import com.lorretix.e_medicinepatient.models.MedicineUsage;
import com.lorretix.e_medicinepatient.models.MedicineUsageDao;
import com.lorretix.e_medicinepatient.models.PrescriptionData;
import com.lorretix.e_medicinepatient.models.PrescriptionDataDao;
import com.lorretix.e_medicinepatient.utils.UserLogin;
import com.lorretix.e_medicinepatient.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.greendao.query.QueryBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MaskerUsageActivity extends AppCompatActivity
{
    /**
     * Request bodies built in doInBackground and read in onPostExecute, which AsyncTask runs only
     * after the background work has finished. Each holds a single key whose value is the row array
     * already turned into a string; for two medicine rows it is {"medicine_usage": "<text of a
     * two-element array>"}.
     */
    JSONObject maskingUsageData, diversionUsageData, prescriptionUsageData, medicineUsageData;
    /** The masker usage rows read for the upload: its success deletes these, not rows stored since. */
    List<MaskerUsage> maskerUsageRows;
    TextView maskerTv;
    RequestQueue requestQueue;
    /**
     * Reset when a sync starts and incremented once per "success" response. The last-sync time is
     * saved, and StartActivity opened, only when it equals exactly 4.
     */
    int statusCount = 0;
    public final String TAG = getClass().getSimpleName();
    /**
     * Used here only to save the last-sync time; the request headers build their own UserLogin
     * from the application.
     */
    UserLogin userLogin = new UserLogin();

    @Override
    public void onBackPressed()
    {
        // Back always leads to StartActivity and closes this screen, whatever screen opened it.
        startActivity(new Intent(MaskerUsageActivity.this, StartActivity.class));
        finish();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // requestQueue stays null until sendPOSTRequest first runs. Cancelling by TAG drops
        // pending uploads when the screen stops; Volley delivers no callback for a cancelled
        // request, so its rows stay stored and its success is not counted.
        if(requestQueue != null)
            requestQueue.cancelAll(TAG);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.reload, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        if (item.getItemId() == R.id.reload)
        {
            // Reload runs a complete new sync, including a fresh count of successes.
            startAsyncRunner();
            return true;
        }
        else if(item.getItemId() == android.R.id.home)
        {
            // The up arrow takes the same route as Back.
            onBackPressed();
            return true;
        }
        else return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_masker_usage);
        setSupportActionBar(findViewById(R.id.toolbar));
        if(getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        setTitle("Usage Data");
        maskerTv = findViewById(R.id.masker_usage_view);
        // A sync begins as soon as the screen is created, with no user action.
        startAsyncRunner();
    }

    private void startAsyncRunner()
    {
        try
        {
            Utils util = new Utils();
            // Offline, the screen shows the network error and no task is started, so nothing is
            // read or sent.
            if(!util.isNetworkAvailable(this))
                maskerTv.setText(getString(R.string.network_error_msg));
            else
            {
                // Reset before each run so that reaching four counts only this run's four uploads.
                statusCount = 0;
                // The task reads the tables in the background, then calls sendPOSTRequest four
                // times from the main thread.
                MaskerUsageActivity.AsyncTaskRunner runner = new MaskerUsageActivity.AsyncTaskRunner(this);
                runner.execute();
            }
        } catch(Exception e)
        {
            Crashlytics.logException(e);
            e.printStackTrace();
            Toast.makeText(MaskerUsageActivity.this, String.format(getString(R.string.exception_err_msg), "in data sync"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * usageType picks which local table is emptied on success: 1 masker, 2 diversion, 3 none, 4
     * medicine. Each call shows its own progress dialog; the request queue is built by the first
     * call and kept in requestQueue.
     */
    public void sendPOSTRequest(final JSONObject requestData, final String api_type, final int usageType)
    {
        Utils util = new Utils();
        // The URL is the configured API base, a slash, then api_type, for example the base
        // followed by "/add/masker/usage/".
        String URL = String.format("%s/%s", util.getApiUrl(MaskerUsageActivity.this), api_type);
        // All three DAOs come from one session and are captured by the listener, though each call
        // uses at most the one picked by usageType.
        final DaoSession daoSession = util.getDaoSession(getApplication());
        final MaskerUsageDao maskUsageDao = daoSession.getMaskerUsageDao();
        final AttentionDiversionUsageDao diversionUsageDao = daoSession.getAttentionDiversionUsageDao();
        final MedicineUsageDao medicineUsageDao = daoSession.getMedicineUsageDao();
        // Shown before the request is queued and cancelled in both the success and the error
        // listener; one sync stacks four such dialogs.
        AlertDialog.Builder builder = util.showProgressDialog(MaskerUsageActivity.this, "Syncing data please wait");
        final AlertDialog progressDiaglog = builder.create();
        progressDiaglog.show();
        // Created on first use so that every upload of this activity shares one queue.
        if(requestQueue == null)
            requestQueue = Volley.newRequestQueue(this);
        // requestData goes as the JSON body. The listeners run on the main thread in whatever
        // order the server answers.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, URL, requestData, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                progressDiaglog.cancel();
                try
                {
                    // Only a "success" status deletes rows or counts toward the last-sync time.
                    // Any other status only shows the server message.
                    if(response.getString("status").equals("success"))
                    {
                        switch(usageType)
                        {
                            case 1 :
                                // deleteInTx removes the listed entities in one transaction.
                                maskUsageDao.deleteInTx(maskerUsageRows);
                                break;
                            case 2 :
                                // deleteAll empties the whole diversion table as it stands when
                                // the response arrives.
                                diversionUsageDao.deleteAll();
                                break;
                            // Prescription rows are never deleted here, so each sync sends them
                            // again.
                            case 3 :
                                break;
                            case 4 :
                                medicineUsageDao.deleteAll();
                                break;
                        }
                        // Any upload's success counts the same, so the value reaches 4 only when
                        // all four uploads of this run succeed; one failed status or error leaves
                        // it at 3 or less.
                        statusCount++;
                        if(statusCount == 4)
                            userLogin.saveLastSync(MaskerUsageActivity.this, System.currentTimeMillis());
                    }
                    // Each message replaces the previous one, so the view shows whichever response
                    // arrived last.
                    maskerTv.setText(response.getString("message"));
                    // StartActivity is opened once, when all four uploads have succeeded. This
                    // activity is not finished here.
                    Intent homeActivity = new Intent(MaskerUsageActivity.this, StartActivity.class);
                    if(statusCount == 4)
                        startActivity(homeActivity);
                }
                catch(Exception e)
                {
                    // A missing "status" or "message" key lands here and is only logged; the rows
                    // stay stored.
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // A timeout or HTTP error leaves that table's rows and statusCount untouched; the
                // user can reload to try again.
                progressDiaglog.cancel();
                Toast.makeText(MaskerUsageActivity.this, "Unable to connect. Please try again", Toast.LENGTH_LONG).show();
            }
        })
        {
            @Override
            public Map<String, String> getHeaders()
            {
                // Volley calls this when it performs the request. The token is looked up by the
                // user's unique code and sent as "Token <token>".
                Map<String, String> headers = new HashMap<>();
                UserLogin userLogin = new UserLogin(getApplication());
                String token = userLogin.getToken(userLogin.getUniqueCode(MaskerUsageActivity.this));
                headers.put("Authorization", String.format("Token %s", token));
                return headers;
            }
        };
        // 10-second initial timeout, with Volley's default retry count and backoff multiplier.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // onStop cancels requests by this tag.
        jsonObjectRequest.setTag(TAG);
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Static, so it keeps no implicit reference to the activity; the activity is reached only
     * through activityReference, and the DAO fields are filled by the getters as they run.
     */
    static class AsyncTaskRunner extends AsyncTask<String, String, Void>
    {
        AlertDialog dialog;
        MaskerUsageDao maskDao;
        AttentionDiversionUsageDao diversionUsageDao;
        PrescriptionDataDao prescriptionDataDao;
        MedicineUsageDao medicineUsageDao;
        Utils utils = new Utils();
        private WeakReference<MaskerUsageActivity> activityReference;

        // only retain a weak reference to the activity
        AsyncTaskRunner(MaskerUsageActivity context)
        {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(String... request)
        {
            // The tables are read in a fixed order, masker first. An exception stops at the
            // failing table, and that payload and the ones after it keep their values from any
            // earlier run, or stay null.
            try
            {
                activityReference.get().maskingUsageData = this.getMaskerUsageData();
                activityReference.get().diversionUsageData = this.getDiversionData();
                activityReference.get().prescriptionUsageData = this.getPrescriptionData();
                activityReference.get().medicineUsageData = this.getMedicineData();
            }
            catch(Exception e)
            {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // A screen closed or rotated away while the tables were read shows and posts nothing;
            // a rotated screen starts its own sync.
            if(activityReference.get() == null || activityReference.get().isFinishing() || activityReference.get().isDestroyed())
                return;
            if(dialog!=null)
                dialog.cancel();
            // The four requests are queued back to back, without waiting for one another;
            // statusCount is what ties their results together.
            activityReference.get().sendPOSTRequest(activityReference.get().maskingUsageData, "add/masker/usage/", 1);
            activityReference.get().sendPOSTRequest(activityReference.get().diversionUsageData, "add/diversion/usage/", 2);
            activityReference.get().sendPOSTRequest(activityReference.get().prescriptionUsageData, "add/prescription/usage/", 3);
            activityReference.get().sendPOSTRequest(activityReference.get().medicineUsageData, "add/medicine/usage/", 4);
        }

        @Override
        protected void onPreExecute()
        {
            // Runs on the main thread before doInBackground starts.
            AlertDialog.Builder builder = new Utils().showProgressDialog(activityReference.get(), "Fetching data Please wait...");
            dialog = builder.create();
            dialog.show();
        }

        private JSONObject getMedicineData() throws JSONException
        {
            medicineUsageDao = utils.getDaoSession(activityReference.get().getApplication()).getMedicineUsageDao();
            QueryBuilder<MedicineUsage> qb = medicineUsageDao.queryBuilder();
            // A query builder with no conditions lists every row of the table.
            List<MedicineUsage> allMedicines = qb.list();
            JSONObject jsonObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            MedicineUsage medicineUsage;
            int i = 0;
            for(MedicineUsage entries : allMedicines)
            {
                JSONObject medicineJsonObject = new JSONObject();
                medicineUsage = entries;
                medicineJsonObject.put("medicine_id", medicineUsage.getMedicineId());
                medicineJsonObject.put("intake_time", medicineUsage.getTaken_time());
                // i always equals the array's current length, so put(i, ...) appends; two rows
                // land at indices 0 and 1.
                jsonArray.put(i, medicineJsonObject);
                i++;
            }
            Log.i("No of medicine data", String.valueOf(jsonArray.length()));
            // The array goes in as its string form, not as a nested array; an empty table still
            // sends the text "[]" and is still posted.
            jsonObject.put("medicine_usage", jsonArray.toString());
            return jsonObject;
        }

        private JSONObject getPrescriptionData() throws JSONException
        {
            prescriptionDataDao = utils.getDaoSession(activityReference.get().getApplication()).getPrescriptionDataDao();
            QueryBuilder<PrescriptionData> qb = prescriptionDataDao.queryBuilder();
            List<PrescriptionData> allPrescriptionData = qb.list();
            JSONObject jsonObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            int i = 0;
            PrescriptionData prescriptionData;
            for(PrescriptionData entries : allPrescriptionData)
            {
                JSONObject prescriptionJsonObject = new JSONObject();
                prescriptionData = entries;
                prescriptionJsonObject.put("type", prescriptionData.getType());
                prescriptionJsonObject.put("usage_date", prescriptionData.getDate());
                prescriptionJsonObject.put("time_left", prescriptionData.getTime_left());
                prescriptionJsonObject.put("prescription_id", prescriptionData.getPrescriptionId());
                jsonArray.put(i, prescriptionJsonObject);
                i++;
            }
            Log.i("No of pres data", String.valueOf(jsonArray.length()));
            // Same string-wrapped shape as the other payloads, here under "prescription_usage".
            jsonObject.put("prescription_usage", jsonArray.toString());
            return jsonObject;
        }

        private JSONObject getDiversionData() throws JSONException
        {
            diversionUsageDao = utils.getDaoSession(activityReference.get().getApplication()).getAttentionDiversionUsageDao();
            QueryBuilder<AttentionDiversionUsage> qb = diversionUsageDao.queryBuilder();
            List<AttentionDiversionUsage> allDiversionData = qb.list();
            JSONObject jsonObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            AttentionDiversionUsage diversionUsage;
            int i = 0;
            for (AttentionDiversionUsage entries : allDiversionData)
            {
                JSONObject diversionJsonObject = new JSONObject();
                diversionUsage = entries;
                diversionJsonObject.put("game_name", diversionUsage.getGame_name());
                diversionJsonObject.put("game_level", diversionUsage.getGame_level());
                diversionJsonObject.put("start_date_time", diversionUsage.getStart_date_time());
                diversionJsonObject.put("end_date_time", diversionUsage.getEnd_date_time());
                diversionJsonObject.put("prescription_id", diversionUsage.getPrescription_id());
                diversionJsonObject.put("score", diversionUsage.getScore());
                jsonArray.put(i, diversionJsonObject);
                i++;
            }
            Log.i("No of diversion data", String.valueOf(jsonArray.length()));
            jsonObject.put("diversion_usage", jsonArray.toString());
            return jsonObject;
        }

        private JSONObject getMaskerUsageData() throws JSONException
        {
            maskDao = utils.getDaoSession(activityReference.get().getApplication()).getMaskerUsageDao();
            QueryBuilder<MaskerUsage> qb = maskDao.queryBuilder();
            List<MaskerUsage> allMaskers = qb.list();
            // Assigned on the background thread; the masker response that deletes these rows can
            // only arrive after onPostExecute, which follows this assignment.
            activityReference.get().maskerUsageRows = allMaskers;
            JSONObject jsonObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            MaskerUsage maskerUsage;
            int i = 0;
            for(MaskerUsage entries : allMaskers)
            {
                JSONObject maskerJsonObject = new JSONObject();
                maskerUsage = entries;
                maskerJsonObject.put("masker_id", maskerUsage.getMaskerId());
                maskerJsonObject.put("start_date_time", maskerUsage.getStart_date_time());
                maskerJsonObject.put("end_date_time", maskerUsage.getEnd_date_time());
                maskerJsonObject.put("prescription_id", maskerUsage.getPrescription_id());
                jsonArray.put(i, maskerJsonObject);
                i++;
            }
            jsonObject.put("masker_usage", jsonArray.toString());
            Log.i("No of mask data", String.valueOf(jsonArray.length()));
            return jsonObject;
        }
    }
}
