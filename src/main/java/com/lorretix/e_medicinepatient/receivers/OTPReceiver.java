package com.lorretix.e_medicinepatient.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Catches the incoming SMS, takes the first 4-6 digit group of its text as the OTP and hands it
 * on as the local "otp" broadcast, with the code in the "number" extra.
 */
public class OTPReceiver extends BroadcastReceiver
{
    private static final Pattern OTP = Pattern.compile("(?<!\\d)\\d{4,6}(?!\\d)");

    @Override
    public void onReceive(Context context, Intent intent)
    {
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (messages == null)
            return;
        for (SmsMessage message : messages)
        {
            Matcher matcher = OTP.matcher(message.getMessageBody());
            if (matcher.find())
            {
                Intent otpIntent = new Intent("otp");
                otpIntent.putExtra("number", matcher.group());
                LocalBroadcastManager.getInstance(context).sendBroadcast(otpIntent);
                return;
            }
        }
    }
}
