/*
 * Tests masking playback in MaskingActivity under Robolectric, including the route to it through
 * StartActivity and MaskingOptionsActivity. setUp stores user PT100001 with TOKEN and logs that
 * user in. It also connects a Bluetooth headset and registers both tracks with ShadowMediaPlayer
 * so they can be prepared. Helpers write a prescription, maskers and today's remaining time
 * straight into the database, and open() then starts the screen. Results are checked through
 * toasts, the next started activity, the masker usage and prescription data rows, the music stream
 * volume and MediaPlayer states.
 */
package com.lorretix.e_medicinepatient.masking;

import static com.lorretix.e_medicinepatient.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorretix.e_medicinepatient.R;
import com.lorretix.e_medicinepatient.TestSupport;
import com.lorretix.e_medicinepatient.activities.masking.MaskingActivity;
import com.lorretix.e_medicinepatient.activities.masking.MaskingOptionsActivity;
import com.lorretix.e_medicinepatient.activities.profile.StartActivity;
import com.lorretix.e_medicinepatient.models.Masker;
import com.lorretix.e_medicinepatient.models.MaskerDao;
import com.lorretix.e_medicinepatient.models.MaskerUsage;
import com.lorretix.e_medicinepatient.models.Prescription;
import com.lorretix.e_medicinepatient.models.PrescriptionData;
import com.lorretix.e_medicinepatient.models.User;
import com.lorretix.e_medicinepatient.services.AppService;
import com.lorretix.e_medicinepatient.utils.App;
import com.lorretix.e_medicinepatient.utils.FileUtils;
import com.lorretix.e_medicinepatient.utils.UserLogin;
import com.lorretix.e_medicinepatient.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** J12: masking therapy, from the main menu card to the countdown, usage rows and downloads. */
@RunWith(RobolectricTestRunner.class)
public class MaskingTest
{
    /**
     * Prefix shared by the masker rows and the media registrations, so a masker's URL matches the
     * data source registered for its track.
     */
    private static final String MEDIA = "http://127.0.0.1:8000/media/";
    /**
     * The running application as App, used as the context for intents, system services, the
     * database rows' owner login and broadcasts.
     */
    private App app;

    @Before
    public void setUp()
    {
        app = (App) RuntimeEnvironment.getApplication();
        User user = new User();
        user.setName("PT100001");
        user.setToken(TOKEN);
        db().getUserDao().insert(user);
        // The user row and the saved login both name PT100001, the same owner that prescribe and
        // addMasker write.
        new UserLogin(app).save_user_info(app, "PT100001");
        headset(true);
        // MediaInfo(60000, 0) gives each track a 60-second duration and no preparation delay, so
        // prepare completes without waiting.
        for (String file : new String[]{"rain.mp3", "stream.mp3"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA + file), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /**
     * Deletes any earlier prescription first, so after each call only prescription 501, with the
     * given frequency, amplitude and minutes, remains.
     */
    private void prescribe(int frequency, int amplitude, int minutes)
    {
        db().getPrescriptionDao().deleteAll();
        Prescription prescription = new Prescription();
        prescription.setPrescription_id(501L);
        prescription.setMasking_frequency(frequency);
        prescription.setMasking_amplitude(amplitude);
        prescription.setMasking_time(minutes);
        prescription.setUser("PT100001");
        db().getPrescriptionDao().insert(prescription);
    }

    private void addMasker(int id, String name, String file)
    {
        // A default prescription is written only when none exists, so values set earlier by
        // prescribe are kept.
        if (db().getPrescriptionDao().count() == 0)
            prescribe(4000, 60, 30);
        // These maskers are listed under option 2 but not option 4, as
        // refusesWithoutHeadsetOrMaskers shows.
        db().getMaskerDao().insert(new Masker(null, id, name, 50, "Natural", 2, MEDIA + file, null, "PT100001", 501L));
    }

    private void headset(boolean connected)
    {
        // Only the HEADSET profile state differs between the two calls; the adapter stays enabled
        // either way.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET,
                connected ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED);
    }

    /**
     * The row is keyed by today's date as yyyy-MM-dd. That is how
     * optionPlaysThroughTheDaysCountdown gives the screen exactly 2000 ms left for the day.
     */
    private void timeLeftToday(long millis)
    {
        String today = new Utils().convertDatetoString(System.currentTimeMillis(), "yyyy-MM-dd");
        db().getPrescriptionDataDao().insert(new PrescriptionData(null, 501L, today, millis, 1));
    }

    /**
     * A refused screen can finish before its list gets an adapter, so the wait also ends on
     * finishing. Laying the list out afterwards gives getChildAt rows to click.
     */
    private ActivityController<MaskingActivity> open(int option)
    {
        Intent intent = new Intent(app, MaskingActivity.class).putExtra("option", option);
        ActivityController<MaskingActivity> controller = Robolectric.buildActivity(MaskingActivity.class, intent).setup();
        MaskingActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.maskerList);
        waitUntil(() -> list.getAdapter() != null || activity.isFinishing());
        layout(list);
        return controller;
    }

