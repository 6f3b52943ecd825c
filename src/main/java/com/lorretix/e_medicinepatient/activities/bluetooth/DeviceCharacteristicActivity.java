/*
 * Runs the screen for one GATT characteristic, chosen by a service index and a characteristic
 * index: it binds BluetoothLeService, turns on indication or notification for that characteristic,
 * and reacts to the service's broadcasts. An incoming value that contains a comma is read as a
 * frequency,amplitude reading; it is shown and POSTed as JSON to the diagnosis endpoint with a
 * token header. Any other value is a command word, answered by writing hex-framed patient or phone
 * data back to the same characteristic. The adapter-state and bond receivers live from onCreate to
 * onDestroy, while the GATT receiver is registered only between onResume and onPause. onDestroy
 * unpairs the device, stops updates, unbinds and disconnects.
 */
package com.lorretix.e_medicinepatient.activities.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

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
import com.lorretix.e_medicinepatient.models.DaoSession;
import com.lorretix.e_medicinepatient.models.User;
import com.lorretix.e_medicinepatient.models.UserDao;
import com.lorretix.e_medicinepatient.receivers.BluetoothPairReceiver;
import com.lorretix.e_medicinepatient.services.BluetoothDestroyService;
import com.lorretix.e_medicinepatient.services.BluetoothLeService;
import com.lorretix.e_medicinepatient.utils.UserLogin;
import com.lorretix.e_medicinepatient.utils.Utils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.greendao.query.QueryBuilder;
import org.json.JSONObject;

/**
 * Started with the extras Device_name, device and the two index strings. Leaving through back or
 * home returns to DeviceScanActivity, not to the previous screen.
 */
