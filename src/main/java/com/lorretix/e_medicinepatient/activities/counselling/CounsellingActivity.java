/*
 * Lists doctors with their counselling files of one kind, taken from the "option" extra such as
 * "video" or "text", fetched from the server, and falls back to files already saved on the device.
 * onCreate wires the views and a download-complete receiver, then startAsyncRunner either shows
 * saved files through showOfflineList or fetches through sendGETRequest. A successful response is
 * parsed by addCounsellingData into two doctor lists and two ID-keyed file maps, and doctorsList
 * turns these into the groups and children of the expandable list. Tapping a doctor opens a dialog
 * of that doctor's files. The option string drives the server filter, the offline folder path and
 * the viewer choice.
 */
package com.lorretix.e_medicinepatient.activities.counselling;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.lorretix.e_medicinepatient.R;
import com.lorretix.e_medicinepatient.adapters.CounsellingAdapter;
import com.lorretix.e_medicinepatient.adapters.ExpandableListAdapter;
import com.lorretix.e_medicinepatient.adapters.OfflineViewAdapter;
import com.lorretix.e_medicinepatient.render.MainActivity;
import com.lorretix.e_medicinepatient.render.VideoActivity;
import com.lorretix.e_medicinepatient.utils.UserLogin;
import com.lorretix.e_medicinepatient.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CounsellingActivity extends AppCompatActivity {

    /**
     * Also tags the counselling request inside the Volley queue.
     */
    public final String TAG = this.getClass().getSimpleName();
    IntentFilter downloadFilter;
    DownloadManager downloadManager;
    ShimmerFrameLayout shimmerFrameLayout;
    SwipeRefreshLayout swipeRefreshLayout;
    List<String> listDataHeader;
    ExpandableListAdapter listAdapter;
    /**
     * Read from the launching intent; stays null when the intent carries no extras.
     */
    String option;
    ExpandableListView expListView;
    ListView offlineViewLv;
    TextView tvNoFilesAvailable;

    /**
     * Adapter of the most recently opened file dialog, kept so the download receiver can redraw
     * it.
     */
    CounsellingAdapter adapter;
    /**
     * Doctors from "other_doctors", shown as group 1; the map below holds each one's filtered
     * files by doctor ID.
     */
    List<Counsellor> othercounsellors = new ArrayList<>();
    LongSparseArray<List<CounsellorData>> othercounsellorArray = new LongSparseArray<>();
    /**
     * Doctors from "allotted_doctors", shown as group 0; the map below holds each one's filtered
     * files by doctor ID.
     */
    List<Counsellor> counsellors = new ArrayList<>();
    LongSparseArray<List<CounsellorData>> counsellorArray = new LongSparseArray<>();

    RequestQueue requestQueue;
    /**
     * Maps each group header text to its doctors; rebuilt by doctorsList on every successful
     * fetch.
     */
    HashMap<String, List<Counsellor>> listDataChild;

    /**
     * On a finished download, redraws the file dialog and queries DownloadManager by the
     * download's ID; any status other than success shows a toast with the status and reason codes.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                adapter.notifyDataSetChanged();
                // A missing extra gives ID 0.
                Long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor c = downloadManager.query(query);
                if (c.moveToFirst()) {
                    int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    if (status != DownloadManager.STATUS_SUCCESSFUL) {
                        int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                        Toast.makeText(context, String.format(Locale.ENGLISH, "Download not correct, status [%d] reason [%d]", status, reason), Toast.LENGTH_SHORT).show();
                    }
                }
                // The cursor is closed whether or not a row was found.
                c.close();
            }
        }
    };
    /**
     * Resource format string that callers fill with a short phrase saying where the error
     * happened.
     */
    String errMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_counselling);

        // Any exception during setup is logged to Crashlytics and reported by toast, and the
        // remaining setup steps are skipped.
        try {
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
            setTitle("Counselling");

            downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            expListView = findViewById(R.id.lvExp);
            offlineViewLv = findViewById(R.id.offline_counselling);
            tvNoFilesAvailable = findViewById(R.id.counselling_files);
            swipeRefreshLayout = findViewById(R.id.swipe);
            shimmerFrameLayout = findViewById(R.id.shimmer_view_container);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = displayMetrics.widthPixels;

            errMsg = getString(R.string.exception_err_msg);
            // Places the expand indicator near the right edge, from 50dp to 10dp in from it; for
            // example, at density 2 on a 1080 px screen the bounds are 980 and 1060.
            expListView.setIndicatorBounds(width - GetPixelFromDips(50), width - GetPixelFromDips(10));
            Bundle extras = getIntent().getExtras();
            if (extras != null)
                option = extras.getString("option");
            downloadFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

            // Registered for the whole life of the activity and unregistered in onDestroy.
            registerReceiver(receiver, downloadFilter);
            setExpandableViewListener();
            startAsyncRunner();
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The pull spinner is hidden at once; the shimmer started by sendGETRequest,
                    // or the offline list, shows progress instead.
                    swipeRefreshLayout.setRefreshing(false);
                    startAsyncRunner();
                }
            });
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            Toast.makeText(CounsellingActivity.this, String.format(errMsg, "in requesting counselling data"), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    public void onDestroy() {
        // A stopped screen keeps its request, whose callbacks end the shimmer; a destroyed one
        // cancels it.
        if (requestQueue != null)
            requestQueue.cancelAll(TAG);
        if (receiver != null) {
            // Nulling the field makes a repeated onDestroy skip the unregister call.
            unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow, like back, goes to the options screen.
            case android.R.id.home:
                startPrevActivity();
                break;
            default:
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Converts dips to pixels by scaling with the screen density and adding 0.5 before truncating,
     * so the result rounds to nearest; 10 at density 1.5 gives 15.5, which becomes 15.
     */
    public int GetPixelFromDips(float pixels) {
        // Get the screen's density scale
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (pixels * scale + 0.5f);
    }

    private void setExpandableViewListener() {

        // Listview on child click listener
        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                String doctorName;
                long doctorID;
                List<CounsellorData> counsellorData;

                // Group 0 is always "My Doctors" because doctorsList adds it first, so its IDs are
                // looked up in counsellorArray; any other group is "Other Doctors" and uses
                // othercounsellorArray.
                if (groupPosition == 0) {
                    doctorName = listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition).getDoctorName();
                    doctorID = listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition).getDoctorID();
                    counsellorData = counsellorArray.get(doctorID);
                } else {
                    doctorName = listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition).getDoctorName();
                    doctorID = listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition).getDoctorID();
                    counsellorData = othercounsellorArray.get(doctorID);
                }
                LayoutInflater inflate = getLayoutInflater();
                View mView = inflate.inflate(R.layout.counsellor_file_list, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(CounsellingActivity.this);
                dialogBuilder.setView(mView);
                dialogBuilder.setCancelable(false);
                // A doctor with no files of the chosen kind gets the error text instead of a list.
                if (counsellorData.size() > 0) {
                    dialogBuilder.setTitle(String.format("Available Files from %s", doctorName));
                    ListView filesList = mView.findViewById(R.id.filesList);
                    filesList.setVisibility(View.VISIBLE);
                    // Kept in the field so the download receiver refreshes this dialog's list.
                    adapter = new CounsellingAdapter(CounsellingActivity.this, counsellorData);
                    filesList.setAdapter(adapter);
                } else {
                    TextView errTv = mView.findViewById(R.id.err_tv);
                    errTv.setVisibility(View.VISIBLE);
                }
                dialogBuilder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                AlertDialog alertDialog = dialogBuilder.create();
                alertDialog.show();
                return false;
            }
        });
    }

    /**
     * Builds the group headers and children. "My Doctors" is always added even when empty, while
     * "Other Doctors" is added only when there are other doctors. Both child lists are fresh
     * copies, so the next fetch clearing the fields does not empty data the list adapter still
     * holds.
     */
    private void doctorsList(List counsellor, List othercounsellor) {
        listDataHeader = new ArrayList<>();
        listDataChild = new HashMap<>();

        listDataHeader.add("My Doctors");
        if (othercounsellor != null && othercounsellor.size() > 0)
            listDataHeader.add("Other Doctors");
        List<Counsellor> alotted = new ArrayList<>();
        for (int i = 0; i < counsellor.size(); i++) {
            alotted.add((Counsellor) counsellor.get(i));
        }
        listDataChild.put(listDataHeader.get(0), alotted); // Header, Child data
        if (othercounsellor != null && othercounsellor.size() > 0) {

            List<Counsellor> other = new ArrayList<>();
            for (int i = 0; i < othercounsellor.size(); i++) {
                other.add((Counsellor) othercounsellor.get(i));
            }
            listDataChild.put(listDataHeader.get(1), other);
        }
    }

    @Override
    public void onBackPressed() {
        startPrevActivity();
    }

    /**
     * Starts the options screen and finishes this one, so this screen is not left on the back
     * stack.
     */
    public void startPrevActivity() {
        Intent prevIntent = new Intent(CounsellingActivity.this, CounsellingOptionsActivity.class);
        startActivity(prevIntent);
        finish();
    }

    /**
     * Non-cancelable message dialog whose OK shows the saved files before closing.
     */
    private void showErrorDialog(String err) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(CounsellingActivity.this);
        dialogBuilder.setMessage(err);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showOfflineList();
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Picks the data source by network state: offline hides the doctor list and shows saved files,
     * online hides the offline views and fetches from the server.
     */
    public void startAsyncRunner() {
        Utils utils;
        try {
            utils = new Utils();
            if (!utils.isNetworkAvailable(this)) {
                expListView.setVisibility(View.GONE);
                showOfflineList();
            } else {
                tvNoFilesAvailable.setVisibility(View.GONE);
                expListView.setVisibility(View.VISIBLE);
                offlineViewLv.setVisibility(View.GONE);
                sendGETRequest();
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            Toast.makeText(CounsellingActivity.this, String.format(errMsg, "in requesting counselling data"), Toast.LENGTH_SHORT).show();
        }
    }

    public void sendGETRequest() {
        Utils utils = new Utils();
        // Endpoint is the configured API base with "/counselling" appended.
        String url = String.format("%s/counselling", utils.getApiUrl(CounsellingActivity.this));
        // The shimmer placeholder replaces the list until a response or error arrives; both
        // callbacks undo this.
        shimmerFrameLayout.setVisibility(View.VISIBLE);
        shimmerFrameLayout.startShimmer();
        expListView.setVisibility(View.INVISIBLE);

        // The queue is made on the first call and kept for later refreshes and for onDestroy to
        // cancel.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        shimmerFrameLayout.stopShimmer();
                        shimmerFrameLayout.setVisibility(View.GONE);
                        expListView.setVisibility(View.VISIBLE);

                        try {
                            // "success" rebuilds the list, "failed" toasts the server message, and
                            // any other status shows the first entry of the "detail" array in a
                            // dialog that leads to the offline list. A missing key throws and
                            // lands in the catch below.
                            switch (response.getString("status")) {
                                case "success":
                                    Toast.makeText(CounsellingActivity.this, "Fetch Successful", Toast.LENGTH_SHORT).show();
                                    // All four collections are emptied first so a refresh does not
                                    // duplicate doctors.
                                    counsellors.clear();
                                    counsellorArray.clear();
                                    othercounsellors.clear();
                                    othercounsellorArray.clear();
                                    if (response.has("allotted_doctors")) {
                                        // The value is read as a string and parsed again into an
                                        // array.
                                        JSONArray jsonArr = new JSONArray(response.getString("allotted_doctors"));
                                        addCounsellingData(jsonArr, counsellors, counsellorArray);
                                    }
                                    if (response.has("other_doctors")) {
                                        JSONArray jsonArr = new JSONArray(response.getString("other_doctors"));
                                        addCounsellingData(jsonArr, othercounsellors, othercounsellorArray);
                                    }
                                    doctorsList(counsellors, othercounsellors);
                                    listAdapter = new ExpandableListAdapter(CounsellingActivity.this, listDataHeader, listDataChild);
                                    expListView.setAdapter(listAdapter);
                                    // Each group is expanded only when its map holds doctors.
                                    if (counsellorArray.size() > 0) {
                                        expListView.expandGroup(0);
                                    }
                                    if (othercounsellorArray.size() > 0) {
                                        expListView.expandGroup(1);
                                    }
                                    break;
                                case "failed":
                                    Toast.makeText(CounsellingActivity.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                                    break;
                                default:
                                    JSONArray error_obj = response.getJSONArray("detail");
                                    String error_string = error_obj.getString(0);
                                    showErrorDialog(error_string);
                            }
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                            Toast.makeText(CounsellingActivity.this, "Unable to add counselling data", Toast.LENGTH_LONG).show();
                        }

                    }
                }, new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network or HTTP error falls back to the saved files.
                        shimmerFrameLayout.stopShimmer();
                        shimmerFrameLayout.setVisibility(View.GONE);
                        expListView.setVisibility(View.VISIBLE);
                        showOfflineList();
                        Toast.makeText(CounsellingActivity.this, "Unable to connect. Please try again", Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> params = new HashMap<>();
                UserLogin userLogin = new UserLogin(getApplication());

                // Volley calls this when it sends the request, so the token is read from UserLogin
                // for this device's unique code at that moment.
                params.put("Authorization", String.format("Token %s", userLogin.getToken(userLogin.getUniqueCode(CounsellingActivity.this))));
                return params;
            }
        };
        // set a longer timeout
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // onDestroy cancels by this tag.
        jsonObjectRequest.setTag(TAG);
        // Adding request to request queue
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Lists files saved under the app's external files folder in ".counselling/<option>", for
     * example ".counselling/video"; a missing or empty folder shows the no-files text instead.
     */
    private void showOfflineList() {
        try {
            File offlineDir = new File(getExternalFilesDir(null), String.format(".counselling%s%s", File.separatorChar, option));
            final ArrayList<String> files = new ArrayList<>();
            // Because of the "||", list() is only called once the folder is known to exist.
            if (!offlineDir.exists() || offlineDir.list().length == 0) {
                tvNoFilesAvailable.setVisibility(View.VISIBLE);
            } else {
                tvNoFilesAvailable.setVisibility(View.GONE);
                File list[] = offlineDir.listFiles();
                for (File f : list) {
                    files.add(f.getPath());
                }

                offlineViewLv.setVisibility(View.VISIBLE);
                OfflineViewAdapter offlineViewAdapter = new OfflineViewAdapter(this, files);
                offlineViewLv.setAdapter(offlineViewAdapter);
                offlineViewLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Existence is checked again at tap time, since the file may have been
                        // removed after the list was built; "text" opens as PDF and any other
                        // option as video.
                        File file = new File(files.get(position));
                        if (option != null && file.exists()) {
                            if (option.equals("text")) {
                                openPdf(file);
                            } else {
                                openVideo(file);
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            Toast.makeText(CounsellingActivity.this, String.format(errMsg, "in counselling"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * From API 21 up, hands the option, path and layout 0 to the in-app viewer and finishes this
     * screen; below that, asks the system to view the file as "application/pdf" and stays here.
     */
    private void openPdf(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(CounsellingActivity.this, MainActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("option", option);
            bundle.putString("file", file.getPath());
            bundle.putInt("layout", 0);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "application/pdf");
            startActivity(intent);
        }
    }

    private void openVideo(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(CounsellingActivity.this, VideoActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("option", option);
            bundle.putString("file", file.getPath());
            bundle.putInt("layout", 0);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "video/*");
            startActivity(intent);
        }
    }

    /**
     * Appends each doctor to counsellors once that doctor's option-matching files are stored under
     * its ID, so every listed doctor has a file list. The caller clears both collections first.
     */
    void addCounsellingData(JSONArray jsonArr, List<Counsellor> counsellors, LongSparseArray<List<CounsellorData>> counsellorArray) {
        // An exception stops the loop, and doctors already added stay in both collections.
        try {
            // for each doctor
            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject jsonObj = jsonArr.getJSONObject(i);
                JSONArray files = jsonObj.getJSONArray("counsellors");
                List<CounsellorData> counsellorData = new ArrayList<>();

                // for each file of a doctor
                for (int j = 0; j < files.length(); j++) {
                    JSONObject counsellingObj = files.getJSONObject(j);
                    String fileType = counsellingObj.getString("file_type");
                    // Exact, case-sensitive match against the server's file_type. With option
                    // "video", a doctor with one video and one text file keeps only the video, and
                    // a doctor with no match is still listed with an empty file list.
                    if (option.equals(fileType))
                        counsellorData.add(new CounsellorData(counsellingObj.getLong("id"), counsellingObj.getString("content"), counsellingObj.getString("file_type")));
                }
                // A repeated doctor_id replaces the earlier file list in the map, while the doctor
                // is listed twice.
                counsellorArray.put(jsonObj.getLong("doctor_id"), counsellorData);
                counsellors.add(new Counsellor(jsonObj.getString("doctor_name"), jsonObj.getLong("doctor_id")));
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            Toast.makeText(CounsellingActivity.this, String.format(errMsg, "in counselling"), Toast.LENGTH_SHORT).show();
        }
    }
}
