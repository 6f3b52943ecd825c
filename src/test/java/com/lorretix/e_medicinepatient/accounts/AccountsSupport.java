/*
 * Helpers the account tests share for driving screens and seeding state. login, dialog and
 * answerPermissions act on what a screen shows or asks for. storeUser writes a user row straight
 * into the app's database, and verifyMobile and newPatient go to the backend through
 * TestSupport.post. newPatient runs verifyMobile on the same number before it sends the
 * registration.
 */
package com.lorretix.e_medicinepatient.accounts;

import static com.lorretix.e_medicinepatient.TestSupport.TOKEN;
import static com.lorretix.e_medicinepatient.TestSupport.app;
import static com.lorretix.e_medicinepatient.TestSupport.post;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lorretix.e_medicinepatient.R;
import com.lorretix.e_medicinepatient.activities.profile.LoginActivity;
import com.lorretix.e_medicinepatient.models.User;
import com.lorretix.e_medicinepatient.utils.Utils;

import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import backend.Backend;

/** What the account tests share: opening screens as the app starts them, and stand-in setup. */
final class AccountsSupport
{
    private AccountsSupport()
    {
    }

    /**
     * Sets both fields, even to empty strings, and then clicks login, so tests can reach the
     * form's own blank-field checks.
     */
    static void login(LoginActivity login, String code, String password)
    {
        ((EditText) login.findViewById(R.id.unique_code)).setText(code);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
    }

    /** The dialog on screen whose message holds the text, or null. */
    static Dialog dialog(String text)
    {
        // Only the most recent dialog is examined, so an older dialog still on screen underneath
        // is never returned.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing())
            return null;
        TextView message = dialog.findViewById(android.R.id.message);
        // Matching is by substring, so an empty text matches any showing dialog that has a message
        // view; RegistrationTest relies on this to check that no dialog is up.
        return message != null && message.getText().toString().contains(text) ? dialog : null;
    }

    /** Answers the screen's pending permission request as the system does. */
    static void answerPermissions(Activity activity, boolean granted)
    {
        // The screen must already have requested permissions; the last request is the one
        // answered.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        // Every requested permission gets the same result, one entry per name.
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Granting also records the permissions on the application's shadow, so later permission
        // checks see them; a denial leaves earlier grants as they were.
        if (granted)
            shadowOf(app()).grantPermissions(request.requestedPermissions);
        // The names and results go in an Intent under the extras that Activity's dispatch reads,
        // so the screen's result callback gets the request's own code, names and results.
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // dispatchRequestPermissionsResult is not public API, so it is reached through reflection
        // on Activity.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode), ReflectionHelpers.ClassParameter.from(Intent.class, data));
    }

    static void storeUser(String code, String password)
    {
        // The unique code goes in as the user's name, and the password is kept only as
        // Utils.getHash of it, which LoginTest later checks against a plain password.
        User user = new User();
        user.setName(code);
        user.setPassword(new Utils().getHash(password));
        user.setToken(TOKEN);
        app().getDaoSession().getUserDao().insert(user);
    }

    /** Verifies a number at the stand-in, as MobileVerification does. */
    static void verifyMobile(String mobile) throws Exception
    {
        // Asks the backend to send an OTP and then submits the code the backend last issued for
        // that number.
        post("verify/number", new JSONObject().put("mobile", mobile), null);
        post("add/number", new JSONObject().put("mobile", mobile).put("code", Backend.lastOtp(mobile)), null);
    }

    /** Registers a patient at the stand-in; the unique code is also the first password. */
    static String newPatient(String mobile) throws Exception
    {
        verifyMobile(mobile);
        // The doctor_code is the same passcode that RegistrationTest types on the passcode screen.
        JSONObject reply = post("register", new JSONObject().put("initial", "Mr").put("first_name", "ARUN").put("last_name", "DAS")
                .put("gender", "Male").put("email", "").put("mobile_number", mobile).put("dob", "1985-02-03").put("country", "INDIA")
                .put("state", "GOA").put("city", "PANAJI").put("user", "patient").put("doctor_code", "ENT2024A"), null);
        // getString throws JSONException if the reply has no uniquecode, which fails the calling
        // test.
        return reply.getString("uniquecode");
    }
}
