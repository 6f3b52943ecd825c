/*
 * Runs the connect flow for a diagnosis device. Each onResume re-registers the GATT receiver,
 * checks runtime permissions, asks for Bluetooth to be switched on and then starts a scan. Scan
 * results fill the list until a tap stops the scan and asks the bound service to connect. The
 * result comes back as a broadcast: either openDevice runs or the screen resets. selectedDevice is
 * the shared lock for this flow. While it is set, list taps, status-line rescans and the automatic
 * scan in onResume are all held off.
 */
package com.lorretix.e_medicinepatient.activities.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lorretix.e_medicinepatient.R;
import com.lorretix.e_medicinepatient.activities.profile.StartActivity;
import com.lorretix.e_medicinepatient.services.BluetoothLeService;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans for Bluetooth LE devices and lists them. The picked device is connected through
 * BluetoothLeService; once its services are discovered, the first characteristic that both sends
 * (notify or indicate) and takes writes is the one the device talks through, and
 * DeviceCharacteristicActivity opens on it.
 */
public class DeviceScanActivity extends AppCompatActivity
{
    /**
     * Request code checked in onActivityResult to recognise the answer to the enable-Bluetooth
     * prompt.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Request code passed to requestPermissions. onRequestPermissionsResult does not compare it
     * and treats any denial as fatal.
     */
    private static final int REQUEST_PERMISSIONS = 2;
    /**
     * Scan time limit in milliseconds (10 seconds), applied by posting stopScan with this delay.
     */
    private static final long SCAN_PERIOD = 10000;
    /**
     * Backing list shared by the adapter, the scan callback and the item click handler, so a
     * clicked position indexes straight into it.
     */
    private final ArrayList<BluetoothDevice> devices = new ArrayList<>();
    /**
     * Bound to the main looper so stopScan runs on the UI thread and may update statusText.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ArrayAdapter<BluetoothDevice> deviceAdapter;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Null until onServiceConnected delivers the service and again after it disconnects. Item taps
     * are ignored while it is null.
     */
    private BluetoothLeService mBleService;
    /**
     * Set from a tap until the connection fails or openDevice finds no usable characteristic.
     * Broadcasts arriving while it is null are ignored.
     */
    private BluetoothDevice selectedDevice;
    private TextView statusText;
    /**
     * Lets scanLeDevice ignore a second start while a scan runs, and a stop when none runs.
     */
    private boolean scanning;

    private final ScanCallback scanCallback = new ScanCallback()
    {
        @Override
        public void onScanResult(int callbackType, ScanResult result)
        {
            // A scan reports the same device many times, so each device is added only once and the
            // list does not grow with duplicates.
            if (!devices.contains(result.getDevice()))
            {
                devices.add(result.getDevice());
                deviceAdapter.notifyDataSetChanged();
            }
        }
    };

    private final Runnable stopScan = new Runnable()
    {
        @Override
        public void run()
        {
            // Fires SCAN_PERIOD after a scan starts, unless scanLeDevice(false) removed it
            // earlier.
            scanLeDevice(false);
        }
    };

