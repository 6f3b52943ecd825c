package com.lorretix.e_medicinepatient.receivers;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Registered by the device screen. A pairing request of the device is confirmed (where the system
 * lets the app do so; otherwise its own pairing prompt stays), and the bond's outcome is shown.
 */
public class BluetoothPairReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device == null)
        {
            return;
        }
        if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(intent.getAction()))
        {
            try
            {
                device.setPairingConfirmation(true);
            }
            catch (SecurityException e)
            {
                e.printStackTrace();
            }
        }
        else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction()))
        {
            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
            int previous = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
            if (state == BluetoothDevice.BOND_BONDED)
            {
                Toast.makeText(context, "Device paired", Toast.LENGTH_SHORT).show();
            }
            else if (state == BluetoothDevice.BOND_NONE && previous == BluetoothDevice.BOND_BONDING)
            {
                Toast.makeText(context, "Pairing with the device failed", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
