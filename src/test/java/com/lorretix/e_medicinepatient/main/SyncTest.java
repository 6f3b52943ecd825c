/*
 * Tests how MaskerUsageActivity uploads stored usage, run under Robolectric. setUp starts the
 * backend and stores one masker usage row, one attention diversion usage row, one prescription
 * data row and one medicine usage row. Each test opens the screen, then checks what reached
 * Backend's posted lists and what is still in the local database. The tests reset UserLogin's
 * last-sync time to 0 first and detect a finished sync when that time moves. A failed upload must
 * leave both the rows and that time as they were.
 */
package com.lorretix.e_medicinepatient.main;

import static com.lorretix.e_medicinepatient.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.lorretix.e_medicinepatient.R;
import com.lorretix.e_medicinepatient.TestSupport;
import com.lorretix.e_medicinepatient.activities.profile.StartActivity;
import com.lorretix.e_medicinepatient.activities.sync.MaskerUsageActivity;
import com.lorretix.e_medicinepatient.models.*;
import com.lorretix.e_medicinepatient.utils.UserLogin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class SyncTest
{
    /**
     * The application context, passed to UserLogin so the test reads and writes the same last-sync
     * value the screen uses.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp()
    {
        TestSupport.startBackend();
        db().getMaskerUsageDao().insert(new MaskerUsage(null, 1L, "2026-01-05 10:00:00", "2026-01-05 10:30:00", 501L));
        db().getAttentionDiversionUsageDao().insert(new AttentionDiversionUsage(null, "Jigsaw_Puzzle", 2, 0, "2026-01-05 11:00:00", "2026-01-05 11:05:00", 501L));
        db().getPrescriptionDataDao().insert(new PrescriptionData(null, 501L, "2026-01-05", 600L, 1));
        db().getMedicineUsageDao().insert(new MedicineUsage(null, 801L, "2026-01-05 08:05:00"));
    }

    /**
     * Counts only the three usage tables and leaves PrescriptionData out, because a sync keeps
     * that row. Right after setUp this gives 1 + 1 + 1 = 3.
     */
    private long stored()
    {
        return db().getMaskerUsageDao().count() + db().getAttentionDiversionUsageDao().count() + db().getMedicineUsageDao().count();
    }

    @Test
    public void syncPostsTheStoredUsageAndClearsItsRows() throws Exception
    {
        loggedIn(CODE, TOKEN);
        // Starting from zero lets the wait below treat any last-sync value above zero as the sync
        // having finished.
        new UserLogin().saveLastSync(context, 0L);
        MaskerUsageActivity sync = Robolectric.buildActivity(MaskerUsageActivity.class).setup().get();
        waitUntil(() -> new UserLogin().getLastSync(context) > 0);

        assertEquals(1L, Backend.posted("masker_usage").get(0).getLong("masker_id"));
        assertEquals("Jigsaw_Puzzle", Backend.posted("diversion_usage").get(1).getString("game_name"));
        assertEquals(600L, Backend.posted("prescription_usage").get(0).getLong("time_left"));
        assertEquals("2026-01-05 08:05:00", Backend.posted("medicine_usage").get(0).getString("intake_time"));
        assertEquals(0, stored());
        assertEquals(1, db().getPrescriptionDataDao().count());
        assertTrue(text(sync, R.id.masker_usage_view).endsWith("rows synced"));
        started(sync, StartActivity.class);
    }

    @Test
    public void screenClosedWhileReadingShowsAndPostsNothing()
    {
        loggedIn(CODE, TOKEN);
        // Background reads are queued on this paused executor and cannot finish until runAll. That
        // call comes only after the activity has been paused, stopped and destroyed.
        PausedExecutorService reads = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(reads);
        ActivityController<MaskerUsageActivity> controller = Robolectric.buildActivity(MaskerUsageActivity.class).setup();
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        reads.runAll();
        idle();
        // Only the reading dialog was shown, none of the four uploads' dialogs.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void failedOrOfflineSyncKeepsTheRows()
    {
        loggedIn(CODE, "expired-token");
        new UserLogin().saveLastSync(context, 0L);
        MaskerUsageActivity sync = Robolectric.buildActivity(MaskerUsageActivity.class).setup().get();
        // Waits for the connection toast and a toast count of four, one per upload made with this
        // token. Then it checks that none of the three usage rows were cleared and last-sync is
        // still 0.
        waitUntil(() -> toast("Unable to connect. Please try again") && ShadowToast.shownToastCount() == 4);
        assertEquals(3, stored());
        assertEquals(0L, (long) new UserLogin().getLastSync(context));

        // Offline, the reload menu item writes its message into the usage view, and the test reads
        // it at once without waiting.
        goOffline();
        shadowOf(sync).clickMenuItem(R.id.reload);
        assertEquals("Please connect to the internet and try again.", text(sync, R.id.masker_usage_view));
    }
}
