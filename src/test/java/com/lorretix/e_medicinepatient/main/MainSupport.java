package com.lorretix.e_medicinepatient.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorretix.e_medicinepatient.models.*;
import com.lorretix.e_medicinepatient.utils.*;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** What the main-menu tests share: a patient logged in on this device, and reading screens. */
final class MainSupport
{
    static final String CODE = "PT100001", TOKEN = "b5b3cb781982a4972b18d2ea0b796c5146f4508f";
    static final int OK = DialogInterface.BUTTON_POSITIVE;

    private MainSupport()
    {
    }

    static DaoSession db()
    {
        return ((App) RuntimeEnvironment.getApplication()).getDaoSession();
    }

    /** The patient as login leaves them, with usage synced just now. */
    static void loggedIn(String code, String token)
    {
        db().getUserDao().insert(new User(code, new Utils().getHash("secret12"), token, "RAVI", "KUMAR", "Mr", true, true, true, false));
        App app = (App) RuntimeEnvironment.getApplication();
        new UserLogin(app).save_user_info(app, code);
        new UserLogin().saveLastSync(app, System.currentTimeMillis());
    }

    /** A paid subscription stored on the device, as SubscriptionActivity stores it. */
    static void subscribed(String expiry)
    {
        db().getSubscriptionDao().insert(new Subscription(null, expiry));
    }

    static Intent started(Activity from, Class<? extends Activity> to)
    {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(to.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static <T extends Activity> T next(Activity from, Class<T> to)
    {
        return Robolectric.buildActivity(to, started(from, to)).setup().get();
    }

    /** The shown dialog whose message holds the text, or null. */
    static AlertDialog dialog(String text)
    {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
        {
            TextView message = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && message != null && message.getText().toString().contains(text))
                return (AlertDialog) dialog;
        }
        return null;
    }

    static void press(AlertDialog dialog, int which)
    {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A request to the stand-in made by the test itself (as the patient, when a token is given). */
    static JSONObject post(String path, JSONObject body, String token) throws Exception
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
