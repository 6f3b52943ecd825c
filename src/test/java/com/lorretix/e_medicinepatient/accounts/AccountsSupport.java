package com.lorretix.e_medicinepatient.accounts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorretix.e_medicinepatient.R;
import com.lorretix.e_medicinepatient.activities.profile.LoginActivity;
import com.lorretix.e_medicinepatient.models.User;
import com.lorretix.e_medicinepatient.utils.App;
import com.lorretix.e_medicinepatient.utils.Utils;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import backend.Backend;

/** What the account tests share: opening screens as the app starts them, and stand-in setup. */
final class AccountsSupport
{
    static final String TOKEN = "b5b3cb781982a4972b18d2ea0b796c5146f4508f";

    private AccountsSupport()
    {
    }

    static App app()
    {
        return (App) RuntimeEnvironment.getApplication();
    }

    /** The launcher with storage granted. */
    static LoginActivity openLogin()
    {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    static void login(LoginActivity login, String code, String password)
    {
        ((EditText) login.findViewById(R.id.unique_code)).setText(code);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
    }

    /** The intent the screen started, checked to open the given screen. */
    static Intent started(Activity from, Class<? extends Activity> to)
    {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(to.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Opens the screen the given one started, as the system would. */
    static <T extends Activity> T next(Activity from, Class<T> to)
    {
        return Robolectric.buildActivity(to, started(from, to)).setup().get();
    }

    static boolean toast(String text)
    {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    static String error(Activity activity, int id)
    {
        CharSequence error = ((TextView) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /** The dialog on screen whose message holds the text, or null. */
    static Dialog dialog(String text)
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing())
            return null;
        TextView message = dialog.findViewById(android.R.id.message);
        return message != null && message.getText().toString().contains(text) ? dialog : null;
    }

    /** Presses a button of an AlertDialog; its handler runs on the main looper. */
    static void press(Dialog dialog, int which)
    {
        ((AlertDialog) dialog).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the screen's pending permission request as the system does. */
    static void answerPermissions(Activity activity, boolean granted)
    {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (granted)
            shadowOf(app()).grantPermissions(request.requestedPermissions);
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode), ReflectionHelpers.ClassParameter.from(Intent.class, data));
    }

    static void storeUser(String code, String password)
    {
        User user = new User();
        user.setName(code);
        user.setPassword(new Utils().getHash(password));
        user.setToken(TOKEN);
        app().getDaoSession().getUserDao().insert(user);
    }

    /** Verifies a number at the stand-in, as MobileVerification does. */
    static void verifyMobile(String mobile) throws Exception
    {
        post("verify/number", new JSONObject().put("mobile", mobile));
        post("add/number", new JSONObject().put("mobile", mobile).put("code", Backend.lastOtp(mobile)));
    }

    /** Registers a patient at the stand-in; the unique code is also the first password. */
    static String newPatient(String mobile) throws Exception
    {
        verifyMobile(mobile);
        JSONObject reply = post("register", new JSONObject().put("initial", "Mr").put("first_name", "ARUN").put("last_name", "DAS")
                .put("gender", "Male").put("email", "").put("mobile_number", mobile).put("dob", "1985-02-03").put("country", "INDIA")
                .put("state", "GOA").put("city", "PANAJI").put("user", "patient").put("doctor_code", "ENT2024A"));
        return reply.getString("uniquecode");
    }

    private static JSONObject post(String path, JSONObject body) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8000/api/" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
