/*
 * Checks rules inside StartActivity. Its private get_list_dates and getAddedHours, reached by
 * reflection, build the list of reminder times. The tests also cover where the app goes when the
 * backend refuses the subscription or the prescription, when the sync reminder appears, and how an
 * update notice is cached until accepted. setUp only starts the backend; each test sets up login
 * and subscription itself, because those states are what the tests vary.
 */
package com.lorretix.e_medicinepatient.main;

import static com.lorretix.e_medicinepatient.TestSupport.*;
import static com.lorretix.e_medicinepatient.main.MainSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.lorretix.e_medicinepatient.TestSupport;
import com.lorretix.e_medicinepatient.activities.profile.StartActivity;
import com.lorretix.e_medicinepatient.activities.profile.SubscriptionActivity;
import com.lorretix.e_medicinepatient.activities.sync.MaskerUsageActivity;
import com.lorretix.e_medicinepatient.activities.thi.THIInformationActivity;
import com.lorretix.e_medicinepatient.utils.UserLogin;
import com.lorretix.e_medicinepatient.utils.Utils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.TimeUnit;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class MainMenuRulesTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp()
    {
        TestSupport.startBackend();
    }

    private StartActivity open()
    {
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    @SuppressWarnings("unchecked")
    private List<String> reminderTimes(String start, String end, String time, int dosages) throws Exception
    {
        // The method is private, so it is called through reflection.
        Method method = StartActivity.class.getDeclaredMethod("get_list_dates", String.class, String.class, String.class, int.class);
        method.setAccessible(true);
        // Results are printed as day and time in the Asia/Calcutta zone, the zone the expected
        // strings are written in.
        SimpleDateFormat format = new SimpleDateFormat("dd HH:mm", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Calcutta"));
        List<String> times = new ArrayList<>();
        for (Date date : (List<Date>) method.invoke(new StartActivity(), start, end, time, dosages))
            times.add(format.format(date));
        return times;
    }

    @Test
    public void reminderTimesStepByTheDailyDosageUpToTheEnd() throws Exception
    {
        // Twice a day steps 12 hours from 01 08:00. The list stops at 03 08:00, so the end date
        // keeps only its first time. Three a day steps 8 hours, as the 06:00 case shows.
        assertEquals(List.of("01 08:00", "01 20:00", "02 08:00", "02 20:00", "03 08:00"), reminderTimes("2024-01-01", "2024-01-03", "08:00:00", 2));
        assertEquals(List.of("01 21:00", "02 21:00"), reminderTimes("2024-01-01", "2024-01-02", "21:00:00", 1));
        assertEquals(List.of("01 06:00", "01 14:00", "01 22:00", "02 06:00"), reminderTimes("2024-01-01", "2024-01-02", "06:00:00", 3));
        // When start and end are the same day, only the first time is returned.
        assertEquals(List.of("01 08:00"), reminderTimes("2024-01-01", "2024-01-01", "08:00:00", 2));
        // A dosage outside 1 to 4 steps a day; a zero step would never reach the end, so it is checked first.
        Method step = StartActivity.class.getDeclaredMethod("getAddedHours", int.class);
        step.setAccessible(true);
        assertEquals(24, step.invoke(new StartActivity(), 5));
        assertEquals(List.of("01 08:00", "02 08:00"), reminderTimes("2024-01-01", "2024-01-02", "08:00:00", 5));
    }

    @Test
    public void refusedSubscriptionOpensRechargeAndAPaidOneReachesThePrescription() throws Exception
    {
        loggedIn(CODE, TOKEN);
        StartActivity start = open();
        waitUntil(start::isFinishing);
        started(start, SubscriptionActivity.class);
        assertEquals("No active subscription. Please recharge to continue", ShadowToast.getTextOfLatestToast());
        assertEquals(0, db().getPrescriptionDao().count());

        Backend.addRechargeCode("RC-TEST-30", 30);
        // The recharge code is redeemed with a direct post, and the next opening then loads the
        // prescription.
        assertEquals("success", post("subscribe/", new JSONObject().put("code", "RC-TEST-30"), TOKEN).getString("status"));
        open();
        waitUntil(() -> db().getMedicinesDao().count() == 2);
        // The locally stored expiry must equal the one the backend holds for the patient.
        assertEquals(Backend.patient(CODE).getString("subscription_expiry"), db().getSubscriptionDao().loadAll().get(0).getExpiry_date());
    }

    @Test
    public void prescriptionRefusedWithThiStatusOneOpensTheThiTest()
    {
        // A second patient, whose prescription the backend refuses; StartActivity finishes into
        // the THI information screen and stores nothing.
        loggedIn("PT100002", "4f3fc4e6bf0277f9e3b4fbd31763d7043d21feb4");
        subscribed("2099-12-31");
        StartActivity start = open();
        waitUntil(start::isFinishing);
        started(start, THIInformationActivity.class);
        assertEquals(0, db().getPrescriptionDao().count());
    }

    @Test
    public void syncReminderComesAfterSevenDays()
    {
        loggedIn(CODE, TOKEN);
        subscribed("2099-12-31");
        UserLogin userLogin = new UserLogin();
        // Last sync 8 days less one hour ago, that is 7 days and 23 hours, is not enough for the
        // reminder. At exactly 8 days the reminder appears, and its OK opens the sync screen.
        userLogin.saveLastSync(context, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8) + TimeUnit.HOURS.toMillis(1));
        open();
        assertNull(dialog("has not been synced"));

        userLogin.saveLastSync(context, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8));
        StartActivity start = open();
        press(dialog("has not been synced"), OK);
        started(start, MaskerUsageActivity.class);
    }

    @Test
    public void updateReplyIsCachedAndShownUntilAccepted()
    {
        loggedIn(CODE, TOKEN);
        subscribed("2099-12-31");
        // The backend offers version 7, so opening the menu shows the update dialog.
        Backend.setAppVersion(7);
        open();
        waitUntil(() -> dialog("Version 7 is available") != null);
        Utils utils = new Utils();
        // The reply is cached, since it includes the apk name.
        assertTrue(utils.getAppInfo(context).contains("app.apk"));
        dialog("Version 7 is available").dismiss();

        goOffline();
        // Offline, the dialog is still built from the cached reply.
        StartActivity offline = open();
        press(dialog("Version 7 is available"), OK);
        Intent view = shadowOf(offline).getNextStartedActivity();
        assertEquals("http://127.0.0.1:8000/media/app.apk", view.getDataString());
        // Accepting opens a view intent for the apk and clears the cache.
        assertNull(utils.getAppInfo(context));
    }
}