public class DeviceCharacteristicActivity extends AppCompatActivity {
    public static final String EXTRAS_CHARACTERISTIC_INDEX = "CHARACTERISTIC_INDEX";
    public static final String EXTRAS_SERVICE_INDEX = "SERVICE_INDEX";
    public final String TAG = getClass().getSimpleName();
    /**
     * Static, so the values are shared by every instance of this activity. Set from the launch
     * intent in onCreate and used by each lookup of the form
     * getSupportedGattServices().get(mServiceIndex).getCharacteristics().get(mCharacteristicIndex).
     */
    public static Integer mCharacteristicIndex;
    public static Integer mServiceIndex;
    BluetoothPairReceiver bluetoothPairReceiver;
    DaoSession daoSession;
    UserDao userDao;
    /**
     * Query over all stored User rows; getPatientData uses the first row of its result as the
     * patient.
     */
    QueryBuilder<User> qb;
    /**
     * Handles the five BluetoothLeService actions listed by makeGattUpdateIntentFilter. Any
     * exception thrown while handling them, including from submitData or sendData, is logged to
     * Crashlytics and shown as a toast built from errMsg.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            try {
                if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                    // nothing to do on connect
                } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED
                        .equals(action)) {
                    // No reconnect is tried here; the screen closes.
                    SetResult();
                } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED
                        .equals(action)) {
                    // nothing to do on service discovery
                } else if (BluetoothLeService.ACTION_GATT_WRITE
                        .equals(action)) {
                    Button writeButton = findViewById(R.id.characteristic_write_button);
                    // A completed write sets the write button's text to an opaque green (red 0,
                    // green 0x70, blue 0).
                    writeButton.setTextColor(Color.argb(0xFF, 0x00, 0x70, 0x00));
                } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                    // Only the first line of the value is kept and every '#' is removed. So
                    // "#120,3.5#" becomes "120,3.5" and goes to submitData, while "#P_NAME#"
                    // becomes "P_NAME" and is answered by sendData.
                    String resultString = intent.getStringExtra(BluetoothLeService.EXTRA_DATA).split("\n")[0].replace("#", "");
                    // if data has comma it is device data
                    if (resultString.contains(",")) {
                        submitData(resultString);
                    }
                    // else request for commands
                    else {
                        sendData(resultString);
                    }
                }
            }
            catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
                Toast.makeText(DeviceCharacteristicActivity.this, String.format(errMsg, "in sending data"), Toast.LENGTH_SHORT).show();
            }
        }
    };
    // Bluetooth State receiver
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Reacts only when the adapter is fully off, not to the turning-on or turning-off
            // states, and then sends the user back to the scan screen.
            if (Objects.requireNonNull(action).equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_OFF) {
                    Toast.makeText(DeviceCharacteristicActivity.this, "Bluetooth device is disconnected", Toast.LENGTH_SHORT).show();
                    Intent blescan = new Intent(DeviceCharacteristicActivity.this, DeviceScanActivity.class);
                    startActivity(blescan);
                    finish();
                }
            }
        }
    };
    private BluetoothLeService mBleService;
    /**
     * True after toggleNotify(true) and false after toggleNotify(false); read again in onDestroy.
     */
    private boolean mNotifyStatus = false;
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binding callback runs on the main thread after onCreate returns, so the static
            // indices parsed at the end of onCreate are already set when toggleNotify reads them.
            mBleService = ((BluetoothLeService.LocalBinder) service).getService();
            // A failed initialize finishes the activity.
            if (!mBleService.initialize()) {
                finish();
            }
            toggleNotify(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBleService = null;
        }
    };
    /**
     * Message from R.string.exception_err_msg; callers pass it to String.format with a short
     * phrase such as "in sending data".
     */
    String errMsg;
    Utils utils;
    /**
     * Created on the first POST and then reused; onDestroy cancels the requests it holds that are
     * tagged with TAG.
     */
    RequestQueue requestQueue;
    /**
     * Device from the "device" extra; onDestroy removes its bond.
     */
    BluetoothDevice tmdDevice;

    /**
     * Ends the screen with an empty result intent and the code RESULT_FIRST_USER + 4. setResult
     * has to run before finish for the code to reach the caller.
     */
    private void SetResult() {
        Intent returnintent = new Intent();
        setResult(RESULT_FIRST_USER + 4, returnintent);
        finish();
    }

    /**
     * Enables or disables updates for the selected characteristic: indication when its properties
     * include PROPERTY_INDICATE, notification otherwise. The flag is stored before the lookup, so
     * it changes even when the lookup throws, for example while mBleService is still null or an
     * index is out of range; such errors are only logged.
     */
    public void toggleNotify(boolean start) {
        try {
            mNotifyStatus = start;
            if (start) {
                if ((mBleService.getSupportedGattServices().get(mServiceIndex).getCharacteristics().get(mCharacteristicIndex).getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                    mBleService.setCharacteristicIndication(mBleService.getSupportedGattServices().get(mServiceIndex).getCharacteristics().get(mCharacteristicIndex), true);
                } else {
                    mBleService.setCharacteristicNotification(mBleService.getSupportedGattServices().get(mServiceIndex).getCharacteristics().get(mCharacteristicIndex), true);
                }
            } else {
                if ((mBleService.getSupportedGattServices().get(mServiceIndex).getCharacteristics().get(mCharacteristicIndex).getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                    mBleService.setCharacteristicIndication(mBleService.getSupportedGattServices().get(mServiceIndex).getCharacteristics().get(mCharacteristicIndex), false);
                } else {
                    mBleService.setCharacteristicNotification(mBleService.getSupportedGattServices().get(mServiceIndex).getCharacteristics().get(mCharacteristicIndex), false);
                }
            }
        }
        catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_characteristic);
        try {
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
            // Read early so that the catch block below has a message for most failures.
            errMsg = getString(R.string.exception_err_msg);
            utils = new Utils();
            daoSession = utils.getDaoSession(getApplication());
            userDao = daoSession.getUserDao();
            qb = userDao.queryBuilder();
            // All launch data comes from intent extras. A missing index extra makes
            // Integer.parseInt throw, which skips the rest of the block and only shows a toast.
            final Intent intent = getIntent();
            setTitle(intent.getStringExtra("Device_name"));
            tmdDevice = intent.getParcelableExtra("device");
            // The adapter-state and pairing receivers stay registered until onDestroy, unlike
            // mGattUpdateReceiver, which follows onResume and onPause.
            registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
            bluetoothPairReceiver = new BluetoothPairReceiver();
            registerReceiver(bluetoothPairReceiver, filter);
            Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
            bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
            // The indices arrive as decimal strings, such as "0" and "2". They pick an entry from
            // the service's list of discovered services and then from that service's
            // characteristics.
            mCharacteristicIndex = Integer.parseInt(intent.getStringExtra(EXTRAS_CHARACTERISTIC_INDEX));
            mServiceIndex = Integer.parseInt(intent.getStringExtra(EXTRAS_SERVICE_INDEX));
        }
        catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Expects "frequency,amplitude". With fewer than two comma fields, data[1] throws and the
     * catch shows the error toast; extra fields are ignored. Both values stay strings, so
     * "120,3.5" gives frequency "120" and amplitude "3.5".
     */
    private void submitData(String resultString) {
        try {
            // data is obtained from machine in "frequency,amplitude" format
            String[] data = resultString.split(",");
            String frequency = data[0];
            String amplitude = data[1];

            // create json object from data
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("frequency", frequency);
            jsonObject.put("amplitude", amplitude);

            // The reading is shown through the diagnosis_data format string and sent at once. The
            // write button becomes visible so the same JSON object can be sent again by hand, for
            // example after a failed request.
            String resultData = String.format(getString(R.string.diagnosis_data), frequency, amplitude);
            TextView readCharacter = findViewById(R.id.characteristic_read);
            readCharacter.setText(resultData);
            Button writeButton = findViewById(R.id.characteristic_write_button);
            writeButton.setVisibility(View.VISIBLE);
            writeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendtoServer(jsonObject);
                }
            });
            sendtoServer(jsonObject);
        }
        catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            Toast.makeText(this, String.format(errMsg, "in submitting data"), Toast.LENGTH_SHORT).show();
        }
    }

    // To send diagnosis data to the server if network is available
    public void sendtoServer(JSONObject jsonObject) {
        // Without a network nothing is queued; the write button set up in submitData resends the
        // same object.
        if (!utils.isNetworkAvailable(this)) {
            Toast.makeText(this, "Please connect to the internet to submit data", Toast.LENGTH_LONG).show();
        } else {
            sendPOSTRequest(jsonObject);
        }
    }

    // To make call for POST request
    public void sendPOSTRequest(JSONObject jsonObject) {
        // Posts to the API base URL from Utils plus "/add/diagnosis/". Whichever of the two
        // listeners runs closes the progress dialog.
        final String url = String.format("%s/add/diagnosis/", utils.getApiUrl(this));
        final AlertDialog dialog = utils.showProgressDialog(this, "Submitting data please wait").create();
        dialog.show();
        // Instantiate the RequestQueue.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        // Request a json object response from the provided URL.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        dialog.cancel();
                        try {
                            Toast.makeText(DeviceCharacteristicActivity.this, response.getString("message"), Toast.LENGTH_LONG).show();
                            // On status "success" the app opens StartActivity and closes this
                            // screen. Any other status leaves the user here with the server's
                            // message and the write button for another try. A response without
                            // "message" or "status" throws and is only logged, after the dialog is
                            // already closed.
                            if (response.get("status").equals("success")) {
                                Intent intent = new Intent(DeviceCharacteristicActivity.this, StartActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }
                        catch (Exception e) {
                            Crashlytics.logException(e);
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dialog.cancel();
                        Toast.makeText(DeviceCharacteristicActivity.this, "Unable to connect. Please try again", Toast.LENGTH_LONG).show();
                    }
                }) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {
                // Headers are built for each request: the token is looked up through UserLogin by
                // the unique code of this context and sent as "Token <token>".
                HashMap<String, String> headers = new HashMap<>();
                UserLogin ul = new UserLogin((getApplication()));
                headers.put("Authorization", String.format("Token %s", ul.getToken(ul.getUniqueCode(DeviceCharacteristicActivity.this))));
                return headers;
            }
        };
        // Each attempt waits up to 10000 ms, with Volley's default retry count and backoff
        // multiplier.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The tag lets onDestroy cancel this request through cancelAll(TAG).
        jsObjRequest.setTag(TAG);
