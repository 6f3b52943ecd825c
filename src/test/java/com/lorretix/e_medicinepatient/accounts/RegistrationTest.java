/*
 * Robolectric tests of registration: the consent, passcode, mobile OTP and register screens in
 * order, the refusals each step gives, and email verification for users who give an email. Steps
 * are joined through next and started, and results are checked through dialogs, field errors,
 * toasts, UserLogin and the backend. Later tests cover the OTP countdown and requests still in
 * flight while a screen is stopped. leaveDuring holds the Backend class monitor to keep a reply
 * from arriving before the screen leaves.
 */
package com.lorretix.e_medicinepatient.accounts;

import static com.lorretix.e_medicinepatient.TestSupport.app;
import static com.lorretix.e_medicinepatient.TestSupport.error;
import static com.lorretix.e_medicinepatient.TestSupport.next;
import static com.lorretix.e_medicinepatient.TestSupport.openLogin;
import static com.lorretix.e_medicinepatient.TestSupport.press;
import static com.lorretix.e_medicinepatient.TestSupport.started;
import static com.lorretix.e_medicinepatient.TestSupport.text;
import static com.lorretix.e_medicinepatient.TestSupport.toast;
import static com.lorretix.e_medicinepatient.TestSupport.waitUntil;
import static com.lorretix.e_medicinepatient.accounts.AccountsSupport.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.lorretix.e_medicinepatient.R;
import com.lorretix.e_medicinepatient.TestSupport;
import com.lorretix.e_medicinepatient.activities.profile.LoginActivity;
import com.lorretix.e_medicinepatient.activities.profile.SubscriptionActivity;
import com.lorretix.e_medicinepatient.activities.registration.ConsentActivity;
import com.lorretix.e_medicinepatient.activities.registration.MobileVerification;
import com.lorretix.e_medicinepatient.activities.registration.PassCodeActivity;
import com.lorretix.e_medicinepatient.activities.registration.RegisterActivity;
import com.lorretix.e_medicinepatient.activities.registration.VerificationActivity;
import com.lorretix.e_medicinepatient.activities.thi.THIInformationActivity;
import com.lorretix.e_medicinepatient.utils.ApiClient;
import com.lorretix.e_medicinepatient.utils.UserLogin;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import backend.Backend;