    private final ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            mBleService = ((BluetoothLeService.LocalBinder) service).getService();
            // If the service cannot initialise, nothing can be connected, so the screen closes.
            if (!mBleService.initialize())
            {
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            mBleService = null;
        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Drops broadcasts for connections this screen is not currently waiting on.
            if (selectedDevice == null)
            {
                return;
            }
            if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(intent.getAction()))
            {
                // Services are known now, so look for the characteristic to talk through.
                openDevice();
            }
            else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(intent.getAction()))
            {
                // Clearing the selection re-enables list taps and the status-line rescan.
                selectedDevice = null;
                Toast.makeText(DeviceScanActivity.this, "Unable to connect to the device", Toast.LENGTH_SHORT).show();
                statusText.setText("Tap here to scan again");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_scan);
        setTitle(getString(R.string.connect_bluetooth));
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // The manager can be null. A null adapter means the device has no Bluetooth.
        bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        if (bluetoothAdapter == null)
        {
            Toast.makeText(this, "Bluetooth is not supported on this device", Toast.LENGTH_SHORT).show();
            finish();
            // Returning skips the rest of setup, including bindService. For that reason onDestroy
            // unbinds only when the adapter exists.
            return;
        }
        statusText = findViewById(R.id.scan_status);
        statusText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // A rescan is allowed only while no connection is pending.
                if (selectedDevice == null)
                {
                    scanLeDevice(true);
                }
            }
        });
        // getView is overridden because the stock ArrayAdapter row would show the device's
        // toString rather than its name and address.
        deviceAdapter = new ArrayAdapter<BluetoothDevice>(this, R.layout.device_list_item, devices)
        {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent)
            {
                // Reuses a recycled row when the list offers one, and inflates a new row only
                // otherwise.
                View view = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.device_list_item, parent, false);
                BluetoothDevice device = devices.get(position);
                ((TextView) view.findViewById(R.id.device_name)).setText(deviceName(device));
                ((TextView) view.findViewById(R.id.device_address)).setText(device.getAddress());
                return view;
            }
        };
        ListView deviceList = findViewById(R.id.device_list);
        deviceList.setAdapter(deviceAdapter);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Ignores taps made before the service is bound or while a connection is already
                // pending.
                if (mBleService == null || selectedDevice != null)
                {
                    return;
                }
                // The scan is stopped before connecting.
                scanLeDevice(false);
                selectedDevice = devices.get(position);
                statusText.setText(String.format("Connecting to %s", deviceName(selectedDevice)));
                // A false return means the attempt failed at once, so reset here. Otherwise the
                // outcome arrives later through mGattUpdateReceiver.
                if (!mBleService.connect(selectedDevice))
                {
                    selectedDevice = null;
                    statusText.setText("Tap here to scan again");
                }
            }
        });
        // BIND_AUTO_CREATE starts the service if needed. mBleService is filled asynchronously in
        // onServiceConnected.
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Registered in every onResume and unregistered in every onPause, so broadcasts reach this
        // screen only while it is in the foreground. RECEIVER_NOT_EXPORTED keeps other apps'
        // broadcasts out.
        ContextCompat.registerReceiver(this, mGattUpdateReceiver, makeGattUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
        // From Android 12 (S) on, LE scanning and connecting need the two Bluetooth permissions.
        // Earlier versions need fine location instead.
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        for (String permission : permissions)
        {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
            {
                // The whole set is requested if any one permission is missing. Nothing is scanned
                // in this pass; the checks repeat on the next onResume.
                ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS);
                return;
            }
        }
        // When Bluetooth is off, the system prompt is shown. After it is accepted, the next
        // onResume starts the scan.
        if (!bluetoothAdapter.isEnabled())
        {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        }
        else if (selectedDevice == null)
        {
            scanLeDevice(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any denied permission closes the screen. An empty grantResults, as from a cancelled
        // request, passes through and leaves the screen open.
        for (int result : grantResults)
        {
            if (result != PackageManager.PERMISSION_GRANTED)
            {
                Toast.makeText(this, "Bluetooth permission is needed to find the device", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Refusing to turn Bluetooth on closes the screen, because scanning is impossible.
        if (requestCode == REQUEST_ENABLE_BT && resultCode != RESULT_OK)
        {
            finish();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The scan is stopped first so leaving the screen does not keep scanning. Then the
        // receiver is removed to balance the registration in onResume.
        scanLeDevice(false);
        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Mirrors the early return in onCreate, where bindService is never reached when there is
        // no adapter.
        if (bluetoothAdapter != null)
        {
            unbindService(mServiceConnection);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back always goes to StartActivity, whatever started this screen.
        startActivity(new Intent(this, StartActivity.class));
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // A scan runs for SCAN_PERIOD; tapping the status line starts another.
    private void scanLeDevice(boolean enable)
    {
        // A scan starts only if none is running, Bluetooth is on and a scanner exists. The timeout
        // is posted before the scan begins.
        if (enable && !scanning && bluetoothAdapter.isEnabled() && bluetoothAdapter.getBluetoothLeScanner() != null)
        {
            scanning = true;
            handler.postDelayed(stopScan, SCAN_PERIOD);
            statusText.setText("Scanning for devices…");
            bluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);
        }
        else if (!enable && scanning)
        {
            scanning = false;
            // Removing the pending timeout stops an earlier timer from ending a later scan.
            handler.removeCallbacks(stopScan);
            // The scanner can be gone if Bluetooth was switched off during the scan, so stopScan
            // is called only when it is still there.
            if (bluetoothAdapter.isEnabled() && bluetoothAdapter.getBluetoothLeScanner() != null)
            {
                bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
            }
            // Tells the user whether the finished scan found anything.
            statusText.setText(devices.isEmpty() ? "No device found. Tap here to scan again" : "Tap a device to connect, or here to scan again");
        }
    }

    private void openDevice()
    {
        List<BluetoothGattService> services = mBleService.getSupportedGattServices();
        // Services and their characteristics are walked in order, and the first match wins. The
        // indices s and c identify the chosen characteristic to the next screen.
        for (int s = 0; services != null && s < services.size(); s++)
        {
            List<BluetoothGattCharacteristic> characteristics = services.get(s).getCharacteristics();
            for (int c = 0; c < characteristics.size(); c++)
            {
                int properties = characteristics.get(c).getProperties();
                // Both masks must hit. For example, properties 0x18 (WRITE 0x08 plus NOTIFY 0x10)
                // pass, while 0x12 (READ 0x02 plus NOTIFY) fails the write test.
                if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) > 0
                        && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) > 0)
                {
                    Intent intent = new Intent(this, DeviceCharacteristicActivity.class);
                    intent.putExtra("Device_name", deviceName(selectedDevice));
                    intent.putExtra("device", selectedDevice);
                    // Both indices are sent as strings, not ints.
                    intent.putExtra(DeviceCharacteristicActivity.EXTRAS_SERVICE_INDEX, String.valueOf(s));
                    intent.putExtra(DeviceCharacteristicActivity.EXTRAS_CHARACTERISTIC_INDEX, String.valueOf(c));
                    startActivity(intent);
                    // This screen closes so back from the characteristic screen does not return to
                    // a stale scan.
                    finish();
                    return;
                }
            }
        }
        // No characteristic qualified. The screen resets and drops the connection so another
        // device can be tried.
        selectedDevice = null;
        Toast.makeText(this, "This is not a diagnosis device", Toast.LENGTH_SHORT).show();
        statusText.setText("Tap here to scan again");
        mBleService.disconnect();
    }

    private String deviceName(BluetoothDevice device)
    {
        String name = device.getName();
        // A null or empty name shows as "Unknown device". The same text feeds the list rows, the
        // status line and the extras.
        return name == null || name.isEmpty() ? "Unknown device" : name;
    }

    /**
     * Only these two actions reach the receiver, matching the two branches it handles.
     */
    private static IntentFilter makeGattUpdateIntentFilter()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        return intentFilter;
    }
}