    /**
     * Whole minutes and the seconds within the minute, both as two digits. For example, 1000 ms
     * gives "00 min: 01 sec" and 1799000 ms gives "29 min: 59 sec".
     */
    private static String countdown(long millis)
    {
        return String.format(Locale.getDefault(), "%02d min: %02d sec", millis / 60000, millis / 1000 % 60);
    }

    /**
     * Loaded afresh on each call, so waits see rows written by the screen's background work.
     */
    private List<MaskerUsage> usage()
    {
        return db().getMaskerUsageDao().loadAll();
    }

    /**
     * The refusals and the end of the day's masking share this check: the latest toast,
     * MaskingOptionsActivity started next, and the screen finishing.
     */
    private void assertBackToOptions(Activity activity, String toast)
    {
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        started(activity, MaskingOptionsActivity.class);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void optionPlaysThroughTheDaysCountdown()
    {
        // Main menu: the prescription and its maskers come from the backend.
        TestSupport.startBackend();
        subscribed("2099-12-31");
        new UserLogin().saveLastSync(app, System.currentTimeMillis());
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Four stored maskers show that StartActivity's fetch from the backend has finished.
        waitUntil(() -> db().getMaskerDao().count() == 4);
        // Two seconds left today, so the countdown shows one second and then the day's masking
        // ends.
        timeLeftToday(2000);
        ((RecyclerView) start.findViewById(R.id.recyclerview_id)).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cardview_id).performClick();
        MaskingOptionsActivity options = next(start, MaskingOptionsActivity.class);
        // Item 1 of the options list starts MaskingActivity with option 2, which lists one of the
        // four maskers.
        shadowOf((ListView) options.findViewById(R.id.masker_options)).performItemClick(1);
        Intent intent = shadowOf(options).getNextStartedActivity();
        assertEquals(2, intent.getIntExtra("option", 0));

        ActivityController<MaskingActivity> controller = Robolectric.buildActivity(MaskingActivity.class, intent).setup();
        MaskingActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.maskerList);
        waitUntil(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());

        activity.findViewById(R.id.play).performClick();
        // Pressing play writes a usage row at once, with masker 2, prescription 501 and no end
        // time. The end time is filled in only when that usage closes.
        waitUntil(() -> usage().size() == 1);
        assertEquals(Long.valueOf(2), usage().get(0).getMaskerId());
        assertEquals(Long.valueOf(501), usage().get(0).getPrescription_id());
        assertNull(usage().get(0).getEnd_date_time());
        assertEquals("Rain", text(activity, R.id.soundInfo));

        waitUntil(() -> text(activity, R.id.timer).equals(countdown(1000)));
        // When the time runs out, the screen finishes on its own and returns to the options.
        waitUntil(activity::isFinishing);
        assertBackToOptions(activity, "Your masking for the day is done");
        controller.pause().stop().destroy();
        // Destroying the screen has closed the open usage row. Today's remaining time was saved as
        // 0 in the only prescription data row.
        assertNotNull(usage().get(0).getEnd_date_time());
        List<PrescriptionData> rows = db().getPrescriptionDataDao().loadAll();
        assertEquals(1, rows.size());
        assertEquals(Long.valueOf(0), rows.get(0).getTime_left());

