/*
 * Plays a user's masker audio clips while counting down a daily therapy allowance, and stores
 * usage rows and the remaining time in the local greenDAO database. A background task loads the
 * user's maskers into song_list, optionally filtered by the option number passed in the intent.
 * The list view, the player and the usage-tracking methods all index that list through the shared
 * pos field. Starting playback opens a MaskerUsage row and a one-second Timer that lowers
 * time_remain. Pausing, losing audio focus, switching clips or destroying the activity closes that
 * row and saves time_remain to today's PrescriptionData. Maskers can be replaced through a server
 * request, and two broadcast receivers encrypt finished downloads and hold the music volume inside
 * the prescribed range.
 */
package com.lorretix.e_medicinepatient.activities.masking;

import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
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
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorretix.e_medicinepatient.R;
import com.lorretix.e_medicinepatient.adapters.MaskingAdapter;
import com.lorretix.e_medicinepatient.models.Masker;
import com.lorretix.e_medicinepatient.models.MaskerDao;
import com.lorretix.e_medicinepatient.models.MaskerUsage;
import com.lorretix.e_medicinepatient.models.MaskerUsageDao;
import com.lorretix.e_medicinepatient.models.Prescription;
import com.lorretix.e_medicinepatient.models.PrescriptionDao;
import com.lorretix.e_medicinepatient.models.PrescriptionData;
import com.lorretix.e_medicinepatient.models.PrescriptionDataDao;
import com.lorretix.e_medicinepatient.receivers.MusicIntentReceiver;
import com.lorretix.e_medicinepatient.services.AppService;
import com.lorretix.e_medicinepatient.utils.App;
import com.lorretix.e_medicinepatient.utils.EncryptDecryptUtils;
import com.lorretix.e_medicinepatient.utils.FileUtils;
import com.lorretix.e_medicinepatient.utils.UserLogin;
import com.lorretix.e_medicinepatient.utils.Utils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.greenrobot.greendao.query.QueryBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class MaskingActivity extends AppCompatActivity implements AudioManager.OnAudioFocusChangeListener, View.OnClickListener {
    /**
     * Static so that the static isHeadphonesPlugged can read it; it stays null until onCreate
     * assigns it.
     */
    static AudioManager audioManager;
    DownloadManager downloadManager;
    IntentFilter filter;
    IntentFilter downloadFilter;
    IntentFilter volumeChangeFilter;
    MaskingAdapter adapter;
    MaskerDao maskerDao;
    private MusicIntentReceiver myReceiver;
    private MediaPlayer mediaPlayer;
    /**
     * Index into song_list of the current masker. The value -1 means none has been chosen yet, so
     * onResume does not restart playback.
     */
    int pos = -1;
    /**
     * Masker category taken from the intent extra "option", or -1 when there are no extras. The
     * values 2 and 3 show the replace button, and the value is also sent in the replace request.
     */
    int option = -1;
    /**
     * Start timestamp of the currently open usage row. updateMaskerUsage matches on this exact
     * string to find the row to close, so it must be the value that setMaskerUsage stored most
     * recently.
     */
    String start_date_time;
    Utils utils = new Utils();
    /**
     * Upper bound that volumeChangeReceiver enforces on the music stream; onCreate derives it from
     * the prescription.
     */
    int maxVolume;
    int minVolume;
    /**
     * Names from the most recent successful replacement, shown in the "New Maskers" dialog.
     */
    ArrayList<String> newMaskers = new ArrayList<>();
    public final String TAG = getClass().getSimpleName();
    /**
     * Filled by AsyncTaskRunner on a background thread; it is null until that task has run.
     */
    ArrayList<Masker> song_list;
    /**
     * Milliseconds of therapy left today. It stays null until the first startTimer, each timer
     * tick subtracts 1000, and onDestroy treats non-null as a sign that playback has started.
     */
    Long time_remain;
    /**
     * Current position and duration in milliseconds. UpdateSongTime refreshes startTime every 100
     * ms, and forward and rewind step from it.
     */
    private double startTime = 0;
    private double finalTime = 0;
    private Handler myHandler = new Handler();
    /**
     * Seek steps of 5 seconds used by the forward and rewind buttons.
     */
    private int forwardTime = 5000;
    private int backwardTime = 5000;
    /**
     * Mirrors whether the play button shows pause. onClick toggles on this flag instead of asking
     * the player.
     */
    boolean play = false;
    int volume = 0;
    /**
     * Created lazily on the first replace request; onStop cancels requests by TAG through it.
     */
    RequestQueue requestQueue;
    private TextView timerTv;
    Timer timer;
    MyTimerTask myTimerTask;
    ListView maskersLv;
    private TextView totaltimeTv, soundTv, soundTypeTv;
    private TextView runtimeTv;
    SeekBar seekbar;
    private ImageButton forwardBtn, playBtn, rewindBtn;
    /**
     * Masker ids selected when the replace button was pressed. The confirm dialog reads them later
     * to build the request.
     */
    List<Integer> toReplace;
    FloatingActionButton replace_maskersFb;

    @Override
    public void onBackPressed() {
        // Back always goes to the options screen and closes this one, rather than popping the back
        // stack.
        startActivity(new Intent(this, MaskingOptionsActivity.class));
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (requestQueue != null) {
            // Drops pending replace requests, which are tagged in sendPOSTRequest, so their
            // callbacks do not touch this activity after it stops.
            requestQueue.cancelAll(TAG);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Audio focus loss codes, including transient and "can duck" losses, are negative, so
        // every kind of loss pauses playback fully.
        if (focusChange <= 0) {
            // The timer is cancelled before the save, so a tick cannot change time_remain after it
            // has been written.
            if (timer != null) timer.cancel();
            if (time_remain != null) setPrescriptionData();
            Log.i("audio focus", "pause");
            if (mediaPlayer != null) {
                play = false;
                mediaPlayer.pause();
                playBtn.setImageResource(R.drawable.ic_play);
                String finalDateTime = utils.convertDatetoString(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
                updateMaskerUsage(pos, finalDateTime);
            }
        } else {
            Log.i("audio focus", "play");
            if (mediaPlayer != null) {
                // Resumes from the spot where playback paused, then opens a new usage row and
                // restarts the countdown to match the pause path.
                int current = mediaPlayer.getCurrentPosition();
                mediaPlayer.seekTo(current);
                mediaPlayer.start();
                play = true;
                playBtn.setImageResource(R.drawable.ic_pause);
                setMaskerUsage(pos, "");
                startTimer();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Saves the countdown and closes the usage row before the player is released; a player
        // still preparing, before any countdown, has no row and is only released. Each
        // receiver is set to null after unregistering, so a second pass skips it.
        if (time_remain != null) {
            setPrescriptionData();
            // stopPlayer closes the usage row with an end time before it releases the player.
            stopPlayer();
        } else if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        if (myReceiver != null) {
            unregisterReceiver(myReceiver);
            myReceiver = null;
        }
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        if (volumeChangeReceiver != null) {
            unregisterReceiver(volumeChangeReceiver);
            volumeChangeReceiver = null;
        }
        if (timer != null) {
            timer.cancel();
        }
        if (audioManager != null) {
            // Abandoning focus stops further onAudioFocusChange callbacks once the activity is
            // gone.
            audioManager.abandonAudioFocus(this);
        }
        super.onDestroy();
    }

    private void stopPlayer() {
        // After release the field is set to null, so later null checks see that no player exists.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            String finalDateTime = utils.convertDatetoString(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
            Log.i("on pause End time ", finalDateTime);
            updateMaskerUsage(pos, finalDateTime);
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * On API 23 and above, this scans every output device for wired headphones, a wired headset or
     * a USB headset. On older versions it reports a headset whenever the speakerphone is off.
     * Before onCreate sets audioManager, it returns false.
     */
    public static boolean isHeadphonesPlugged() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioDeviceInfo[] audioDevices = new AudioDeviceInfo[0];
            if (audioManager != null) {
                audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
            }
            for (AudioDeviceInfo deviceInfo : audioDevices) {
                if (deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || deviceInfo.getType() == AudioDeviceInfo.TYPE_USB_HEADSET) {
                    return true;
                }
            }
        } else {
            if (audioManager != null) {
                return !audioManager.isSpeakerphoneOn();
            }
        }
        return false;
    }

    public static boolean isBluetoothHeadsetConnected() {
        // The adapter is null on devices without Bluetooth. The method returns true only when
        // Bluetooth is on and the headset profile is connected.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()
                && mBluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED;
    }

    @Override
    public void onResume() {
        // These checks run on every resume. A missing Bluetooth headset, or a stored time_left of
        // 0 for today, sends the user back to the options screen.
        if (!isBluetoothHeadsetConnected()) {
            Toast.makeText(MaskingActivity.this, "Please connect bluetooth headphones", Toast.LENGTH_SHORT).show();
            startPrevActivity();
        }
        startService(new Intent(getBaseContext(), AppService.class));

        if (!hasTimeLeft()) {
            Toast.makeText(this, "Your have already taken masking therapy for the day", Toast.LENGTH_SHORT).show();
            startPrevActivity();
        }
        // A null player means this is the first resume or the player was released. The download
        // and volume receivers are registered here and unregistered in onDestroy.
        if (mediaPlayer == null) {
            downloadFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            registerReceiver(receiver, downloadFilter);
            volumeChangeFilter = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
            registerReceiver(volumeChangeReceiver, volumeChangeFilter);
            if (timer != null) timer.cancel();
            // On the first resume pos is -1, so nothing plays until the user picks a masker; later
            // resumes restart the masker at pos.
            if (pos != -1)
                startPlayer(pos);
        }
        super.onResume();
    }

    public void startPrevActivity() {
        startActivity(new Intent(MaskingActivity.this, MaskingOptionsActivity.class));
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow behaves like back. Every item reports as handled because the method
        // returns true.
        if (item.getItemId() == android.R.id.home) {
            startPrevActivity();
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_masking);
        setTitle("Masking Therapy");
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        maskersLv = findViewById(R.id.maskerList);
        seekbar = findViewById(R.id.seekbar);
        // The seek bar only displays progress; seeking uses the forward and rewind buttons.
        seekbar.setClickable(false);
        forwardBtn = findViewById(R.id.forward);
        playBtn = findViewById(R.id.play);
        rewindBtn = findViewById(R.id.rewind);
        runtimeTv = findViewById(R.id.runTime);
        totaltimeTv = findViewById(R.id.totalTime);
        soundTv = findViewById(R.id.soundInfo);
        soundTypeTv = findViewById(R.id.artist);
        timerTv = findViewById(R.id.timer);
        replace_maskersFb = findViewById(R.id.remove_maskers);
        try {
            // getVolume calls prescriptions.get(0), so an empty prescription table throws here.
            // The catch below then skips the rest of the setup.
            volume = getVolume();
            minVolume = 1;
            // Prescribed volume levels below 15 become the cap as they are, and 15 or more cap at
            // 15. For example, 10 gives maxVolume 10, and 20 gives 15.
            if (volume < 15) {
                maxVolume = volume;
            } else {
                maxVolume = 15;
            }
            maskerDao = ((App) getApplication()).getDaoSession().getMaskerDao();
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Focus changes for the music stream arrive at onAudioFocusChange.
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            // The receiver is kept in a field so that onDestroy can unregister it.
            registerReceiver(myReceiver = new MusicIntentReceiver(this), filter);

            final AsyncTaskRunner asyncTaskRunner = new AsyncTaskRunner(this);
            Bundle extras = getIntent().getExtras();
            // With extras, the option travels as a string and is parsed in doInBackground. A
            // missing "option" key reads as 0. Without extras the task gets no parameters and
            // falls back to all of the user's maskers.
            if (extras != null) {
                option = extras.getInt("option");
                asyncTaskRunner.execute(String.valueOf(option));
            } else {
                asyncTaskRunner.execute();
            }
            // Only options 2 and 3 offer replacement.
            if (option == 2 || option == 3) {
                replace_maskersFb.show();
            }
            replace_maskersFb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The checks run in order: a non-empty selection, then network access, then no
                    // active playback. Only after all three pass is a stopped player released and
                    // the confirm dialog shown.
                    toReplace = adapter.getSelectedMaskers();
                    if (toReplace.isEmpty()) {
                        Toast.makeText(MaskingActivity.this, "Please select atleast one masker to replace", Toast.LENGTH_LONG).show();
                    } else if (!utils.isNetworkAvailable(MaskingActivity.this)) {
                        Toast.makeText(MaskingActivity.this, "Please connect to the internet and try again", Toast.LENGTH_LONG).show();
                    } else if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        Toast.makeText(MaskingActivity.this, getString(R.string.masker_update_error), Toast.LENGTH_LONG).show();
                    } else {
                        if (mediaPlayer != null) {
                            mediaPlayer.stop();
                            mediaPlayer.release();
                            mediaPlayer = null;
                        }
                        showDeleteDialog();
                    }
                }
            });
            // Wires the list item clicks and the three player buttons; it needs the views found
            // above.
            startListener();

        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            Toast.makeText(this, String.format(getString(R.string.exception_err_msg), "in playing maskers"), Toast.LENGTH_SHORT).show();
        }
    }

    private void showDeleteDialog() {
        // On "Yes" this builds the request body from the latest prescription's id, the selected
        // ids joined by commas, and the option. For example, the selection [4, 7] becomes "4,7".
        // With no prescription, requireNonNull throws, the error is logged and no request is sent.
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.final_replace_maskers))
                .setTitle("Replace Maskers")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        JSONObject requestData = new JSONObject();
                        try {
                            final Prescription prescription = getLatestPrescription();
                            requestData.put("prescription", Objects.requireNonNull(prescription).getPrescription_id());
                            String maskers_list = TextUtils.join(",", toReplace);
                            requestData.put("maskers_list", maskers_list);
                            requestData.put("option", option);
                            sendPOSTRequest(requestData);
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    public void sendPOSTRequest(JSONObject requestData) {
        // The endpoint is the configured API base URL followed by "/update/maskers".
        String url = String.format("%s/update/maskers", utils.getApiUrl(this));
        // The progress dialog stays up until the response or the error listener cancels it.
        final AlertDialog.Builder dialog = utils.showProgressDialog(this, "Updating Maskers");
        final AlertDialog alertDialog = dialog.create();
        alertDialog.show();
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);

        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, requestData,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Only a "success" status changes local data and lists the new maskers.
                            // Old maskers are removed before the new ones are inserted, and the
                            // list is then reloaded for the same option.
                            if (response.getString("status").equals("success")) {
                                deleteMaskers(requestData);
                                addMaskers(response);
                            }
                            Toast.makeText(MaskingActivity.this, response.getString("message"), Toast.LENGTH_LONG).show();
                            alertDialog.cancel();
                            // The masker list is reloaded for the same option whatever the status,
                            // so the screen reflects any changes made to the database.
                            final AsyncTaskRunner asyncTaskRunner = new AsyncTaskRunner(MaskingActivity.this);
                            asyncTaskRunner.execute(String.valueOf(option));
                            if (response.getString("status").equals("success"))
                                utils.messageDialog(MaskingActivity.this, String.format(getString(R.string.added_maskers), TextUtils.join("\n", newMaskers)), "New Maskers");
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                            Toast.makeText(MaskingActivity.this, "Unable to connect Please try again later", Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                alertDialog.cancel();
                Toast.makeText(MaskingActivity.this, "Unable to connect Please try again later", Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                UserLogin userLogin = new UserLogin(getApplication());
                headers.put("Authorization", String.format("Token %s", userLogin.getToken(userLogin.getUniqueCode(MaskingActivity.this))));
                return headers;
            }
        };
        // Allows 10 seconds per attempt, with Volley's default retry count and backoff multiplier.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        postRequest.setTag(TAG);
        requestQueue.add(postRequest);

    }

    private void deleteMaskers(JSONObject requestData) {
        // Splits the same comma-joined ids that were sent in the request. It removes each matching
        // masker's local file when present, then deletes all matched rows in one transaction.
        try {
            String masker_ids = requestData.getString("maskers_list");
            String[] ids = masker_ids.split(",");
            List<Masker> oldMaskers = maskerDao.queryBuilder().where(MaskerDao.Properties.MaskerID.in((Object[]) ids)).list();
            for (Masker oldMasker : oldMaskers) {
                if (oldMasker.getFilePath() != null) {
                    File file = new File(oldMasker.getFilePath());
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
            maskerDao.deleteInTx(oldMaskers);
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    private void addMaskers(JSONObject data) {
        // Inserts each entry of "new_maskers" for the current user and the returned prescription.
        // The new rows get no file path, so startPlayer streams them from their URL.
        final UserLogin user = new UserLogin(getApplication());
        String user_code = user.getUniqueCode(MaskingActivity.this);
        // Cleared first so the dialog lists only this batch. If parsing fails part-way, the rows
        // inserted before the failure stay in the database.
        newMaskers.clear();
        try {
            Long prescription_id = data.getLong("prescription");
            JSONArray maskers = data.getJSONArray("new_maskers");
            for (int i = 0; i < maskers.length(); i++) {
                JSONObject masker = maskers.getJSONObject(i);
                Masker newMasker = new Masker();
                String name = masker.getString("name");
                newMasker.setName(name);
                newMaskers.add(name);
                newMasker.setMaskerID(masker.getInt("id"));
                newMasker.setAmplitude(masker.getInt("amplitude"));
                newMasker.setCategory(masker.getString("category"));
                newMasker.setOption(masker.getInt("options"));
                newMasker.setFileUrl(masker.getString("file"));
                newMasker.setUser(user_code);
                newMasker.setPrescription_id(prescription_id);
                maskerDao.insert(newMasker);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    private Prescription getLatestPrescription() {
        Utils utils = new Utils();
        PrescriptionDao prescriptionDao = utils.getDaoSession(getApplication()).getPrescriptionDao();
        // Takes the row with the highest local Id, or returns null when the table is empty.
        List<Prescription> prescriptions = prescriptionDao.queryBuilder().orderDesc(PrescriptionDao.Properties.Id).limit(1).list();
        if (prescriptions.size() > 0) {
            return prescriptions.get(0);
        }
        return null;
    }

    private void setPrescriptionData() {
        // Saves time_remain to today's type-1 row for the latest prescription, inserting the row
        // on the first save of the day. With no prescription, requireNonNull throws and a toast is
        // shown.
        try {
            Utils utils = new Utils();
            List<PrescriptionData> prescriptionData = getPrescriptionData();
            PrescriptionDataDao prescriptionDataDao = utils.getDaoSession(getApplication()).getPrescriptionDataDao();
            String currentDate = utils.convertDatetoString(System.currentTimeMillis(), "yyyy-MM-dd");
            Long id = Objects.requireNonNull(getLatestPrescription()).getPrescription_id();
            if (prescriptionData.size() <= 0) {
                PrescriptionData data = new PrescriptionData();
                data.setDate(currentDate);
                data.setPrescriptionId(id);
                data.setTime_left(time_remain);
                data.setType(1);
                prescriptionDataDao.insert(data);
            } else {
                PrescriptionData data = prescriptionData.get(0);
                data.setTime_left(time_remain);
                prescriptionDataDao.update(data);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            Toast.makeText(this, String.format(getString(R.string.exception_err_msg), "in updating prescription"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns today's type-1 rows for the latest prescription, none when no prescription exists.
     */
    private List<PrescriptionData> getPrescriptionData() {
        Utils utils = new Utils();
        QueryBuilder<PrescriptionData> queryBuilder = utils.getDaoSession(getApplication()).getPrescriptionDataDao().queryBuilder();
        String date = utils.convertDatetoString(System.currentTimeMillis(), "yyyy-MM-dd");
        Prescription prescription = getLatestPrescription();
        if (prescription == null) return new ArrayList<>();
        Long id = prescription.getPrescription_id();
        return queryBuilder.orderDesc(PrescriptionDataDao.Properties.PrescriptionId).where(queryBuilder.and(PrescriptionDataDao.Properties.Date.eq(date), PrescriptionDataDao.Properties.PrescriptionId.eq(id), PrescriptionDataDao.Properties.Type.eq(1))).list();
    }

    private void startTimer() {
        // Only one Timer may tick at a time, and a cancelled Timer cannot schedule again, so a new
        // one is built on every call.
        if (timer != null) {
            timer.cancel();
        }
        // time_remain is loaded from the database only the first time; later calls continue from
        // the value in memory.
        if (time_remain == null) {
            time_remain = getRemainingTime();
        }
        timer = new Timer();
        myTimerTask = new MyTimerTask();
        // The first tick comes one second after scheduling, and then one every second.
        timer.schedule(myTimerTask, 1000, 1000);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.play:
                // With a player, this toggles between two paths. Pause stops and saves the
                // countdown and closes the usage row. Resume opens a new row and restarts the
                // countdown and the display. Without a player, it starts the first masker.
                if (mediaPlayer != null) {
                    if (play) {
                        if (timer != null) {
                            timer.cancel();
                            setPrescriptionData();
                        }
                        String finalDateTime = utils.convertDatetoString(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
                        updateMaskerUsage(pos, finalDateTime);
                        play = false;
                        mediaPlayer.pause();
                        playBtn.setImageResource(R.drawable.ic_play);
                    } else {
                        setMaskerUsage(pos, "");
                        play = true;
                        int current = mediaPlayer.getCurrentPosition();
                        mediaPlayer.seekTo(current);
                        mediaPlayer.start();
                        playBtn.setImageResource(R.drawable.ic_pause);
                        startTimer();
                        setTimer();
                    }
                } else {
                    pos = 0;
                    startPlayer(0);
                }
                break;
            case R.id.forward:
                // Skipping past the end jumps to the start. For example, startTime 12000 gives
                // 17000 when finalTime is 60000, but 0 when finalTime is 15000.
                int temp = (int) startTime;

                if (mediaPlayer != null) {
                    if ((temp + forwardTime) <= finalTime) {
                        startTime = startTime + forwardTime;
                        mediaPlayer.seekTo((int) startTime);
                    } else {
                        mediaPlayer.seekTo(0);
                    }
                }
                break;
            case R.id.rewind:
                temp = (int) startTime;
                if (mediaPlayer != null) {
                    // Rewinding before the start clamps to 0. For example, 12000 gives 7000, and
                    // 3000 gives 0.
                    if ((temp - backwardTime) > 0) {
                        startTime = startTime - backwardTime;
                        mediaPlayer.seekTo((int) startTime);
                    } else {
                        mediaPlayer.seekTo(0);
                    }
                }
                break;
        }
    }

    private boolean hasTimeLeft() {
        List<PrescriptionData> prescriptionData = getPrescriptionData();
        // Only a stored time_left of exactly 0 counts as done. No row for today, or a null
        // time_left, still means time is left.
        return prescriptionData.size() <= 0 || prescriptionData.get(0).getTime_left() == null || prescriptionData.get(0).getTime_left() != 0;
    }

    private long getRemainingTime() {
        // Uses the time stored for today if there is one. Otherwise it converts the prescription's
        // masking minutes to milliseconds, so 30 gives 1800000. With no prescription it returns 0.
        List<PrescriptionData> prescriptionData = getPrescriptionData();
        int maskingTime = 0;
        if (prescriptionData.size() > 0 && prescriptionData.get(0).getTime_left() != null) {
            return prescriptionData.get(0).getTime_left();
        } else {
            Prescription prescription = getLatestPrescription();
            if (prescription != null) {
                maskingTime = prescription.getMasking_time();
            }
        }
        return maskingTime * 60000;
    }

    private void startListener() {
        maskersLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stops the current clip and closes its open usage row before switching. The
                // start_date_time check skips the close when no row was ever opened.
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                }
                if (pos != -1 && start_date_time != null) {
                    String finalDateTime = utils.convertDatetoString(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
                    updateMaskerUsage(pos, finalDateTime);
                }
                pos = position;
                mediaPlayer = null;
                startPlayer(pos);
            }
        });
        playBtn.setOnClickListener(this);
        rewindBtn.setOnClickListener(this);
        forwardBtn.setOnClickListener(this);
    }

    private void setTimer() {
        // Requires a prepared player. Times show as minutes and zero-padded seconds, so 125000 ms
        // is "2:05". The display then refreshes through UpdateSongTime every 100 ms.
        finalTime = mediaPlayer.getDuration();
        startTime = mediaPlayer.getCurrentPosition();
        seekbar.setMax((int) finalTime);
        totaltimeTv.setText(
                String.format(Locale.getDefault(), "%d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes((long) finalTime),
                        TimeUnit.MILLISECONDS.toSeconds((long) finalTime) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) finalTime))
                ));
        runtimeTv.setText(
                String.format(Locale.getDefault(), "%d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes((long) startTime),
                        TimeUnit.MILLISECONDS.toSeconds((long) startTime) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) startTime))
                ));
        seekbar.setProgress((int) startTime);
        myHandler.postDelayed(UpdateSongTime, 100);
    }

    public int getVolume() {
        Utils utils = new Utils();
        PrescriptionDao prescriptionDao = utils.getDaoSession(getApplication()).getPrescriptionDao();
        List<Prescription> prescriptions = prescriptionDao.queryBuilder().orderDesc(PrescriptionDao.Properties.Id).limit(1).list();
        Prescription prescription = prescriptions.get(0);
        // The latest prescription's amplitude and frequency are passed to MaskerSound, which turns
        // them into a stream volume level.
        float amplitude = prescription.getMasking_amplitude();
        int frequency = prescription.getMasking_frequency();
        MaskerSound maskerSound = new MaskerSound();
        return maskerSound.getVolumeLevel(frequency, amplitude);
    }

    String getOption(int option) {
        // Maps 1, 2 and 3 to labels; any other option gives null.
        ArrayMap map = new ArrayMap();
        map.put(1, "Color");
        map.put(2, "Natural");
        map.put(3, "Uploaded");
        return (String) map.get(option);
    }

    private void setMaskerUsage(int pos, String endDateTime) {
        // Inserts a new usage row that starts now and stores that timestamp in start_date_time for
        // the later close. A non-empty endDateTime also sets the end, which updateMaskerUsage
        // relies on when it finds no open row.
        try {
            Masker masker = song_list.get(pos);
            Utils utils = new Utils();
            MaskerUsageDao maskerUsageDao = utils.getDaoSession(getApplication()).getMaskerUsageDao();
            MaskerUsage maskerUsage = new MaskerUsage();
            maskerUsage.setMaskerId((long) masker.getMaskerID());
            start_date_time = utils.convertDatetoString(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
            Log.i("Start date time", String.valueOf(start_date_time));
            maskerUsage.setStart_date_time(start_date_time);
            maskerUsage.setPrescription_id(masker.getPrescription_id());
            if (!endDateTime.isEmpty()) {
                maskerUsage.setEnd_date_time(endDateTime);
            }
            maskerUsageDao.insert(maskerUsage);
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            Toast.makeText(this, String.format(getString(R.string.exception_err_msg), "in setting masking data"), Toast.LENGTH_SHORT).show();
        }
    }

    private void updateMaskerUsage(int pos, String endDateTime) {
        try {
            Masker masker = song_list.get(pos);
            Utils utils = new Utils();
            MaskerUsageDao maskerUsageDao = utils.getDaoSession(getApplication()).getMaskerUsageDao();
            QueryBuilder<MaskerUsage> queryBuilder = maskerUsageDao.queryBuilder();
            // Looks for the open row, with a null end, for this masker, start time and
            // prescription. If none exists, it inserts a row with both times, which also replaces
            // start_date_time.
            List<MaskerUsage> maskerUsages = queryBuilder.where(queryBuilder.and(MaskerUsageDao.Properties.MaskerId.eq(masker.getMaskerID()), MaskerUsageDao.Properties.Start_date_time.eq(start_date_time), MaskerUsageDao.Properties.End_date_time.isNull(), MaskerUsageDao.Properties.Prescription_id.eq(masker.getPrescription_id()))).list();
            if (maskerUsages.size() > 0) {
                MaskerUsage maskerUsage = maskerUsages.get(0);
                maskerUsage.setEnd_date_time(endDateTime);
                maskerUsageDao.update(maskerUsage);
            } else {
                setMaskerUsage(pos, endDateTime);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            Toast.makeText(this, String.format(getString(R.string.exception_err_msg), "in updating masker usage"), Toast.LENGTH_SHORT).show();
        }
    }

    private void startPlayer(final int pos) {
        String name = song_list.get(pos).getName();
        final String fileName = song_list.get(pos).getFilePath();
        String option = getOption(song_list.get(pos).getOption());
        final String fileUrl = song_list.get(pos).getFileUrl();
        soundTv.setText(name);
        soundTypeTv.setText(option);
        // Each call builds a fresh player; callers release or drop the previous one first.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {
            File file = null;
            if (fileName != null) {
                file = new File(fileName);
            }
            // A local file is decrypted into a temporary descriptor and prepared synchronously, so
            // playback starts at once. Otherwise the URL is prepared asynchronously, with the
            // buttons disabled and a progress image until it is prepared or fails.
            if (file != null && file.exists()) {
                mediaPlayer.setDataSource(FileUtils.getTempFileDescriptor(this, decrypt(fileName)));
                mediaPlayer.prepare();
                initializePlayerWidget();
            } else {
                mediaPlayer.setDataSource(fileUrl);
                mediaPlayer.prepareAsync();
                playBtn.setImageDrawable(this.getDrawable(R.drawable.progress_animation));
                playBtn.setEnabled(false);
                forwardBtn.setEnabled(false);
                rewindBtn.setEnabled(false);
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        playBtn.setEnabled(true);
                        forwardBtn.setEnabled(true);
                        rewindBtn.setEnabled(true);
                        playBtn.setImageDrawable(MaskingActivity.this.getDrawable(R.drawable.ic_pause));
                        initializePlayerWidget();
                    }
                });
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        playBtn.setEnabled(true);
                        forwardBtn.setEnabled(true);
                        rewindBtn.setEnabled(true);
                        playBtn.setImageDrawable(MaskingActivity.this.getDrawable(R.drawable.ic_play));
                        Toast.makeText(MaskingActivity.this, "Unable to play audio", Toast.LENGTH_SHORT).show();
                        // Returning false lets the platform call the completion listener as well,
                        // which advances only if a usage row had been opened.
                        return false;
                    }
                });
            }
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Play the next audio only if a usage start time was recorded
                    if (start_date_time != null) {
                        String finalDateTime = utils.convertDatetoString(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
                        updateMaskerUsage(MaskingActivity.this.pos, finalDateTime);
                        // Stops the UpdateSongTime loop for the finished player; setTimer starts
                        // it again for the next one.
                        myHandler.removeCallbacksAndMessages(null);
                        // After the last masker, playback wraps to index 0. For example, with 3
                        // maskers, index 2 goes to 0. The finished player is released first.
                        if (MaskingActivity.this.pos >= song_list.size() - 1) {
                            MaskingActivity.this.pos = 0;
                        } else
                            MaskingActivity.this.pos++;
                        mediaPlayer.release();
                        startPlayer(MaskingActivity.this.pos);
                    }
                }
            });
        } catch (Exception e) {
            Crashlytics.logException(e);
            Toast.makeText(this, "Unable to play the audio", Toast.LENGTH_SHORT).show();
        }
    }

    private void initializePlayerWidget() {
        try {
            // The order matters: open the usage row, start the countdown, then start playback.
            // setTimer runs last because it reads the duration from the started player.
            setMaskerUsage(pos, "");
            startTimer();
            mediaPlayer.start();
            playBtn.setImageResource(R.drawable.ic_pause);
            play = true;
            setTimer();

        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            Toast.makeText(this, String.format(getString(R.string.exception_err_msg), "in playing media"), Toast.LENGTH_SHORT).show();
        }
    }

    private boolean encrypt(final String filePath) {
        // Reads the whole file into memory and overwrites the same path with the encoded bytes. It
        // returns false on any exception. decrypt reverses this when a local file is played.
        try {
            byte[] bytes = FileUtils.readFile(filePath);
            FileUtils.saveFile(EncryptDecryptUtils.encode(EncryptDecryptUtils.getInstance(MaskingActivity.this).getSecretKey(), bytes), filePath);
            return true;
        } catch (Exception e) {
            Crashlytics.logException(e);
            Log.e("Error in encryption", "Cannot encrypt file");
            return false;
        }
    }

    private byte[] decrypt(final String filePath) {
        // Returns the decoded bytes, or null when reading or decoding fails.
        try {
            byte[] bytes = FileUtils.readFile(filePath);
            return EncryptDecryptUtils.decode(EncryptDecryptUtils.getInstance(MaskingActivity.this).getSecretKey(), bytes);
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            Log.e("Error in decryption", e.getMessage());
            return null;
        }
    }

    public void setMaskerList() {
        // A new adapter is built over the current song_list on every reload.
        adapter = new MaskingAdapter(this, song_list);
        maskersLv.setAdapter(adapter);
    }

    /**
     * Loads maskers off the main thread into song_list. A progress dialog shows while it runs, and
     * onPostExecute hands the list to the view. Every step dereferences the weak reference, so it
     * assumes the activity is still alive.
     */
    static class AsyncTaskRunner extends AsyncTask<String, String, Void> {
        private WeakReference<MaskingActivity> activityReference;
        AlertDialog dialog;

        // retain only a weak reference to the activity
        AsyncTaskRunner(MaskingActivity context) {
            activityReference = new WeakReference<>(context);
        }

        protected Void doInBackground(String... params) {
            List<Masker> maskers = null;
            QueryBuilder<Masker> qb = ((App) activityReference.get().getApplication()).getDaoSession().getMaskerDao().queryBuilder();
            UserLogin userLogin = new UserLogin(activityReference.get().getApplication());
            String user_code = userLogin.getUniqueCode(activityReference.get());
            Log.i("unique code", user_code);
            try {
                // Filters by user and option, ordered by Id. A missing parameter or non-numeric
                // text throws, and the catch loads all of the user's maskers instead.
                int option = Integer.parseInt(params[0]);
                maskers = qb.orderAsc(MaskerDao.Properties.Id).where(qb.and(MaskerDao.Properties.User.eq(user_code), MaskerDao.Properties.Option.eq(option))).list();
            } catch (Exception e) {
                maskers = qb.where(MaskerDao.Properties.User.eq(user_code)).list();
            }
            // A new list replaces the old one, so the adapter and pos refer to the fresh order
            // after setMaskerList.
            activityReference.get().song_list = new ArrayList<>();
            activityReference.get().song_list.addAll(maskers);
            return null;
        }


        protected void onPostExecute(Void result) {
            if (dialog != null) dialog.cancel();
            // An empty result leaves for the options screen; setMaskerList still runs on the empty
            // list.
            if (activityReference.get().song_list.size() == 0) {
                Toast.makeText(activityReference.get(), "No maskers available", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(activityReference.get(), MaskingOptionsActivity.class);
                activityReference.get().startActivity(intent);
                activityReference.get().finish();
            }
            activityReference.get().setMaskerList();
        }


        protected void onPreExecute() {
            final Utils utils = new Utils();
            AlertDialog.Builder dialogBuilder = utils.showProgressDialog(activityReference.get(), "Getting maskers");
            dialog = dialogBuilder.create();
            dialog.show();
        }
    }

    private Runnable UpdateSongTime = new Runnable() {
        // Repeats every 100 ms while a player exists, updating the run time and seek bar. It stops
        // reposting once mediaPlayer is null.
        public void run() {
            if (mediaPlayer != null) {
                startTime = mediaPlayer.getCurrentPosition();
                runtimeTv.setText(
                        String.format(Locale.getDefault(), "%d:%02d",
                                TimeUnit.MILLISECONDS.toMinutes((long) startTime),
                                TimeUnit.MILLISECONDS.toSeconds((long) startTime) -
                                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) startTime))
                        ));
                seekbar.setProgress((int) startTime);
                myHandler.postDelayed(this, 100);
            }
        }
    };

    BroadcastReceiver receiver = new BroadcastReceiver() {
        // Handles DownloadManager completions. A missing id extra reads as 0.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                String action = intent.getAction();
                if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                    // look up the finished download by its id
                    Long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(referenceId);
                    Cursor cursor = downloadManager.query(query);
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        int status = cursor.getInt(columnIndex);

                        // On success it refreshes the list, turns the local file URI into a path
                        // and encrypts that file in place. Otherwise it shows the numeric status
                        // and reason codes. The cursor is closed in either case.
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            adapter.notifyDataSetChanged();
                            int uriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                            String fileUri = cursor.getString(uriIndex);
                            try {
                                File file = new File(new URI(fileUri));
                                boolean done = encrypt(file.getPath());
                                if (done) {
                                    Toast.makeText(context, "Download Successful", Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                Crashlytics.logException(e);
                                e.printStackTrace();
                            }
                        } else {
                            int columnReason = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                            int reason = cursor.getInt(columnReason);
                            Toast.makeText(context, String.format(Locale.ENGLISH, "Download not correct, status [%d] reason [%d]", status, reason), Toast.LENGTH_SHORT).show();

                        }
                    }
                    cursor.close();

                }
            }
        }
    };

    // keeps the music volume within the prescribed limits
    BroadcastReceiver volumeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.requireNonNull(intent.getAction()).equals("android.media.VOLUME_CHANGED_ACTION")) {
                // Values outside the range are clamped, and flag 0 shows no volume UI. For
                // example, with maxVolume 10, raising to 12 resets to 10, and 0 becomes 1. The
                // reset sends another broadcast that then falls inside the range.
                int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                if (volume < minVolume) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
                } else if (volume > maxVolume) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
                }
            }
        }
    };

    class MyTimerTask extends TimerTask {
        /**
         * Runs on the Timer thread and posts to the UI thread, so time_remain and the views change
         * only on the main thread.
         */
        public void run() {
            // Post in the main thread
            runOnUiThread(new Runnable() {
                public void run() {
                    // Each tick subtracts 1000 ms. For example, 65000 becomes 64000, shown as "01
                    // min: 04 sec". The next tick after reaching 0 stores 0 and leaves. onDestroy
                    // then saves that 0, which makes hasTimeLeft false for the rest of the day.
                    if (time_remain > 0) {
                        time_remain = time_remain - 1000;
                        String timer = String.format(Locale.getDefault(), "%02d min: %02d sec",
                                TimeUnit.MILLISECONDS.toMinutes(time_remain),
                                TimeUnit.MILLISECONDS.toSeconds(time_remain) % 60);
                        timerTv.setText(timer);
                    } else {
                        time_remain = 0L;
                        if (timer != null) {
                            timer.cancel();
                        }
                        Toast.makeText(MaskingActivity.this, "Your masking for the day is done", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(MaskingActivity.this, MaskingOptionsActivity.class);
                        startActivity(intent);
                        MaskingActivity.this.finish();

                    }
                }
            });
        }

    }

}
