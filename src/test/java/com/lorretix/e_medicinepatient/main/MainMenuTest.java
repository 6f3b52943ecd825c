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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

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

    private StartActivity openMainMenu()
    {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        waitUntil(() -> db().getMedicinesDao().count() == 2 && new UserLogin(start.getApplication()).isFCMSent(start));
        return start;
    }

    private List<ScheduledAlarm> alarms()
    {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    @Test
    public void mainMenuStoresThePrescriptionAndSchedulesItsFutureIntakes() throws Exception
    {
        StartActivity start = openMainMenu();
        assertEquals("Welcome Mr RAVI KUMAR (PT100001)", text(start, R.id.welcome_note));
        assertEquals(7, ((RecyclerView) start.findViewById(R.id.recyclerview_id)).getAdapter().getItemCount());
        assertEquals(501L, (long) db().getPrescriptionDao().loadAll().get(0).getPrescription_id());
        assertEquals(4, db().getMaskerDao().count());
        assertTrue(Backend.patient(CODE).has("fcm_token"));
        // 801 twice a day for 10 days from 08:00 (21 times), 802 daily for 5 days at 21:00 (6 times); past ones are skipped.
        List<ScheduledAlarm> alarms = alarms();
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
    public void firedReminderLeavesAnIntakeThatMedicineUsageMarksTaken()
    {
        openMainMenu();
        Intent reminder = shadowOf(alarms().get(0).operation).getSavedIntent();
        // The alarm goes off now, as if its time had come: the manifest receiver gets it.
        String now = new Utils().convertDatetoString(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss a");
        context.sendBroadcast(new Intent(reminder).putExtra("intake_time", now));
        idle();
        assertEquals(1, db().getMedicineIntakeDao().count());

        List<Notification> notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        Intent open = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
        MedicineUsageActivity usage = Robolectric.buildActivity(MedicineUsageActivity.class, open).setup().get();
        TableLayout table = usage.findViewById(R.id.table);
        waitUntil(() -> table.getChildCount() == 2);
        TableRow row = (TableRow) table.getChildAt(1);
        assertEquals(reminder.getStringExtra("medicine_name").toUpperCase(), ((android.widget.TextView) row.getChildAt(1)).getText().toString());
        ((CheckBox) row.getChildAt(0)).setChecked(true);
        usage.findViewById(R.id.submit).performClick();
        waitUntil(() -> "No pending medicine intake found.".equals(text(usage, R.id.message)));
        assertTrue(db().getMedicineIntakeDao().loadAll().get(0).getStatus());
    }

    @Test
    public void medicineActivityRecordsTheIntakeItIsStartedWith()
    {
        Intent intent = new Intent(context, MedicineActivity.class).putExtra("medicine_id", 801L);
        assertTrue(Robolectric.buildActivity(MedicineActivity.class, intent).setup().get().isFinishing());
        MedicineActivity list = Robolectric.buildActivity(MedicineActivity.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.reload);
        assertTrue(text(list, R.id.med_usage_view).startsWith("Medicine Id = 801\nTaken time = "));
    }

    @Test
    public void seventhCardPagesTheUsageGuidelines()
    {
        StartActivity start = openMainMenu();
        RecyclerView cards = start.findViewById(R.id.recyclerview_id);
        cards.scrollToPosition(6);
        waitUntil(() -> cards.findViewHolderForAdapterPosition(6) != null);
        cards.findViewHolderForAdapterPosition(6).itemView.findViewById(R.id.cardview_id).performClick();
        UsageGuidelinesActivity guidelines = next(start, UsageGuidelinesActivity.class);

        ViewPager pager = guidelines.findViewById(R.id.viewpager);
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals("Masking therapy", text(guidelines, R.id.title));
        assertEquals(240, ((BitmapDrawable) ((ImageView) guidelines.findViewById(R.id.imageViewLogo)).getDrawable()).getBitmap().getWidth());
        pager.setCurrentItem(5, false);
        waitUntil(() -> pager.getChildCount() == 2);
    }
}