        // The day's time is used: the screen refuses to start.
        MaskingActivity again = open(2).get();
        assertBackToOptions(again, "Your have already taken masking therapy for the day");
    }

    @Test
    public void refusesWithoutHeadsetOrMaskers()
    {
        // No prescription stored: the screen opens and says it cannot play.
        Robolectric.buildActivity(MaskingActivity.class, new Intent(app, MaskingActivity.class).putExtra("option", 2)).setup();
        assertEquals("Something went wrong in playing maskers. Please try again.", ShadowToast.getTextOfLatestToast());

        // A masker exists from here on, so each refusal below comes from the headset state or the
        // option alone.
        addMasker(2, "Rain", "rain.mp3");
        headset(false);
        assertBackToOptions(open(2).get(), "Please connect bluetooth headphones");

        headset(true);
        // With the headset back, option 4 still fails, because addMasker's rows are not listed
        // under it.
        assertBackToOptions(open(4).get(), "No maskers available");

        // Headphones gone while masking: the screen leaves too.
        MaskingActivity activity = open(2).get();
        assertFalse(activity.isFinishing());
        headset(false);
        // A headset-plug broadcast with state 0 makes the screen check again; with the profile
        // already disconnected, it leaves.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle();
        assertBackToOptions(activity, "Please connect bluetooth headphones");
    }

    @Test
    public void volumeIsHeldBetweenOneAndThePrescribedLevel()
    {
        addMasker(2, "Rain", "rain.mp3");
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // frequency, amplitude, highest volume allowed: a band's top edge belongs to it, an equal
        // threshold counts, levels from 15 up are held at the stream's 15, and a frequency outside
        // the tables uses the last one.
        int[][] cases = {{4000, 60, 2}, {1000, 55, 4}, {1001, 55, 3}, {1000, 92, 14}, {1000, 96, 15}, {50, 30, 2}};
        // Each case reopens the screen under a fresh prescription and pushes the volume to 15 and
        // then to 0. After each volume broadcast the volume is expected back at c[2], and then at
        // 1.
        for (int[] c : cases)
        {
            prescribe(c[0], c[1], 30);
            ActivityController<MaskingActivity> controller = open(2);
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0);
            app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
            idle();
            assertEquals(Arrays.toString(c), c[2], audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
            idle();
            assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void pauseTrackChangeAndTaskRemovalCloseUsageAndKeepTime()
    {
        addMasker(2, "Rain", "rain.mp3");
        addMasker(5, "Stream", "stream.mp3");
        ActivityController<MaskingActivity> controller = open(2);
        MaskingActivity activity = controller.get();
        View play = activity.findViewById(R.id.play);
        // No prescription data row exists for today yet when play is first pressed.
        play.performClick();
        // No row for today yet: the prescription's 30 minutes count down.
        waitUntil(() -> text(activity, R.id.timer).equals(countdown(30 * 60000 - 1000)));
        // The second tap pauses. The open usage row gets its end time, and today's row is created
        // holding the 1799000 ms still left.
        play.performClick();
        assertNotNull(usage().get(0).getEnd_date_time());
        assertEquals(Long.valueOf(30 * 60000 - 1000), db().getPrescriptionDataDao().loadAll().get(0).getTime_left());

        // Resuming opens a second usage row. Picking item 1 then closes that row and opens a third
        // for masker 5.
        play.performClick();
        assertEquals(2, usage().size());
        shadowOf((ListView) activity.findViewById(R.id.maskerList)).performItemClick(1);
        waitUntil(() -> usage().size() == 3);
        assertNotNull(usage().get(1).getEnd_date_time());
        assertEquals(Long.valueOf(5), usage().get(2).getMaskerId());
        assertEquals("Stream", text(activity, R.id.soundInfo));

        // The app swiped away: no onDestroy, the service closes the open row.
        Robolectric.buildService(AppService.class).create().get().onTaskRemoved(null);
        assertNotNull(usage().get(2).getEnd_date_time());
        controller.pause().stop().destroy();

        // Next time the countdown goes on from today's row.
        long left = db().getPrescriptionDataDao().loadAll().get(0).getTime_left();
        MaskingActivity next = open(2).get();
        next.findViewById(R.id.play).performClick();
        // The first tick is one second below the stored value, so the countdown carried on from
        // today's row instead of restarting at 30 minutes.
        waitUntil(() -> text(next, R.id.timer).equals(countdown(left - 1000)));
    }

    @Test
    public void playersFollowFocusTrackEndAndLeaving()
    {
        List<MediaPlayer> players = new ArrayList<>();
        // The listener records players in creation order: index 0 is made by the first play, index
        // 1 when that track ends, and index 2 in the reopened screen.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        addMasker(2, "Rain", "rain.mp3");
        addMasker(5, "Stream", "stream.mp3");
        ActivityController<MaskingActivity> controller = open(2);
        MaskingActivity activity = controller.get();
        View play = activity.findViewById(R.id.play);
        play.performClick();
        idle();
        // Focus lost to a call and regained: playback goes on, and the next tap pauses it.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(players.get(0).isPlaying());
        play.performClick();
        assertFalse(players.get(0).isPlaying());
        assertEquals(2, usage().size());

        // The track ends: its player is released and the next masker plays.
        play.performClick();
        // Simulates the track reaching its end. The screen releases that player, which puts it in
        // END, and starts the next masker.
        shadowOf(players.get(0)).invokeCompletionListener();
        idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertTrue(players.get(1).isPlaying());
        controller.pause().stop().destroy();

        // Left while the first masker is still streaming in: its player is released.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA + "rain.mp3"), new ShadowMediaPlayer.MediaInfo(60000, -1));
        ActivityController<MaskingActivity> preparing = open(2);
        preparing.get().findViewById(R.id.play).performClick();
        preparing.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(2)).getState());
    }

    @Test
    public void downloadIsStoredEncryptedAndPlaysDecrypted() throws IOException
    {
        addMasker(2, "Rain", "rain.mp3");
        MaskingActivity activity = open(2).get();
        ListView list = activity.findViewById(R.id.maskerList);
        // Tapping download stores the target path at once, inside the app's external .maskers
        // directory, before any download completes.
        list.getChildAt(0).findViewById(R.id.download).performClick();
        String path = db().getMaskerDao().queryBuilder().where(MaskerDao.Properties.MaskerID.eq(2)).unique().getFilePath();
        assertEquals(new File(app.getExternalFilesDir(".maskers"), "rain.mp3").getPath(), path);

        // The device's download manager finishes: the served file lands at the requested place.
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = manager.query(new DownloadManager.Query());
        assertTrue(cursor.moveToFirst());
        // The first queued request gives the id that the completion broadcast must carry.
        long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
        byte[] served = Files.readAllBytes(new File("stubs/backend/files/rain.mp3").toPath());
        FileUtils.saveFile(served, path);
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(shadowOf(manager).getRequest(id));
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        assertEquals("Download Successful", ShadowToast.getTextOfLatestToast());
        byte[] stored = FileUtils.readFile(path);
        // After the completion broadcast, the file on disk no longer equals the served bytes, so
        // the screen rewrote it in place.
        assertFalse(Arrays.equals(served, stored));

        // Played again later, the local file is decrypted into what the player reads.
        List<byte[]> played = new ArrayList<>();
        // Each file descriptor the player opens is turned into a string data source. This
        // transform keeps the bytes read from it and names the first one "decrypted1", which is
        // registered below so prepare succeeds.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try
            {
                played.add(new FileInputStream(fd).readAllBytes());
            }
            catch (IOException e)
            {
                throw new AssertionError(e);
            }
            return "decrypted" + played.size();
        });
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("decrypted1"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        activity.finish();
        MaskingActivity next = open(2).get();
        next.findViewById(R.id.play).performClick();
        assertEquals(1, played.size());
        // The player read exactly the served bytes, so playing from the local file reversed what
        // was stored. Only this second screen played, hence a single usage row.
        assertArrayEquals(served, played.get(0));
        assertEquals(1, usage().size());

        // Delete the download.
        idle();
        ListView nextList = next.findViewById(R.id.maskerList);
        nextList.getChildAt(0).findViewById(R.id.delete).performClick();
        // Deleting goes through a confirmation dialog; only its positive button removes the file
        // and clears the masker's stored path.
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(path).exists());
        assertNull(db().getMaskerDao().queryBuilder().where(MaskerDao.Properties.MaskerID.eq(2)).unique().getFilePath());
    }

    @Test
    public void replaceSelectedMaskersStoresTheNewOnes()
    {
        TestSupport.startBackend();
        addMasker(2, "Rain", "rain.mp3");
        MaskingActivity activity = open(2).get();
        View replace = activity.findViewById(R.id.remove_maskers);
        replace.performClick();
        // Replacing with nothing selected only shows a toast.
        assertEquals("Please select atleast one masker to replace", ShadowToast.getTextOfLatestToast());

        ListView list = activity.findViewById(R.id.maskerList);
        list.getChildAt(0).findViewById(R.id.select).performClick();
        replace.performClick();
        // Once confirmed, the selected masker is removed and the backend's masker 5 is stored in
        // its place. It gets the user, prescription 501 and option 2 of the screen it was replaced
        // from, which the waits allow for.
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> db().getMaskerDao().loadAll().size() == 1 && db().getMaskerDao().loadAll().get(0).getMaskerID() == 5);
        Masker added = db().getMaskerDao().loadAll().get(0);
        assertEquals("PT100001", added.getUser());
        assertEquals(Long.valueOf(501), added.getPrescription_id());
        assertEquals(2, added.getOption());
        waitUntil(() -> toast("Maskers replaced"));
    }
}