/** J4 registration and J5 email verification. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest
{
    @Before
    public void setUp()
    {
        // Runs before each test, so every test starts after a fresh TestSupport.startBackend call.
        TestSupport.startBackend();
    }

    @Test
    public void registrationRunsItsStepsInOrder()
    {
        LoginActivity login = openLogin();
        login.findViewById(R.id.register).performClick();
        ConsentActivity consent = next(login, ConsentActivity.class);
        // Continuing without ticking the box sets an error on the checkbox and stays on consent.
        consent.findViewById(R.id.consent_continue).performClick();
        assertNotNull(error(consent, R.id.consent_agree));
        ((CheckBox) consent.findViewById(R.id.consent_agree)).setChecked(true);
        consent.findViewById(R.id.consent_continue).performClick();

        PassCodeActivity passCode = next(consent, PassCodeActivity.class);
        ((EditText) passCode.findViewById(R.id.registration_passcode)).setText("ENT2024A");
        passCode.findViewById(R.id.verify_passcode).performClick();
        // The confirmation dialog comes only after the server reply, so it is awaited.
        waitUntil(() -> dialog("Passcode Verified") != null);
        press(dialog("Passcode Verified"), DialogInterface.BUTTON_POSITIVE);
        MobileVerification mobile = next(passCode, MobileVerification.class);

        // The continue-registration link resumes at the step reached.
        LoginActivity again = openLogin();
        assertEquals(View.VISIBLE, again.findViewById(R.id.continue_register).getVisibility());
        again.findViewById(R.id.continue_register).performClick();
        started(again, MobileVerification.class);

        ((EditText) mobile.findViewById(R.id.mobile_no)).setText("9000000002");
        mobile.findViewById(R.id.submit_no).performClick();
        // The OTP row appears only after the number has been accepted.
        waitUntil(() -> mobile.findViewById(R.id.llOTP).getVisibility() == View.VISIBLE);
        ((EditText) mobile.findViewById(R.id.otp_no)).setText(Backend.lastOtp("9000000002"));
        mobile.findViewById(R.id.submit_otp).performClick();
        waitUntil(mobile::isFinishing);

        RegisterActivity register = next(mobile, RegisterActivity.class);
        // The verified number is carried into RegisterActivity and fills the phone field.
        assertEquals("9000000002", ((EditText) register.findViewById(R.id.phone)).getText().toString());
        // An empty email is accepted; without one, the user is stored as logged in right away.
        fill(register, "", "Tamil Nadu");
        register.findViewById(R.id.register).performClick();
        waitUntil(() -> dialog("Registration successful") != null);
        // As with newPatient, the unique code also works as the first password.
        String code = new UserLogin(app()).getUniqueCode(app());
        assertTrue(new UserLogin(app()).verify_user(code, code));
        press(dialog("Registration successful"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(started(register, SubscriptionActivity.class).getBooleanExtra("register", false));
        // The saved passcode is removed from Registration preferences once registration finishes.
        assertFalse(app().getSharedPreferences("Registration", Context.MODE_PRIVATE).contains("passcode"));
    }

    @Test
    public void registrationRefusesWrongPasscodeOtpStateAndEmail() throws Exception
    {
        PassCodeActivity passCode = Robolectric.buildActivity(PassCodeActivity.class).setup().get();
        ((EditText) passCode.findViewById(R.id.registration_passcode)).setText("NOT-A-CODE");
        passCode.findViewById(R.id.verify_passcode).performClick();
        // A wrong passcode is reported on the field after the server reply, not by a dialog.
        waitUntil(() -> "Invalid registration passcode".equals(error(passCode, R.id.registration_passcode)));

        MobileVerification mobile = Robolectric.buildActivity(MobileVerification.class).setup().get();
        ((EditText) mobile.findViewById(R.id.mobile_no)).setText("9000000004");
        mobile.findViewById(R.id.submit_no).performClick();
        waitUntil(() -> mobile.findViewById(R.id.llOTP).getVisibility() == View.VISIBLE);
        String otp = Backend.lastOtp("9000000004");
        ((EditText) mobile.findViewById(R.id.otp_no)).setText(otp.equals("000000") ? "111111" : "000000");
        mobile.findViewById(R.id.submit_otp).performClick();
        waitUntil(() -> toast("Invalid OTP"));
        assertFalse(mobile.isFinishing());

        // One click reports both errors at once and needs no server, so no waiting is done.
        RegisterActivity register = openRegister("9000000004");
        fill(register, "not-an-email", "Atlantis");
        register.findViewById(R.id.register).performClick();
        assertEquals("Please enter a valid email", error(register, R.id.email));
        assertEquals("Please enter your state", error(register, R.id.state));
    }

    @Test
    public void emailVerificationActivatesTheNewUser() throws Exception
    {
        // The number is verified directly at the backend, so the test can start at
        // RegisterActivity.
        AccountsSupport.verifyMobile("9000000003");
        RegisterActivity register = openRegister("9000000003");
        fill(register, "asha@example.org", "Kerala");
        register.findViewById(R.id.register).performClick();
        waitUntil(() -> dialog("Registration successful") != null);
        // With an email given, no unique code is stored until the email is verified.
        assertNull(new UserLogin(app()).getUniqueCode(app()));
        press(dialog("Registration successful"), DialogInterface.BUTTON_POSITIVE);

        VerificationActivity verification = next(register, VerificationActivity.class);
        EditText key = verification.findViewById(R.id.verify_code1);
        verification.findViewById(R.id.submit).performClick();
        assertEquals("Please enter email verification code", error(verification, R.id.verify_code1));
        String sent = Backend.lastEmailKey("asha@example.org");
        // Same choice of a certainly wrong code as for the OTP: 111111 if the key is 000000, else
        // 000000.
        key.setText(sent.equals("000000") ? "111111" : "000000");
        verification.findViewById(R.id.submit).performClick();
        assertEquals("Please enter correct verification code", error(verification, R.id.verify_code1));

        // The stand-in activates only with the mailed code, not with the token alone.
        ApiClient tokenOnly = new ApiClient("http://127.0.0.1:8000/api/activate/user/", "GET",
                new JSONObject(verification.getIntent().getStringExtra("data")).getString("token"), 10000);
        tokenOnly.connect();
        assertEquals("failed", new JSONObject(tokenOnly.getResponseData()).getString("status"));

        key.setText(sent);
        verification.findViewById(R.id.submit).performClick();
        waitUntil(verification::isFinishing);
        // dialog("") matches any showing dialog with a message, so null means none is up.
        assertNull(dialog(""));
        started(verification, THIInformationActivity.class);
        UserLogin userLogin = new UserLogin(app());
        String code = userLogin.getUniqueCode(app());
        assertTrue(userLogin.verify_user(code, code));
        // The backend has marked the email as verified for this patient.
        assertTrue(Backend.patient(code).getBoolean("email_verified"));
    }

    @Test
    public void aNumberSentAgainRestartsTheCountdown()
    {
        MobileVerification mobile = Robolectric.buildActivity(MobileVerification.class).setup().get();
        ((EditText) mobile.findViewById(R.id.mobile_no)).setText("9000000005");
        mobile.findViewById(R.id.submit_no).performClick();
        // The countdown starts showing " 00:59", with a leading space.
        waitUntil(() -> " 00:59".equals(text(mobile, R.id.time_remain)));
        // Advances the main looper's clock by 30 seconds and runs the timers that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        mobile.findViewById(R.id.submit_no).performClick();
        waitUntil(() -> " 00:59".equals(text(mobile, R.id.time_remain)));
        // 30 plus 40 is 70 seconds after the first send, past a 60-second countdown, yet the timer
        // is still shown with no timeout toast, so the resend replaced the first countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertEquals(View.VISIBLE, mobile.findViewById(R.id.time_remain).getVisibility());
        assertFalse(toast("Unable to verify OTP please try again"));
    }

    @Test
    public void requestsEndWhileTheUserIsAway() throws Exception
    {
        ActivityController<PassCodeActivity> passCode = Robolectric.buildActivity(PassCodeActivity.class).setup();
        ((EditText) passCode.get().findViewById(R.id.registration_passcode)).setText("ENT2024A");
        leaveDuring(passCode, R.id.verify_passcode);
        waitUntil(() -> dialog("Passcode Verified") != null);

        ActivityController<MobileVerification> mobile = Robolectric.buildActivity(MobileVerification.class).setup();
        ((EditText) mobile.get().findViewById(R.id.mobile_no)).setText("9000000006");
        leaveDuring(mobile, R.id.submit_no);
        waitUntil(() -> mobile.get().findViewById(R.id.llOTP).getVisibility() == View.VISIBLE);

        // Only an OTP was requested for this number above, so it is verified here before
        // registering.
        AccountsSupport.verifyMobile("9000000006");
        ActivityController<RegisterActivity> register = registerScreen("9000000006");
        fill(register.get(), "", "Kerala");
        leaveDuring(register, R.id.register);
        waitUntil(() -> dialog("Registration successful") != null);
    }

    /** Presses the button and leaves the screen before the stand-in answers, then comes back. */
    private static void leaveDuring(ActivityController<?> screen, int button)
    {
        // While this monitor is held, any backend code synchronized on Backend.class waits, so a
        // reply can come only after the screen has stopped.
        synchronized (Backend.class)
        {
            screen.get().findViewById(button).performClick();
            screen.pause().stop();
        }
        // The screen comes back, and the caller's waitUntil sees the reply delivered after the
        // return.
        screen.restart().start().resume();
    }

    private static ActivityController<RegisterActivity> registerScreen(String phone)
    {
        // Sets the doctor code the passcode step would leave; commit writes it before the screen
        // is built.
        app().getSharedPreferences("Registration", Context.MODE_PRIVATE).edit().putString("doctor_code", "ENT2024A").commit();
        // The phone extra plays the part of the number that MobileVerification passes on.
        Intent intent = new Intent(app(), RegisterActivity.class).putExtra("phone", phone);
        return Robolectric.buildActivity(RegisterActivity.class, intent).setup();
    }

    private static RegisterActivity openRegister(String phone)
    {
        return registerScreen(phone).get();
    }

    /**
     * Index 1 selects each spinner's second entry; email and state come from the caller so each
     * test can choose valid or invalid values.
     */
    private static void fill(RegisterActivity register, String email, String state)
    {
        ((Spinner) register.findViewById(R.id.initial)).setSelection(1);
        ((Spinner) register.findViewById(R.id.gender)).setSelection(1);
        ((EditText) register.findViewById(R.id.firstName)).setText("Arjun");
        ((EditText) register.findViewById(R.id.lastName)).setText("Menon");
        ((EditText) register.findViewById(R.id.email)).setText(email);
        ((EditText) register.findViewById(R.id.dob)).setText("1990-04-12");
        ((EditText) register.findViewById(R.id.country)).setText("India");
        ((EditText) register.findViewById(R.id.state)).setText(state);
        ((EditText) register.findViewById(R.id.city)).setText("Kochi");
    }
}
