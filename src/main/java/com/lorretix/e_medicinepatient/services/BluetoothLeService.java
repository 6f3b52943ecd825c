/*
 * Owns one GATT connection to a Bluetooth LE device and relays its events to the app as broadcasts
 * kept inside this package. A bound screen gets the service through LocalBinder, calls initialize,
 * then connect; once connected the callback starts service discovery, and after that the screen
 * can read the services, turn on notifications or indications and write characteristics. Each
 * relayed GATT event becomes one broadcast, and a changed value also carries its bytes in
 * EXTRA_DATA. onDestroy closes the connection.
 */
package com.lorretix.e_medicinepatient.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.List;
import java.util.UUID;

/**
 * Holds the GATT connection to the diagnosis device for the Bluetooth screens bound to it, and
 * tells them what happens on it through the "com.example.bluetooth.le.*" broadcasts. A value the
 * device sends comes as EXTRA_DATA: the value as text, a line break, then its bytes in hex.
 */
public class BluetoothLeService extends Service
{
    public static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_GATT_WRITE = "com.example.bluetooth.le.ACTION_GATT_WRITE";
    public static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public static final String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";
    /**
     * The standard client characteristic configuration descriptor id; writing it is what makes a
     * peripheral start or stop sending updates.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Null until connect succeeds; each method that uses it returns early, or returns null, while
     * it is null.
     */
    private BluetoothGatt mBluetoothGatt;

    /**
     * Each callback only turns the event into a broadcast; failed statuses for discovery and
     * writes send nothing, so listeners never hear of them.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            if (newState == BluetoothProfile.STATE_CONNECTED)
            {
                broadcastUpdate(ACTION_GATT_CONNECTED, null);
                // Discovery is started here rather than by the screen, so after connect a screen
                // only has to wait for ACTION_GATT_SERVICES_DISCOVERED.
                gatt.discoverServices();
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                broadcastUpdate(ACTION_GATT_DISCONNECTED, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, null);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                broadcastUpdate(ACTION_GATT_WRITE, null);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            // Fires for the notifications and indications switched on through enableUpdates.
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic.getValue());
        }
    };

    private void broadcastUpdate(String action, byte[] data)
    {
        Intent intent = new Intent(action);
        // Limits delivery to this app's own receivers.
        intent.setPackage(getPackageName());
        // A null or empty value sends the broadcast without EXTRA_DATA.
        if (data != null && data.length > 0)
        {
            StringBuilder hex = new StringBuilder(data.length * 3);
            for (byte b : data)
            {
                // Each byte becomes two uppercase hex digits and a space; a negative byte still
                // prints as two digits, e.g. -1 gives "FF ", since %X on a Byte uses its unsigned
                // value.
                hex.append(String.format("%02X ", b));
            }
            // The text part decodes the bytes with the platform default charset, e.g. bytes 0x31
            // 0x32 give "12", a line break, then "31 32 " with a trailing space.
            intent.putExtra(EXTRA_DATA, new String(data) + "\n" + hex);
        }
        sendBroadcast(intent);
    }

    /**
     * Lets a screen in the same process that binds to the service call its methods directly.
     */
    public class LocalBinder extends Binder
    {
        public BluetoothLeService getService()
        {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    @Override
    public void onDestroy()
    {
        // Releases the GATT client when the service goes away; nulling it makes any late call a
        // no-op.
        if (mBluetoothGatt != null)
        {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        super.onDestroy();
    }

    /**
     * False when the device has no Bluetooth.
     */
    public boolean initialize()
    {
        // The adapter is looked up once and kept, so later calls only report whether it exists.
        if (mBluetoothAdapter == null)
        {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            if (bluetoothManager != null)
            {
                mBluetoothAdapter = bluetoothManager.getAdapter();
            }
        }
        return mBluetoothAdapter != null;
    }

    /**
     * Connects to the device, dropping any earlier connection. Its services are discovered once it
     * is connected.
     */
    public boolean connect(BluetoothDevice device)
    {
        if (mBluetoothAdapter == null || device == null)
        {
            return false;
        }
        // The earlier client is closed, not just disconnected, so its resources are released
        // before the field is replaced.
        if (mBluetoothGatt != null)
        {
            mBluetoothGatt.close();
        }
        // With autoConnect false the device is contacted right away; the outcome arrives later in
        // onConnectionStateChange, so true here only means the attempt started.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        return mBluetoothGatt != null;
    }

    public void disconnect()
    {
        if (mBluetoothGatt != null)
        {
            // Only drops the link; the client stays open for connect to replace or onDestroy to
            // close, and the callback then sends ACTION_GATT_DISCONNECTED.
            mBluetoothGatt.disconnect();
        }
    }

    public List<BluetoothGattService> getSupportedGattServices()
    {
        if (mBluetoothGatt == null)
        {
            return null;
        }
        // Empty until discovery has finished, which ACTION_GATT_SERVICES_DISCOVERED reports.
        return mBluetoothGatt.getServices();
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled)
    {
        enableUpdates(characteristic, enabled, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    public void setCharacteristicIndication(BluetoothGattCharacteristic characteristic, boolean enabled)
    {
        enableUpdates(characteristic, enabled, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    }

    // The device sends its values once its client configuration descriptor asks for them.
    private void enableUpdates(BluetoothGattCharacteristic characteristic, boolean enabled, byte[] value)
    {
        if (mBluetoothGatt == null)
        {
            return;
        }
        // This only sets up local delivery of updates; the descriptor write below is what tells
        // the device.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null)
        {
            // Switching off writes the disable value whichever kind was asked for, so both public
            // methods turn updates off the same way.
            descriptor.setValue(enabled ? value : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    public void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] values)
    {
        if (mBluetoothGatt == null)
        {
            return;
        }
        characteristic.setValue(values);
        // The result comes later through onCharacteristicWrite and ACTION_GATT_WRITE, not from
        // this call.
        mBluetoothGatt.writeCharacteristic(characteristic);
    }
}
