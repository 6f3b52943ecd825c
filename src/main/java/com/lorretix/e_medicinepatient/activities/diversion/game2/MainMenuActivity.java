/*
 * Shows the Matching Pairs level picker and fetches the player's rank from the server on request.
 * onCreate fills a three-column grid with levels 1 to 500 through RecyclerPairAdapter. Back and Up
 * both return to DiversionActivity. The rankings menu item checks the network, then
 * sendPOSTRequest posts the game name with a token header. The reply either reveals the rank view
 * through setRank or toasts the server's message.
 */
package com.lorretix.e_medicinepatient.activities.diversion.game2;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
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
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.lorretix.e_medicinepatient.R;
import com.lorretix.e_medicinepatient.activities.diversion.DiversionActivity;
import com.lorretix.e_medicinepatient.adapters.RecyclerPairAdapter;
import com.lorretix.e_medicinepatient.utils.UserLogin;
import com.lorretix.e_medicinepatient.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MainMenuActivity extends AppCompatActivity {
    public final String TAG = this.getClass().getSimpleName();
    /**
     * Level numbers handed to the grid adapter, filled once in onCreate.
     */
    List<Integer> items;
    /**
     * Volley queue, null until the first rankings request creates it.
     */
    RequestQueue requestQueue;
    Utils utils = new Utils();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);
        // A failure in building the toolbar or grid is logged to Crashlytics, and the screen keeps
        // whatever was set up before it.
        try {
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
            setTitle("Matching Pairs");
            items = new ArrayList<>();
            // Builds [1, 2, ..., 500]; with three columns that makes 167 rows, the last holding
            // two cells.
            for (int i = 1; i <= 500; i++) {
                items.add(i);
            }
            RecyclerView recyclerView = findViewById(R.id.pairLevelRecycler);
            RecyclerPairAdapter adapter = new RecyclerPairAdapter(this, items);
            recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
            recyclerView.setAdapter(adapter);
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

    }

    @Override
    public void onBackPressed() {
        // Back does not pop the stack; it opens DiversionActivity and finishes this screen, the
        // same as the Up arrow.
        startPrevActivity();
    }

    public void startPrevActivity() {
        Intent intent = new Intent(this, DiversionActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.rankings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The rankings item always consumes the click; with no network a Snackbar is shown and
        // nothing is sent.
        if (item.getItemId() == R.id.rankings) {
            try {
                Utils utils = new Utils();
                if (!utils.isNetworkAvailable(this)) {
                    Snackbar.make(findViewById(android.R.id.content), "Please connect to internet and try again", BaseTransientBottomBar.LENGTH_SHORT)
                            .show();
                } else {
                    // The body is {"game_name":"Matching Pairs"}; JSONObject.put can throw
                    // JSONException, which the catch below turns into a toast.
                    JSONObject jsonObject = new JSONObject ().put ("game_name","Matching Pairs");
                    sendPOSTRequest(jsonObject);
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
                Toast.makeText(MainMenuActivity.this, String.format(getString(R.string.exception_err_msg),"in requesting rank data"), Toast.LENGTH_SHORT).show ();
            }
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            startPrevActivity();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Makes the rankings view visible and fills the rank_msg format string with the rank text from
     * the server.
     */
    private void setRank(String rank) {
        TextView rankTV = findViewById(R.id.rankings);
        rankTV.setVisibility(View.VISIBLE);
        rankTV.setText(String.format(getString(R.string.rank_msg),rank));
    }

    /**
     * Posts the body to the API base url plus /rankings, keeping a progress dialog up until a
     * response or error arrives; on success it toasts the message and calls setRank.
     */
    public void sendPOSTRequest(JSONObject jsonObject) {
        String url = String.format("%s/rankings", utils.getApiUrl(MainMenuActivity.this));
        final AlertDialog dialog = utils.showProgressDialog(MainMenuActivity.this, "Getting your rank please wait").create();
        dialog.show();

        // The request queue is created on the first call and reused after it.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        JsonObjectRequest request = new JsonObjectRequest (Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    dialog.cancel ();
                    // A reply without status, message or rank makes get/getString throw, so it
                    // lands in the catch and shows the generic connection message instead.
                    if (response.get("status").equals("success")) {
                        Toast.makeText(MainMenuActivity.this, response.getString("message"), Toast.LENGTH_SHORT).show ();
                        setRank(response.getString("rank"));
                    } else {
                        Toast.makeText(MainMenuActivity.this, response.getString("message"), Toast.LENGTH_LONG).show ();
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    Toast.makeText(MainMenuActivity.this, "Unable to connect Please try again later", Toast.LENGTH_LONG).show ();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors only close the dialog; the user gets no message.
                dialog.cancel ();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                UserLogin userLogin = new UserLogin(getApplication());
                String uniqueCode = userLogin.getUniqueCode(MainMenuActivity.this);
                String token = userLogin.getToken(uniqueCode);
                params.put("Authorization", String.format("Token %s", token));
                return params;
            }
        };
        // 10,000 ms timeout per attempt, with Volley's default retry count and backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setTag (TAG);
        requestQueue.add(request);
    }

}
