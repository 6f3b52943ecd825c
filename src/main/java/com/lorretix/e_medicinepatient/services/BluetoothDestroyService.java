package com.lorretix.e_medicinepatient.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by the device screen. When the app is swiped away there, the screen gets no onDestroy
 * to drop the device, so Bluetooth is turned off here, which ends the link to it.
 */
public class BluetoothDestroyService extends Service
{
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        try
        {
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled())
            {
                bluetoothAdapter.disable();
            }
        }
        catch (SecurityException e)
        {
            e.printStackTrace();
        }
        stopSelf();
    }
}