// Add the request to the RequestQueue.
        requestQueue.add(jsObjRequest);
    }

    // to send data to device
    private void sendData(String result) {
        //creating byte data and getting final byte array
        String writeData = null;
        // Answers a command word from the device. Each case builds an uppercase hex string framed
        // by 0x23 bytes, and the loop below turns each pair of hex digits into one byte.
        switch (result) {
            case "P_NAME":
                // getPatientData returns null when no user is stored. requireNonNull then throws
                // and mGattUpdateReceiver's catch shows the error toast, so nothing is written.
                writeData = Objects.requireNonNull(getPatientData(1)).toUpperCase();
                break;
            case "UID":
                writeData = Objects.requireNonNull(getPatientData(2)).toUpperCase();
                break;
            case "P_LEN":
                writeData = Objects.requireNonNull(getPatientData(3)).toUpperCase();
                break;
            case "D_NAME":
                StringBuilder stringBuilder = new StringBuilder();
                // The name of this phone's own Bluetooth adapter, not the name of the remote
                // device.
                String deviceName = BluetoothAdapter.getDefaultAdapter().getName();
                // The device name is cut to 9 characters and framed by 0x23 ('#') on both sides.
                // For example, a name "Pixel" becomes "23506978656C23", which is 7 bytes. Each
                // character gives whole bytes, so the byte pairs below stay in step: two hex
                // digits up to code 0xFF, four above it.
                if (deviceName.length() > 9) {
                    deviceName = deviceName.substring(0, 9);
                }
                stringBuilder.append(Integer.toHexString(35));
                for (int j = 0; j < deviceName.length(); j++) {
                    char c = deviceName.charAt(j);
                    if (Character.isDigit(c)) {
                        stringBuilder.append(String.format(c > 0xFF ? "%04x" : "%02x", (int) c));
                    } else {
                        stringBuilder.append(String.format(c > 0xFF ? "%04x" : "%02x", (int) c));
                    }
                }
                stringBuilder.append(Integer.toHexString(35));
                writeData = stringBuilder.toString().toUpperCase();
                break;
            // Any other word leaves writeData empty, so a zero-length array is written.
            default:
                stringBuilder = new StringBuilder();
                stringBuilder.append(Integer.toHexString(35));
                String err = "Err";
                for (int j = 0; j < 3; j++) {
                    char c = err.charAt(j);
                    stringBuilder.append(Integer.toHexString(c));
                }
                stringBuilder.append(Integer.toHexString(35));
                writeData = "";
                break;
        }
        // The even digit of each pair sets the byte; the odd digit shifts it left by four and adds
        // itself. For "23" this gives 2, then (2 << 4) + 3 = 35 (0x23). Characters outside 0-9 and
        // A-F add nothing, which is why the cases uppercase their strings.
        byte[] values = new byte[Objects.requireNonNull(writeData).length() / 2];
        for (int i = 0; i < writeData.length(); i++) {
            int in = writeData.charAt(i);
            if (in >= '0' && in <= '9') {
                if (i % 2 == 1) {
                    values[i / 2] = (byte) ((values[i / 2] << 4) + (in - '0'));
                } else {
                    values[i / 2] = (byte) (in - '0');
                }
            }
            if (in >= 'A' && in <= 'F') {
                if (i % 2 == 1) {
                    values[i / 2] = (byte) ((values[i / 2] << 4) + (in - 'A' + 10));
                } else {
                    values[i / 2] = (byte) (in - 'A' + 10);
                }
            }
        }
        // The bytes go to the same characteristic whose updates brought the command.
        mBleService.writeCharacteristic(mBleService.getSupportedGattServices().get(mServiceIndex).getCharacteristics().get(mCharacteristicIndex), values);
    }

    // to get data of patient from database
    private String getPatientData(int dataNumber) {
        String data = null;
        StringBuilder stringBuilder = new StringBuilder();
        if (qb.list().size() > 0) {
            List<User> listUsers = qb.list();
            User patient = listUsers.get(0);
            String f_name = patient.getFirst_name();
            stringBuilder.append(Integer.toHexString(35));
            if (dataNumber == 1) {
                // send P_NAME
                if (f_name.length() > 9) {
                    // Same 9-character cut and character widths as the D_NAME case. For example,
                    // "Ann" gives "23416e6e23", which is written as the bytes 0x23 0x41 0x6E 0x6E
                    // 0x23.
                    f_name = f_name.substring(0, 9);
                }
                for (int j = 0; j < f_name.length(); j++) {
                    char c = f_name.charAt(j);
                    stringBuilder.append(String.format(c > 0xFF ? "%04x" : "%02x", (int) c));
                }
            } else if (dataNumber == 2) {
                // send UID
                String lName = patient.getName();
                for (int j = 0; j < lName.length(); j++) {
                    char c = lName.charAt(j);
                    // No padding here: each char becomes Integer.toHexString of its code, so 'A'
                    // gives "41", and the name is not shortened.
                    stringBuilder.append(Integer.toHexString(c));
                }
            } else {
                // send P_LEN
                String nameLength = String.valueOf(f_name.length());
                for (int j = 0; j < nameLength.length(); j++) {
                    char c = nameLength.charAt(j);
                    stringBuilder.append(Integer.toHexString(c));
                }
            }
            stringBuilder.append(Integer.toHexString(35));
            data = stringBuilder.toString();
        }
        return data;
    }

    @Override
    public void onBackPressed() {
        // Back always opens DeviceScanActivity and closes this screen, in place of the default
        // back behaviour.
        Intent blescan = new Intent(this, DeviceScanActivity.class);
        startActivity(blescan);
        finish();
    }

    // Unpairs remote bluetooth device
    private void unpairDevice(BluetoothDevice device) {
        try {
            // removeBond is called through reflection with no arguments. Any failure, including a
            // null device, is logged and otherwise ignored.
            Method m = device.getClass()
                    .getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            Log.e("BT Error", "Error in unpairing", e);
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // BluetoothDestroyService is started on every resume; a failure to start it is only
            // logged.
            Intent bluetoothDestroyService = new Intent(getBaseContext(), BluetoothDestroyService.class);
            startService(bluetoothDestroyService);
        }
        catch (Exception e) {
            Crashlytics.logException(e);
        }
        // RECEIVER_NOT_EXPORTED limits these actions to broadcasts sent from inside this app. The
        // receiver is unregistered in onPause, so each resume registers it once.
        ContextCompat.registerReceiver(this, mGattUpdateReceiver, makeGattUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Matches the registration in onResume, so no GATT broadcast reaches this screen while it
        // is paused, even though updates stay on.
        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            // Requests still pending when the activity is destroyed are cancelled, so their
            // callbacks do not touch a screen that is gone. A stopped screen keeps them, and their
            // callbacks close the progress dialog.
            requestQueue.cancelAll(TAG);
        }
        // All teardown shares one try block, so an exception in one step skips every step after
        // it, including unregistering the two receivers.
        try {
            // The bond is removed before updates stop and before the service is unbound.
            unpairDevice(tmdDevice);
            toggleNotify(false);
            unbindService(mServiceConnection);
            if (mNotifyStatus &&
                    (((mBleService.getSupportedGattServices().get(mServiceIndex).getCharacteristics().get(mCharacteristicIndex).getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) ||
                            (mBleService.getSupportedGattServices().get(mServiceIndex).getCharacteristics().get(mCharacteristicIndex).getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0)) {
                if ((mBleService.getSupportedGattServices().get(mServiceIndex).getCharacteristics().get(mCharacteristicIndex).getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                    mBleService.setCharacteristicIndication(mBleService.getSupportedGattServices().get(mServiceIndex).getCharacteristics().get(mCharacteristicIndex), false);
                } else {
                    mBleService.setCharacteristicNotification(mBleService.getSupportedGattServices().get(mServiceIndex).getCharacteristics().get(mCharacteristicIndex), false);
                }
            }
            // Disconnects the GATT link if the service reference is still held.
            if (mBleService != null) {
                mBleService.disconnect();
            }
            unregisterReceiver(bluetoothReceiver);
            if (bluetoothPairReceiver != null) {
                unregisterReceiver(bluetoothPairReceiver);
            }
            mBleService = null;
        }
        catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Exactly the five actions that mGattUpdateReceiver checks.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_WRITE);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        return intentFilter;
    }

}
