package com.lorretix.e_medicinepatient.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.lorretix.e_medicinepatient.activities.masking.MaskingActivity;

/**
 * Headset plug/unplug receiver of the masking screen. Masking needs headphones, so when the last
 * ones go the screen leaves the same way it refuses to start without them.
 */
public class MusicIntentReceiver extends BroadcastReceiver
{
    private final MaskingActivity activity;

    public MusicIntentReceiver(MaskingActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()) && !activity.isFinishing()
                && !MaskingActivity.isHeadphonesPlugged() && !MaskingActivity.isBluetoothHeadsetConnected())
        {
            Toast.makeText(context, "Please connect bluetooth headphones", Toast.LENGTH_SHORT).show();
            activity.startPrevActivity();
        }
    }
}
