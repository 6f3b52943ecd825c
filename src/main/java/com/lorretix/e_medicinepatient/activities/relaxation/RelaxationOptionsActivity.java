/*
 * Shows a two-item list, Video and Text. Tapping an item sends an authenticated GET to the API's
 * relaxation endpoint, with the lowercased label as the type. A reply whose "status" is "success"
 * becomes a list of RelaxationData, shown in a dialog through RelaxationAdapter. Any other status
 * shows the server's "message" as a toast. Requests are tagged with the class name, so onStop can
 * cancel those still pending on the most recent queue.
 */
package com.lorretix.e_medicinepatient.activities.relaxation;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.lorretix.e_medicinepatient.R;
import com.lorretix.e_medicinepatient.adapters.OptionsAdapter;
import com.lorretix.e_medicinepatient.adapters.RelaxationAdapter;
import com.lorretix.e_medicinepatient.utils.UserLogin;
import com.lorretix.e_medicinepatient.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Offers Video or Text; the chosen type's relaxation files are fetched and listed in a dialog.
 */
public class RelaxationOptionsActivity extends AppCompatActivity {
    /**
     * The class's simple name serves as the tag on every request and as the key cancelAll matches
     * in onStop.
     */
    public final String TAG = this.getClass().getSimpleName();
    ListView optionsLv;
    /**
     * Holds only the queue created by the latest tap, because sendGETRequest replaces it on each
     * call.
     */
    RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_relaxation_options);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        setTitle(getString(R.string.relaxation_techniques));

        optionsLv = findViewById(R.id.relaxation_options);
        ArrayList<String> options = new ArrayList<>();
        // Order matters: getInfoText maps position 0 to video info and 1 to text info.
        options.add("Video");
        options.add("Text");
        optionsLv.setAdapter(new OptionsAdapter(this, options));
        optionsLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the item's text, "Video" or "Text", which becomes both the type parameter
                // and part of the dialog title.
                sendGETRequest(optionsLv.getItemAtPosition(position).toString());
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The queue is null until the first option is tapped. Cancelling stops a late reply from
        // showing a toast or dialog after the screen has stopped.
        if (requestQueue != null)
            requestQueue.cancelAll(TAG);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns null for any position other than 0 or 1.
     */
    public String getInfoText(int position) {
        switch (position) {
            case 0:
                return getString(R.string.relaxation_video_info);
            case 1:
                return getString(R.string.relaxation_text_info);
            default:
                return null;
        }
    }

    private void sendGETRequest(final String option) {
        // For "Video" the URL is the API base from Utils.getApiUrl followed by
        // "/relaxation?type=video".
        String url = String.format("%s/relaxation?type=%s", new Utils().getApiUrl(this), option.toLowerCase());
        // A new queue is created on each tap.
        requestQueue = Volley.newRequestQueue(this);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A reply without "status" makes getString throw, which is handled by
                            // the catch below.
                            if (response.getString("status").equals("success")) {
                                JSONArray files = response.getJSONArray("files");
                                List<RelaxationData> data = new ArrayList<>();
                                for (int i = 0; i < files.length(); i++) {
                                    JSONObject file = files.getJSONObject(i);
                                    // Each entry needs both "file" and "type". One entry missing
                                    // either key aborts the whole list through the catch, and no
                                    // dialog is shown.
                                    data.add(new RelaxationData(file.getString("file"), file.getString("type")));
                                }
                                // option is final so the callback can use the tapped label for the
                                // dialog title.
                                showFiles(option, data);
                            } else {
                                Toast.makeText(RelaxationOptionsActivity.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            // Parsing errors are logged and the user sees a generic toast. Unlike
                            // other screens, no stack trace is printed.
                            Crashlytics.logException(e);
                            Toast.makeText(RelaxationOptionsActivity.this, String.format(getString(R.string.exception_err_msg), "in relaxation techniques"), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Every network or HTTP failure gets the same toast; the VolleyError
                        // details are not used.
                        Toast.makeText(RelaxationOptionsActivity.this, "Unable to connect. Please try again", Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> params = new HashMap<>();
                UserLogin userLogin = new UserLogin(getApplication());
                // Built each time Volley asks for headers. The value is "Token " followed by the
                // token UserLogin returns for this device's unique code.
                params.put("Authorization", String.format("Token %s", userLogin.getToken(userLogin.getUniqueCode(RelaxationOptionsActivity.this))));
                return params;
            }
        };
        // Without this tag, cancelAll in onStop would not match the request.
        request.setTag(TAG);
        requestQueue.add(request);
    }

    private void showFiles(String option, List<RelaxationData> data) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(String.format("Relaxation %s Files", option));
        // A successful but empty list still opens the dialog, with a message in place of rows.
        if (data.isEmpty())
            builder.setMessage("No relaxation files available");
        else
            builder.setAdapter(new RelaxationAdapter(this, data), null);
        // With a null click listener the dialog itself reacts to no row taps. Close only dismisses
        // it.
        builder.setNegativeButton("Close", null);
        builder.show();
    }
}
