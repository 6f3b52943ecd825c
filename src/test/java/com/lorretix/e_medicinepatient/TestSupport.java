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

    /** Starts the backend stand-in, waiting while another test run holds its port. */
    public static void startBackend()
    {
        for (int tries = 0; ; tries++)
        {
            try
            {
                Backend.start();
                break;
            }
            catch (IllegalStateException e)
            {
                if (tries > 300)
                    throw e;
                sleep(2000);
            }
        }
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
            sleep(20);
        }
    }

    private static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            throw new AssertionError(e);
        }
    }
}
