/*
 * Robolectric tests of password reset and subscription entry. The reset test follows login,
 * ForgotPasswordActivity, NewPasswordActivity and back to login, with the OTP delivered as a
 * system SMS broadcast built by sms(). Another test checks that the OTP receiver is removed when
 * the reset screen is left. The subscription test submits recharge codes until the backend accepts
 * one, then compares the stored expiry with the backend's.
 */
package com.lorretix.e_medicinepatient.accounts;

import static com.lorretix.e_medicinepatient.TestSupport.app;
import static com.lorretix.e_medicinepatient.TestSupport.error;
import static com.lorretix.e_medicinepatient.TestSupport.next;
import static com.lorretix.e_medicinepatient.TestSupport.openLogin;
import static com.lorretix.e_medicinepatient.TestSupport.started;
import static com.lorretix.e_medicinepatient.TestSupport.toast;
import static com.lorretix.e_medicinepatient.TestSupport.waitUntil;
import static com.lorretix.e_medicinepatient.accounts.AccountsSupport.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Telephony;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorretix.e_medicinepatient.R;
import com.lorretix.e_medicinepatient.TestSupport;
import com.lorretix.e_medicinepatient.activities.profile.ForgotPasswordActivity;
import com.lorretix.e_medicinepatient.activities.profile.LoginActivity;
import com.lorretix.e_medicinepatient.activities.profile.NewPasswordActivity;
import com.lorretix.e_medicinepatient.activities.profile.StartActivity;
import com.lorretix.e_medicinepatient.activities.profile.SubscriptionActivity;
import com.lorretix.e_medicinepatient.activities.thi.THIInformationActivity;
import com.lorretix.e_medicinepatient.models.Subscription;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import backend.Backend;

/** J6 forgot password and J7 subscription. */
@RunWith(RobolectricTestRunner.class)
public class PasswordAndSubscriptionTest
{
    @Before
    public void setUp()
    {
        TestSupport.startBackend();
    }

    @Test
    public void forgotPasswordTakesTheOtpFromTheSms()
    {
        LoginActivity login = openLogin();
        login.findViewById(R.id.forgot_password).performClick();
        // next returns the screen that login started, so the flow continues on the same objects.
        ForgotPasswordActivity forgot = next(login, ForgotPasswordActivity.class);
        // Grants what the screen requested when it opened, before any number is submitted.
        AccountsSupport.answerPermissions(forgot, true);

        EditText number = forgot.findViewById(R.id.mobile_no);
        number.setText("9000000999");
        forgot.findViewById(R.id.submit_no).performClick();
        // An unknown number is refused with a toast; 9876543210 gets an OTP and later logs in as
        // PT100001.
        waitUntil(() -> toast("This mobile number is not registered"));
        number.setText("9876543210");
        forgot.findViewById(R.id.submit_no).performClick();
        waitUntil(() -> toast("OTP sent to 9876543210"));
        String otp = Backend.lastOtp("9876543210");
        // Picks a code that cannot match the real one: 111111 when the OTP is 000000, otherwise
        // 000000.
        sms("Your e-medicine OTP is " + (otp.equals("000000") ? "111111" : "000000"));
        waitUntil(() -> toast("Invalid OTP"));
        sms("Your e-medicine OTP is " + otp);
        // The right SMS is enough to finish the screen; no OTP is typed by hand.
        waitUntil(forgot::isFinishing);

        NewPasswordActivity newPassword = next(forgot, NewPasswordActivity.class);
        EditText password = newPassword.findViewById(R.id.new_password);
        // A five-character password is refused with the new_password_err text.
        password.setText("short");
        newPassword.findViewById(R.id.add_new_password).performClick();
        assertEquals(newPassword.getString(R.string.new_password_err), error(newPassword, R.id.new_password));
        password.setText("fresh-secret-9");
        newPassword.findViewById(R.id.add_new_password).performClick();
        waitUntil(newPassword::isFinishing);

        // The login after the reset waits for the server, so success shows the new password
        // reached the backend.
        LoginActivity again = next(newPassword, LoginActivity.class);
        login(again, "PT100001", "fresh-secret-9");
        waitUntil(again::isFinishing);
        started(again, StartActivity.class);
    }

