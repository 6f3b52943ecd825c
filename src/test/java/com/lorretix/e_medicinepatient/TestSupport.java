package com.lorretix.e_medicinepatient;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import backend.Backend;

/** Shared by the tests: the backend stand-in, and waiting for its replies on the main looper. */
public final class TestSupport
{
    private TestSupport()
    {
    }

    public static void startBackend()
    {
        Backend.start();
        Backend.reset();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitUntil(BooleanSupplier condition)
    {
        for (int tries = 0; ; tries++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("condition not reached in 10 s", tries < 500);
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }
}
