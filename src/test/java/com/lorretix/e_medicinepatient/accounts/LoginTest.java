/*
 * Robolectric tests of login and the screen lock. They cover the storage permission asked when
 * login opens, a first login checked by the backend, a later login checked against the locally
 * stored user, and the password dialog shown on return to the app. Each test builds screens, acts
 * through the AccountsSupport helpers and then checks field errors, toasts, the next activity and
 * UserLogin state.
 */
package com.lorretix.e_medicinepatient.accounts;

import static com.lorretix.e_medicinepatient.TestSupport.app;
import static com.lorretix.e_medicinepatient.TestSupport.error;
import static com.lorretix.e_medicinepatient.TestSupport.idle;
import static com.lorretix.e_medicinepatient.TestSupport.openLogin;
import static com.lorretix.e_medicinepatient.TestSupport.press;
import static com.lorretix.e_medicinepatient.TestSupport.started;
import static com.lorretix.e_medicinepatient.TestSupport.toast;
import static com.lorretix.e_medicinepatient.TestSupport.waitUntil;
import static com.lorretix.e_medicinepatient.accounts.AccountsSupport.answerPermissions;
import static com.lorretix.e_medicinepatient.accounts.AccountsSupport.dialog;
import static com.lorretix.e_medicinepatient.accounts.AccountsSupport.login;
import static com.lorretix.e_medicinepatient.accounts.AccountsSupport.storeUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.lorretix.e_medicinepatient.R;
import com.lorretix.e_medicinepatient.TestSupport;
import com.lorretix.e_medicinepatient.activities.profile.LoginActivity;
import com.lorretix.e_medicinepatient.activities.profile.StartActivity;
import com.lorretix.e_medicinepatient.activities.profile.SubscriptionActivity;
import com.lorretix.e_medicinepatient.activities.registration.ConsentActivity;
import com.lorretix.e_medicinepatient.utils.UserLogin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** J1 start, J2 first login, J3 later login, J22 lock. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest
{
    @Before
    public void setUp()
    {
        // Runs before each test, so every test starts after a fresh TestSupport.startBackend call.
        TestSupport.startBackend();
    }

    @Test
    public void startAsksForStorageAndThenTheFormWorks()
    {
        // setup() carries the screen through create, start and resume, so the storage request must
        // have been made by then.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(login).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Before the storage request is answered, a blank login gives no field error, so the form
        // does not validate yet.
        login(login, "", "");
        assertNull(error(login, R.id.unique_code));
        // Denying makes the screen ask again, so the last request becomes a new object.
        answerPermissions(login, false);
        assertNotSame(request, shadowOf(login).getLastRequestedPermission());

        // Once storage is granted, the same blank login now sets the unique-code error.
        answerPermissions(login, true);
        login(login, "", "");
        assertEquals("Please enter your unique code", error(login, R.id.unique_code));
    }

    @Test
    public void firstLoginAsksTheServerAndStoresTheUser() throws Exception
    {
        // The patient exists only on the backend and not in the local database, so this login has
        // to reach the server.
        String code = AccountsSupport.newPatient("9000000001");
        LoginActivity login = openLogin();
        login(login, code, "");
        assertEquals("Please enter your password", error(login, R.id.password));
        login(login, code, "not-my-password");
        // The server's answer comes back asynchronously, so the toast is awaited rather than
        // checked at once.
        waitUntil(() -> toast("Invalid unique code or password"));

        // A new patient's first password is its unique code.
        login(login, code, code);
        waitUntil(login::isFinishing);
        started(login, StartActivity.class);
        UserLogin userLogin = new UserLogin(app());
        // After the server accepts, the user is stored locally: the code pair verifies, but the
        // stored password is not the plain code.
        assertTrue(userLogin.verify_user(code, code));
        assertNotEquals(code, userLogin.getUser(code).getPassword());
        assertTrue(userLogin.isLogged(app()));
    }

    @Test
    public void laterLoginChecksThePasswordOnTheDevice()
    {
        // The user exists only in the local database, so a successful login here shows the check
        // is made on the device.
        storeUser("PT100001", "my-secret-1");
        LoginActivity login = openLogin();
        // With a user already stored, the register link is hidden.
        assertEquals(View.GONE, login.findViewById(R.id.register).getVisibility());
        login(login, "PT100001", "wrong-secret");
        // The toast is checked without waiting, since no server reply is involved.
        assertTrue(toast("Please enter correct unique code/password"));
        assertFalse(login.isFinishing());

        login(login, "PT100001", "my-secret-1");
        started(login, StartActivity.class);
        assertTrue(new UserLogin().isLogged(app()));
    }

    @Test
    public void lockAsksForThePasswordWhenTheUserComesBack()
    {
        storeUser("PT100001", "my-secret-1");
        // Records PT100001 as the logged-in user, which the lock checks for.
        new UserLogin().save_user_info(app(), "PT100001");
        ActivityController<SubscriptionActivity> screen = Robolectric.buildActivity(SubscriptionActivity.class).setup();
        ActivityController<ConsentActivity> other = Robolectric.buildActivity(ConsentActivity.class).setup();
        // This order matches moving between two screens of the app: the first stops, the other
        // pauses, and the first resumes before the other is stopped and destroyed.
        screen.pause().stop();
        other.pause();
        screen.restart().resume();
        other.stop().destroy();
        // Runs pending main-looper work, so a lock dialog would already be showing if one had been
        // posted.
        idle();
        // Leaving for another screen of the app does not lock; leaving the app does.
        assertNull(dialog("Enter your password"));
        // A stop and restart with no other app screen in between counts as leaving the app, so the
        // lock dialog appears.
        screen.pause().stop();
        screen.restart().resume();

        // After a wrong password the dialog stays up, because the next unlock finds it again.
        unlock("wrong-secret");
        assertTrue(toast("Incorrect Password"));
        unlock("my-secret-1");
        assertNull(dialog("Enter your password"));
        assertFalse(screen.get().isFinishing());

        screen.pause().stop();
        screen.restart().resume();
        // The negative button does not unlock; it finishes the screen behind the dialog.
        press(dialog("Enter your password"), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(screen.get().isFinishing());
    }

    private static void unlock(String password)
    {
        // Fails the test at once if the lock dialog is not showing.
        Dialog lock = dialog("Enter your password");
        assertNotNull(lock);
        ((EditText) lock.findViewById(R.id.password)).setText(password);
        press(lock, DialogInterface.BUTTON_POSITIVE);
    }
}