    @Test
    public void forgotPasswordLeftBeforeTheOtpListensNoMore()
    {
        ActivityController<ForgotPasswordActivity> screen = Robolectric.buildActivity(ForgotPasswordActivity.class).setup();
        AccountsSupport.answerPermissions(screen.get(), true);
        ((EditText) screen.get().findViewById(R.id.mobile_no)).setText("9876543210");
        screen.get().findViewById(R.id.submit_no).performClick();
        waitUntil(() -> toast("OTP sent to 9876543210"));
        // Leaving happens after the OTP is sent but before any SMS arrives.
        screen.get().onBackPressed();
        screen.pause().stop().destroy();
        // sendBroadcast returns false when no receiver matches, so false shows the screen removed
        // its "otp" receiver when it was left.
        assertFalse(LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("otp").putExtra("number", "123456")));
    }

    @Test
    public void subscriptionRefusesCodesUntilOneIsMadeValid() throws Exception
    {
        AccountsSupport.storeUser("PT100001", "my-secret-1");
        // The register flag is the same extra that RegistrationTest sees set when registration
        // leads here.
        Intent intent = new Intent(app(), SubscriptionActivity.class).putExtra("register", true);
        SubscriptionActivity subscription = Robolectric.buildActivity(SubscriptionActivity.class, intent).setup().get();
        EditText code = subscription.findViewById(R.id.recharge_code);
        subscription.findViewById(R.id.submit).performClick();
        assertEquals("Please enter recharge code", error(subscription, R.id.recharge_code));
        code.setText("RC1234");
        subscription.findViewById(R.id.submit).performClick();
        // Length is checked before any request: six characters fail, and the ten-character
        // RC12345678 passes even though it has letters.
        assertEquals("Please enter 10 digit recharge code", error(subscription, R.id.recharge_code));
        code.setText("RC12345678");
        subscription.findViewById(R.id.submit).performClick();
        // An unknown code keeps the screen open and stores no subscription.
        waitUntil(() -> toast("Invalid recharge code"));
        assertFalse(subscription.isFinishing());
        assertTrue(app().getDaoSession().getSubscriptionDao().loadAll().isEmpty());

        // The field still holds RC12345678, so the second click resubmits the now valid 30-unit
        // code.
        Backend.addRechargeCode("RC12345678", 30);
        subscription.findViewById(R.id.submit).performClick();
        waitUntil(subscription::isFinishing);
        started(subscription, THIInformationActivity.class);
        List<Subscription> stored = app().getDaoSession().getSubscriptionDao().loadAll();
        // The expiry is stored exactly as the backend's subscription_expiry string.
        assertEquals(Backend.patient("PT100001").getString("subscription_expiry"), stored.get(0).getExpiry_date());
    }

    /** Delivers an SMS as the phone does: a GSM SMS-DELIVER PDU with UCS-2 text. */
    private static void sms(String text)
    {
        // UTF-16BE gives two bytes per character; "Your e-medicine OTP is 123456" is 29
        // characters, so 58 bytes.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // This header is the same for every message; only the length byte and the body change.
        byte[] head = {0x00, 0x04, 0x04, (byte) 0x81, 0x21, 0x43, 0x00, 0x08, 0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00};
        pdu.write(head, 0, head.length);
        // write(int) keeps only the low 8 bits, so bodies must stay within 255 bytes, that is 127
        // characters.
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        // One PDU in the pdus array, with format 3gpp telling the platform's SMS parser how to
        // read it.
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp");
        // Sent as an ordinary app-wide broadcast, so it reaches receivers registered for
        // SMS_RECEIVED_ACTION.
        app().sendBroadcast(intent);
    }
}
