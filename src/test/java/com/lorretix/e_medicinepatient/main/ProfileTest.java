/*
 * Tests the profile options list and the screens it opens (edit profile, password change, change
 * doctor, subscription info and logout), along with the feedback form. Every test runs against the
 * test backend, with setUp logging the patient in. option builds a fresh ProfileActivity, clicks a
 * list position and returns the screen it started. The positions used here are 0 for edit, 1 for
 * password, 2 for change doctor and 3 for subscription, while logout is clicked at 4 directly.
 * editProfile adds a wait until the loaded profile enables the save button.
 */
package com.lorretix.e_medicinepatient.main;

import static com.lorretix.e_medicinepatient.TestSupport.*;
import static com.lorretix.e_medicinepatient.main.MainSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.*;

import com.lorretix.e_medicinepatient.R;
import com.lorretix.e_medicinepatient.TestSupport;
import com.lorretix.e_medicinepatient.activities.profile.*;
import com.lorretix.e_medicinepatient.activities.thi.THIInformationActivity;
import com.lorretix.e_medicinepatient.models.*;
import com.lorretix.e_medicinepatient.utils.UserLogin;
import com.lorretix.e_medicinepatient.utils.Utils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest
{
    @Before
    public void setUp()
    {
        TestSupport.startBackend();
        loggedIn(CODE, TOKEN);
    }

    /** Picks a profile option; returns the screen it opens, if any. */
    private static <T extends Activity> T option(int position, Class<T> screen)
    {
        // A new ProfileActivity for each pick, so no state carries over between picks.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        ListView list = profile.findViewById(R.id.profile_list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Pass null for options that show only a toast or a dialog and start no screen.
        return screen == null ? null : next(profile, screen);
    }

    private static void type(Activity activity, int id, String text)
    {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static EditProfileActivity editProfile()
    {
        EditProfileActivity edit = option(0, EditProfileActivity.class);
        // The save button is enabled only once the profile has loaded.
        waitUntil(() -> edit.findViewById(R.id.edit).isEnabled());
        return edit;
    }

    @Test
    public void editProfileLoadsAndSavesTheProfile() throws Exception
    {
        EditProfileActivity edit = editProfile();
        // The loaded profile fills the first name, date of birth and title spinner.
        assertEquals("RAVI", text(edit, R.id.firstName));
        assertEquals("1980-05-14", text(edit, R.id.dob));
        assertEquals("Mr", ((Spinner) edit.findViewById(R.id.initial)).getSelectedItem());
        type(edit, R.id.firstName, "Ravindra");
        type(edit, R.id.state, "tamil nadu");
        edit.findViewById(R.id.edit).performClick();
        waitUntil(() -> toast("Profile updated successfully"));
        // Typed values are stored in upper case, both locally and on the backend.
        assertEquals("RAVINDRA", new UserLogin(RuntimeEnvironment.getApplication()).getUser(CODE).getFirst_name());
        JSONObject stored = Backend.patient(CODE);
        assertEquals("RAVINDRA TAMIL NADU 1980-05-14", stored.getString("first_name") + " " + stored.getString("state") + " " + stored.getString("dob"));
    }

    @Test
    public void editProfileRefusesInvalidInput()
    {
        EditProfileActivity edit = editProfile();
        // A sent edit shows its progress dialog at once; refused input shows none.
        int dialogs = ShadowDialog.getShownDialogs().size();
        type(edit, R.id.firstName, "");
        type(edit, R.id.state, "Atlantis");
        type(edit, R.id.city, "");
        edit.findViewById(R.id.edit).performClick();
        // An empty first name, an unknown state and an empty city each get their own field error.
        assertEquals("Please enter first name", error(edit, R.id.firstName));
        assertEquals("Please enter your state", error(edit, R.id.state));
        assertEquals("Please enter your city", error(edit, R.id.city));

        type(edit, R.id.firstName, "Ravi");
        type(edit, R.id.state, "Goa");
        type(edit, R.id.city, "Panaji");
        ((Spinner) edit.findViewById(R.id.initial)).setSelection(2);
        edit.findViewById(R.id.edit).performClick();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void passwordChangeShowsTheServersFieldErrors() throws Exception
    {
        // Sets a known password first, through the forgot-password flow, using the OTP the backend
        // issued.
        post("forgot/password", new JSONObject().put("mobile", "9876543210"), null);
        post("verify/otp", new JSONObject().put("mobile", "9876543210").put("code", Backend.lastOtp("9876543210")), null);
        post("new/password", new JSONObject().put("mobile_number", "9876543210").put("new_password", "known-pass-1"), null);

        PasswordActivity password = option(1, PasswordActivity.class);
        type(password, R.id.old_password, "wrong-pass-1");
        type(password, R.id.new_password, "short");
        type(password, R.id.confirm_password, "short");
        password.findViewById(R.id.change).performClick();
        // A wrong old password shows the server's error under the old-password field.
        waitUntil(() -> "Invalid password.".equals(error(password, R.id.old_pass_input_layout)));

        type(password, R.id.old_password, "known-pass-1");
        password.findViewById(R.id.change).performClick();
        waitUntil(() -> error(password, R.id.change_pass_input_layout) != null);
        // A correct old password with a short new one shows the server's length error instead, and
        // the old-password error is cleared.
        assertEquals("This password is too short. It must contain at least 8 characters.", error(password, R.id.change_pass_input_layout));
        assertNull(error(password, R.id.old_pass_input_layout));

        type(password, R.id.new_password, "new-pass-12");
        type(password, R.id.confirm_password, "new-pass-12");
        password.findViewById(R.id.change).performClick();
        // A valid change finishes into StartActivity and stores the new password's hash locally.
        waitUntil(password::isFinishing);
        started(password, StartActivity.class);
        assertEquals(new Utils().getHash("new-pass-12"), new UserLogin(RuntimeEnvironment.getApplication()).getUser(CODE).getPassword());
    }

    @Test
    public void passwordChangeThatReachesNoServerChangesNothing()
    {
        PasswordActivity password = option(1, PasswordActivity.class);
        type(password, R.id.old_password, "secret12");
        type(password, R.id.new_password, "new-pass-12");
        type(password, R.id.confirm_password, "new-pass-12");
        // The backend stops after the fields are filled, so the request fails with a toast.
        Backend.stop();
        password.findViewById(R.id.change).performClick();
        waitUntil(() -> toast("Unable to connect. Please try again"));
        assertFalse(password.isFinishing());
        // The screen stays open, and the stored hash is still that of the password held before.
        assertEquals(new Utils().getHash("secret12"), new UserLogin(RuntimeEnvironment.getApplication()).getUser(CODE).getPassword());
    }

    @Test
    public void changingTheDoctorClearsThePrescriptionData() throws Exception
    {
        Prescription prescription = new Prescription();
        prescription.setAppointment_date("2099-01-01");
        Medicines medicine = new Medicines();
        // Seeds one prescription with a medicine and one masker row, so the test can see them
        // cleared.
        medicine.setPrescriptionId(db().getPrescriptionDao().insert(prescription));
        db().getMedicinesDao().insert(medicine);
        db().getMaskerDao().insert(new Masker());

        ChangeDoctorActivity change = option(2, ChangeDoctorActivity.class);
        change.findViewById(R.id.change_doctor).performClick();
        // An empty code is refused with a field error before any dialog appears.
        assertEquals("Please enter doctor unique code", error(change, R.id.doctor_code));
        type(change, R.id.doctor_code, "DR1001");
        change.findViewById(R.id.change_doctor).performClick();
        press(dialog("Changing your doctor"), OK);
        // The current doctor's code is refused after confirmation, and the prescription is kept.
        waitUntil(() -> toast("This doctor is already your doctor"));
        assertEquals(1, db().getPrescriptionDao().count());

        type(change, R.id.doctor_code, "DR1002");
        change.findViewById(R.id.change_doctor).performClick();
        press(dialog("Changing your doctor"), OK);
        waitUntil(change::isFinishing);
        started(change, THIInformationActivity.class);
        // A different doctor finishes into the THI information screen, empties all three tables
        // and sets the backend's doctor to 2.
        assertEquals(0, db().getPrescriptionDao().count() + db().getMedicinesDao().count() + db().getMaskerDao().count());
        assertEquals(2, Backend.patient(CODE).getInt("doctor"));
    }

    @Test
    public void subscriptionDialogAndLogout()
    {
        option(3, null);
        // Without a subscription, the option only shows a toast.
        assertEquals("No Subscription found", ShadowToast.getTextOfLatestToast());
        subscribed("2099-12-31");
        option(3, null);
        // With one, a dialog titled Subscription shows the end date.
        assertEquals("Subscription", ((TextView) dialog("Your subscription ends on 2099-12-31").findViewById(R.id.alertTitle)).getText().toString());

        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        ((ListView) profile.findViewById(R.id.profile_list)).performItemClick(null, 4, 4);
        press(dialog("Do you really want to logout?"), OK);
        started(profile, LoginActivity.class);
        assertFalse(new UserLogin().isLogged(profile));
    }

    @Test
    public void feedbackIsCheckedAndSent() throws Exception
    {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        feedback.findViewById(R.id.submit).performClick();
        // Empty feedback is refused.
        assertEquals("Please enter some feedback", error(feedback, R.id.feedback_input_layout));
        type(feedback, R.id.description, "x".repeat(201));
        feedback.findViewById(R.id.submit).performClick();
        // 201 characters is over the 200 limit.
        assertEquals("Please enter feedback description in less than 200 characters", error(feedback, R.id.feedback_input_layout));
        feedback.findViewById(R.id.description).performClick();
        // Clicking the text field clears the error.
        assertNull(error(feedback, R.id.feedback_input_layout));

        type(feedback, R.id.description, "The masking sounds help me sleep");
        feedback.findViewById(R.id.submit).performClick();
        waitUntil(feedback::isFinishing);
        started(feedback, StartActivity.class);
        // Valid feedback finishes into StartActivity, and the backend receives the exact
        // description.
        assertEquals("The masking sounds help me sleep", Backend.posted("feedback").get(0).getString("description"));
    }
}
