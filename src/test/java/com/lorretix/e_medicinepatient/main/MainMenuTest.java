/*
 * Opens StartActivity, the main menu, for a patient who is logged in and subscribed, against the
 * test backend. The tests check the stored prescription and its future intake alarms, bottom
 * navigation, the rating and exit dialogs, the guidelines pager, and the path from a fired
 * reminder through the intake screen to the synced medicine usage. openMainMenu waits until both
 * medicines are stored and the FCM token is marked sent, so each test begins after the activity's
 * background loading. alarms reads Robolectric's AlarmManager shadow, which the reminder test also
 * uses to recover the reminder intents.
 */
package com.lorretix.e_medicinepatient.main;

import static com.lorretix.e_medicinepatient.TestSupport.*;
import static com.lorretix.e_medicinepatient.main.MainSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lorretix.e_medicinepatient.R;
import com.lorretix.e_medicinepatient.TestSupport;
import com.lorretix.e_medicinepatient.activities.profile.*;
import com.lorretix.e_medicinepatient.activities.sync.MaskerUsageActivity;
import com.lorretix.e_medicinepatient.utils.UserLogin;
import com.lorretix.e_medicinepatient.utils.Utils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp()
    {
        TestSupport.startBackend();
        loggedIn(CODE, TOKEN);
        subscribed("2099-12-31");
    }

    /**
     * Returns only after both medicines are stored and the FCM token has been sent.
     */
    private StartActivity openMainMenu()
    {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        waitUntil(() -> db().getMedicinesDao().count() == 2 && new UserLogin(start.getApplication()).isFCMSent(start));
        return start;
    }

    /**
     * The alarms currently held by Robolectric's AlarmManager shadow.
     */
    private List<ScheduledAlarm> alarms()
    {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    @Test
    public void mainMenuStoresThePrescriptionAndSchedulesItsFutureIntakes() throws Exception
    {
        StartActivity start = openMainMenu();
        assertEquals("Welcome Mr RAVI KUMAR (PT100001)", text(start, R.id.welcome_note));
        // The menu shows seven cards.
        assertEquals(7, ((RecyclerView) start.findViewById(R.id.recyclerview_id)).getAdapter().getItemCount());
        assertEquals(501L, (long) db().getPrescriptionDao().loadAll().get(0).getPrescription_id());
        // Four masker rows are stored with the prescription.
        assertEquals(4, db().getMaskerDao().count());
        assertTrue(Backend.patient(CODE).has("fcm_token"));
        // 801 twice a day for 10 days from 08:00 (21 times), 802 daily for 5 days at 21:00 (6 times); past ones are skipped.
        List<ScheduledAlarm> alarms = alarms();
        // Of the 27 intakes, those whose time has already passed are skipped, so the count depends
        // on the time the test runs.
        assertTrue(alarms.size() >= 24 && alarms.size() <= 27);
        for (ScheduledAlarm alarm : alarms)
            assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
    }

    @Test
    public void bottomNavigationRatingMenuAndBack()
    {
        StartActivity start = openMainMenu();
        start.findViewById(R.id.navigation_profile).performClick();
        started(start, ProfileActivity.class);
        start.findViewById(R.id.navigation_feedback).performClick();
        started(start, FeedbackActivity.class);

        start.findViewById(R.id.rate).performClick();
        press(dialog("Swipe through the stars"), OK);
        assertEquals("Please select atleast one star", ShadowToast.getTextOfLatestToast());
        start.findViewById(R.id.rate).performClick();
        AlertDialog rating = dialog("Swipe through the stars");
        ((RatingBar) rating.findViewById(R.id.ratingBar)).setRating(4);
        press(rating, OK);
        waitUntil(() -> toast("Thank you for rating us 4.0 stars"));

        shadowOf(start).clickMenuItem(R.id.version);
        started(start, MaskerUsageActivity.class);
        start.onBackPressed();
        press(dialog("Do you really want to exit?"), OK);
        assertTrue(start.isFinishing());
    }

    @Test
    public void firedRemindersLeaveIntakesWhoseSubmitRecordsTheirUsageForTheSync() throws Exception
    {
        openMainMenu();
        // One reminder of each medicine goes off now, as if its time had come: the manifest receiver gets them.
        Map<Long, Intent> reminders = new TreeMap<>();
        // The TreeMap is keyed by med_id and putIfAbsent keeps the first alarm of each medicine,
        // giving two reminders in the order 801, 802.
        for (ScheduledAlarm alarm : alarms())
        {
            Intent reminder = shadowOf(alarm.operation).getSavedIntent();
            reminders.putIfAbsent(reminder.getLongExtra("med_id", 0), reminder);
        }
        // Stamps the current time as intake_time in this format.
        String now = new Utils().convertDatetoString(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss a");
        for (Intent reminder : reminders.values())
            context.sendBroadcast(new Intent(reminder).putExtra("intake_time", now));
        // After idling, each broadcast has recorded one intake, two in all.
        idle();
        assertEquals(2, db().getMedicineIntakeDao().count());

        List<Notification> notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // The first notification's content intent opens MedicineUsageActivity.
        Intent open = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
        MedicineUsageActivity usage = Robolectric.buildActivity(MedicineUsageActivity.class, open).setup().get();
        TableLayout table = usage.findViewById(R.id.table);
        // The table holds a header row and one row per pending intake, three in all.
        waitUntil(() -> table.getChildCount() == 3);
        // Row 1, column 1 shows the name of medicine 801 in upper case.
        assertEquals(reminders.get(801L).getStringExtra("medicine_name").toUpperCase(), ((TextView) ((TableRow) table.getChildAt(1)).getChildAt(1)).getText().toString());
        for (int row = 1; row <= 2; row++)
            ((CheckBox) ((TableRow) table.getChildAt(row)).getChildAt(0)).setChecked(true);
        usage.findViewById(R.id.submit).performClick();
        waitUntil(() -> "No pending medicine intake found.".equals(text(usage, R.id.message)));
        // The second intake is stored as taken.
        assertTrue(db().getMedicineIntakeDao().loadAll().get(1).getStatus());

        // Each dose marked taken is handed to MedicineActivity, which records it and finishes.
        assertTrue(next(usage, MedicineActivity.class).isFinishing());
        assertTrue(next(usage, MedicineActivity.class).isFinishing());
        MedicineActivity list = Robolectric.buildActivity(MedicineActivity.class).setup().get();
        // The reload menu lists each medicine with today's taken time.
        shadowOf(list).clickMenuItem(R.id.reload);
        String today = new Utils().convertDatetoString(System.currentTimeMillis(), "yyyy-MM-dd");
        for (long medicine : reminders.keySet())
            assertTrue(text(list, R.id.med_usage_view).contains("Medicine Id = " + medicine + "\nTaken time = " + today));

        // Resetting the last sync to 0 lets a later time stamp show that the sync has finished.
        new UserLogin().saveLastSync(context, 0L);
        Robolectric.buildActivity(MaskerUsageActivity.class).setup();
        waitUntil(() -> new UserLogin().getLastSync(context) > 0);
        List<JSONObject> posted = Backend.posted("medicine_usage");
        assertEquals(2, posted.size());
        assertEquals(reminders.keySet(), Set.of(posted.get(0).getLong("medicine_id"), posted.get(1).getLong("medicine_id")));
        // The two usage rows are posted, one per medicine, and then removed locally.
        assertEquals(0, db().getMedicineUsageDao().count());
    }

    @Test
    public void seventhCardPagesTheUsageGuidelines()
    {
        StartActivity start = openMainMenu();
        RecyclerView cards = start.findViewById(R.id.recyclerview_id);
        // The seventh card sits at adapter position 6, which must be scrolled into view before its
        // holder exists.
        cards.scrollToPosition(6);
        waitUntil(() -> cards.findViewHolderForAdapterPosition(6) != null);
        cards.findViewHolderForAdapterPosition(6).itemView.findViewById(R.id.cardview_id).performClick();
        UsageGuidelinesActivity guidelines = next(start, UsageGuidelinesActivity.class);

        ViewPager pager = guidelines.findViewById(R.id.viewpager);
        // The pager has six pages; the first has this title and a logo bitmap 240 pixels wide.
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals("Masking therapy", text(guidelines, R.id.title));
        assertEquals(240, ((BitmapDrawable) ((ImageView) guidelines.findViewById(R.id.imageViewLogo)).getDrawable()).getBitmap().getWidth());
        // Jumping to the last page without animation leaves only it and the page before it
        // attached, since the pager keeps one page on either side by default; hence two children.
        pager.setCurrentItem(5, false);
        waitUntil(() -> pager.getChildCount() == 2);
    }
}
