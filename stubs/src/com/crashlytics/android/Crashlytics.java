package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the Crashlytics crash reporter, which no registry serves: it writes the exceptions
 * the app reports to the device log instead of sending them to a crash-reporting service.
 */
public class Crashlytics
{
    public static void logException(Throwable throwable)
    {
        Log.e("Crashlytics", "Logged exception", throwable);
    }
}
