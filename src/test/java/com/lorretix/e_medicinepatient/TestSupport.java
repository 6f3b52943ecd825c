package com.lorretix.e_medicinepatient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.lorretix.e_medicinepatient.activities.profile.LoginActivity;
import com.lorretix.e_medicinepatient.models.DaoSession;
import com.lorretix.e_medicinepatient.models.Subscription;
import com.lorretix.e_medicinepatient.models.User;
import com.lorretix.e_medicinepatient.utils.App;
import com.lorretix.e_medicinepatient.utils.UserLogin;
import com.lorretix.e_medicinepatient.utils.Utils;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import backend.Backend;

/** Shared by the tests: the backend stand-in, a patient on this device, and opening and reading screens. */
public final class TestSupport
{
    public static final String CODE = "PT100001", TOKEN = "b5b3cb781982a4972b18d2ea0b796c5146f4508f";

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
            idle();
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

    public static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static App app()
    {
        return (App) RuntimeEnvironment.getApplication();
    }

    public static DaoSession db()
    {
        return app().getDaoSession();
    }

    /** The patient as login leaves them, with usage synced just now. */
    public static void loggedIn(String code, String token)
    {
        db().getUserDao().insert(new User(code, new Utils().getHash("secret12"), token, "RAVI", "KUMAR", "Mr", true, true, true, false));
        new UserLogin(app()).save_user_info(app(), code);
        new UserLogin().saveLastSync(app(), System.currentTimeMillis());
    }

    /** A paid subscription stored on the device, as SubscriptionActivity stores it. */
    public static void subscribed(String expiry)
    {
        db().getSubscriptionDao().insert(new Subscription(null, expiry));
    }

    /** The device loses its network. */
    public static void goOffline()
    {
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** The launcher with storage granted. */
    public static LoginActivity openLogin()
    {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** The intent the screen started, checked to open the given screen. */
    public static Intent started(Activity from, Class<? extends Activity> to)
    {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(to.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Opens the screen the given one started, as the system would. */
    public static <T extends Activity> T next(Activity from, Class<T> to)
    {
        return Robolectric.buildActivity(to, started(from, to)).setup().get();
    }

    /** Lays a view out on a 480 x 800 screen, so that lists make their rows. */
    public static void layout(View view)
    {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    public static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The error a field (or its TextInputLayout) shows, or null. */
    public static String error(Activity activity, int id)
    {
        View view = activity.findViewById(id);
        CharSequence error = view instanceof TextInputLayout ? ((TextInputLayout) view).getError() : ((TextView) view).getError();
        return error == null ? null : error.toString();
    }

    public static boolean toast(String text)
    {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    /** Presses a button of an AlertDialog; its handler runs on the main looper. */
    public static void press(Dialog dialog, int which)
    {
        ((AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    /** A request to the stand-in made by the test itself (as the patient, when a token is given). */
    public static JSONObject post(String path, JSONObject body, String token) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8000/api/" + path).openConnection();
        connection.setRequestMethod("POST");
        if (token != null)
            connection.setRequestProperty("Authorization", "Token " + token);
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
