package com.lorretix.e_medicinepatient.counselling;

import static com.lorretix.e_medicinepatient.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.lorretix.e_medicinepatient.R;
import com.lorretix.e_medicinepatient.TestSupport;
import com.lorretix.e_medicinepatient.activities.counselling.CounsellingActivity;
import com.lorretix.e_medicinepatient.activities.counselling.CounsellingOptionsActivity;
import com.lorretix.e_medicinepatient.activities.profile.StartActivity;
import com.lorretix.e_medicinepatient.models.User;
import com.lorretix.e_medicinepatient.render.MainActivity;
import com.lorretix.e_medicinepatient.render.VideoActivity;
import com.lorretix.e_medicinepatient.utils.App;
import com.lorretix.e_medicinepatient.utils.UserLogin;
import com.lorretix.e_medicinepatient.utils.Utils;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import backend.Backend;

/** J14: counselling from the main menu card to a downloaded file opened in the in-app viewers. */
@RunWith(RobolectricTestRunner.class)
public class CounsellingTest
{
    /**
     * Set in setUp before each test; gives access to the DAO session and the app's files.
     */
    private App app;

    @Before
    public void setUp() throws Exception
    {
        TestSupport.startBackend();
        app = (App) RuntimeEnvironment.getApplication();
        // The stored user carries the backend's token for PT100001, so the screens' requests are
        // made with that token.
        User user = new User("PT100001", new Utils().getHash("secret12"), Backend.patient("PT100001").getString("token"), "RAVI", "KUMAR", "Mr", true, true, true, false);
        app.getDaoSession().getUserDao().insert(user);
        new UserLogin(app).save_user_info(app, "PT100001");
        // The system creates the manifest's providers at start, Picasso's among them; Robolectric leaves them to the test.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.lorretix.e_medicinepatient.com.squareup.picasso");
    }

    /**
     * Opens the counselling screen for an option, which may be null, and returns once loading is
     * done and the doctor rows are laid out.
     */
    private CounsellingActivity counselling(String option)
    {
        Intent intent = new Intent(app, CounsellingActivity.class).putExtra("option", option);
        CounsellingActivity activity = Robolectric.buildActivity(CounsellingActivity.class, intent).setup().get();
        ExpandableListView doctors = activity.findViewById(R.id.lvExp);
        View shimmer = activity.findViewById(R.id.shimmer_view_container);
        // The shimmer is hidden when loading ends, whether the list was filled or an error was
        // reported.
        waitUntil(() -> shimmer.getVisibility() == View.GONE);
        // Laying out the list is needed before getChildAt can return any row.
        layout(doctors);
        return activity;
    }

    /**
     * Copies a stub file into .counselling/<option> under the external files dir, the place the
     * screen looks for downloaded files.
     */
    private File offline(String option, String name) throws Exception
    {
        File dir = new File(app.getExternalFilesDir(null), ".counselling" + File.separator + option);
        // mkdirs creates the option folder on first use; an existing folder is kept.
        dir.mkdirs();
        // Files.copy fails if the target exists, so each name can be placed once per test.
        File file = new File(dir, name);
        Files.copy(new File("stubs/backend/files/" + name).toPath(), file.toPath());
        return file;
    }

    /**
     * A flat position counts the group row at 0, so the first doctor is at 1; the tap shows the
     * doctor's file dialog.
     */
    private AlertDialog openDoctor(CounsellingActivity screen, int flatPosition)
    {
        ExpandableListView doctors = screen.findViewById(R.id.lvExp);
        doctors.performItemClick(doctors.getChildAt(flatPosition), flatPosition, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The file list inside the dialog is laid out so its rows can be read.
        layout(dialog.findViewById(R.id.filesList));
        return dialog;
    }

    /**
     * Reads the name shown on the dialog's first file row.
     */
    private static String firstFile(AlertDialog dialog)
    {
        ListView files = dialog.findViewById(R.id.filesList);
        return ((TextView) files.getChildAt(0).findViewById(R.id.fileName)).getText().toString();
    }

    @Test
    public void videoFromMainMenuIsDownloadedAndOpensInTheInAppPlayer() throws Exception
    {
        // With a subscription in force, the main menu card opens the counselling options.
        subscribed("2099-12-31");
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        RecyclerView cards = start.findViewById(R.id.recyclerview_id);
        // Card 2 leads to counselling; it is scrolled into view so its view holder exists.
        cards.scrollToPosition(2);
        waitUntil(() -> cards.findViewHolderForAdapterPosition(2) != null);
        cards.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.cardview_id).performClick();
        CounsellingOptionsActivity options = next(start, CounsellingOptionsActivity.class);
        ListView optionList = options.findViewById(R.id.options);
        layout(optionList);
        // Option 0 starts the counselling screen with the option "video".
        shadowOf(optionList).performItemClick(0);
        Intent intent = shadowOf(options).getNextStartedActivity();
        assertEquals("video", intent.getStringExtra("option"));
        CounsellingActivity screen = Robolectric.buildActivity(CounsellingActivity.class, intent).setup().get();
        ExpandableListView doctors = screen.findViewById(R.id.lvExp);
        // The adapter is only set once the doctor list has loaded.
        waitUntil(() -> doctors.getExpandableListAdapter() != null);
        layout(doctors);

        assertEquals("Dr. Asha Rao", ((TextView) doctors.getChildAt(1).findViewById(R.id.lblListItem)).getText().toString());
        ListView files = openDoctor(screen, 1).findViewById(R.id.filesList);
        View row = files.getChildAt(0);
        assertEquals("therapy.mp4", ((TextView) row.findViewById(R.id.fileName)).getText().toString());
        // Tapping download queues a DownloadManager request for the file's media URL.
        row.findViewById(R.id.download).performClick();
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals("http://127.0.0.1:8000/media/therapy.mp4", shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
        // Request 0 is marked successful; its id of 0 is what the completion broadcast below
        // carries.
        shadowOf(shadowOf(dm).getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The file is placed before the completion broadcast, so the refreshed row finds it on
        // disk.
        File downloaded = offline("video", "therapy.mp4");
        screen.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        idle();
        layout(files);
        // A file already on disk shows its download button disabled.
        assertFalse(files.getChildAt(0).findViewById(R.id.download).isEnabled());

        // Offline, the same intent opens the screen on its offline file list.
        goOffline();
        CounsellingActivity offlineScreen = Robolectric.buildActivity(CounsellingActivity.class, intent).setup().get();
        ListView offlineList = offlineScreen.findViewById(R.id.offline_counselling);
        layout(offlineList);
        shadowOf(offlineList).performItemClick(0);
        // Tapping an offline file closes the counselling screen and opens the in-app player on the
        // downloaded path.
        assertTrue(offlineScreen.isFinishing());
        VideoActivity player = next(offlineScreen, VideoActivity.class);
        assertEquals(downloaded.getPath(), shadowOf((VideoView) player.findViewById(R.id.video_view)).getVideoPath());
        player.onBackPressed();
        // Going back from the player reopens counselling on the same option.
        assertEquals("video", shadowOf(player).getNextStartedActivity().getStringExtra("option"));
    }

    @Test
    public void filesAreFilteredByTypeShownDownloadedWhenPresentAndADoctorWithoutAnyShowsTheErrorText() throws Exception
    {
        // A local guide.pdf makes its row show as already downloaded.
        offline("text", "guide.pdf");
        CounsellingActivity text = counselling("text");
        AlertDialog dialog = openDoctor(text, 1);
        ListView files = dialog.findViewById(R.id.filesList);
        // The dialog lists only the doctor's files whose type matches the option, here one text
        // file.
        assertEquals(1, files.getCount());
        assertEquals("guide.pdf", firstFile(dialog));
        assertFalse(files.getChildAt(0).findViewById(R.id.download).isEnabled());
        // Viewing a file hands its media URL to another app through an ACTION_VIEW intent typed as
        // a PDF.
        files.getChildAt(0).findViewById(R.id.viewFile).performClick();
        Intent view = shadowOf(text).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("http://127.0.0.1:8000/media/guide.pdf", view.getDataString());
        // Dismissing the first dialog lets the next tap show and read the third doctor's dialog.
        dialog.dismiss();
        assertEquals("exercise.pdf", firstFile(openDoctor(text, 3)));

        // The third doctor has no video files, so the dialog shows its error text and hides the
        // list.
        AlertDialog empty = openDoctor(counselling("video"), 3);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.err_tv).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.filesList).getVisibility());
    }

    @Test
    public void aRepeatedDoctorIdShowsTheLaterFilesUnderBothEntries() throws Exception
    {
        // The added doctor reuses id 1 and is given one video file.
        Backend.data().getJSONArray("doctors").put(new JSONObject("{\"id\": 1, \"name\": \"Dr. Asha Rao (Clinic)\", \"files\": [{\"id\": 13, \"file\": \"breathing.mp4\", \"type\": \"video\"}]}"));
        CounsellingActivity screen = counselling("video");
        // Both rows of id 1 show the files from the later entry.
        assertEquals("breathing.mp4", firstFile(openDoctor(screen, 1)));
        assertEquals("breathing.mp4", firstFile(openDoctor(screen, 2)));
    }

    @Test
    public void aDoctorWhoseFilesCannotBeReadIsNotListed() throws Exception
    {
        // Without an option no file type can be matched, so reading the first doctor's files fails.
        ExpandableListView doctors = counselling(null).findViewById(R.id.lvExp);
        // The doctor whose files cannot be read gets no row, leaving the group empty.
        assertEquals(0, doctors.getExpandableListAdapter().getChildrenCount(0));
    }

    @Test
    public void aListRequestedWhenTheScreenStopsIsShownOnReturn()
    {
        // The screen is built under the backend's lock, so it is stopped before any reply is
        // written.
        Intent intent = new Intent(app, CounsellingActivity.class).putExtra("option", "text");
        ActivityController<CounsellingActivity> controller;
        // The stand-in answers under this lock, so only once the patient has switched away.
        synchronized (Backend.class)
        {
            controller = Robolectric.buildActivity(CounsellingActivity.class, intent).setup().pause().stop();
        }
        ExpandableListView doctors = controller.get().findViewById(R.id.lvExp);
        // The reply arrives after the lock is released; waiting for the adapter confirms the
        // stopped screen still accepted it.
        waitUntil(() -> doctors.getExpandableListAdapter() != null);
        // On return the list is shown and the loading shimmer is gone.
        controller.start().resume();
        assertEquals(View.GONE, controller.get().findViewById(R.id.shimmer_view_container).getVisibility());
        assertEquals(View.VISIBLE, doctors.getVisibility());
    }

    @Test
    public void failedDetailAndRefusedRepliesAreReported() throws Exception
    {
        // Every doctor is left with no files, so there is nothing to list.
        for (int i = 0; i < Backend.data().getJSONArray("doctors").length(); i++)
            Backend.data().getJSONArray("doctors").getJSONObject(i).put("files", new JSONArray());
        counselling("text");
        assertEquals("No counselling files are available", ShadowToast.getTextOfLatestToast());

        // Pointing the patient at doctor 99 makes the doctor detail request fail.
        Backend.data().getJSONArray("patients").getJSONObject(0).put("doctor", 99);
        offline("text", "guide.pdf");
        CounsellingActivity detail = counselling("text");
        // The failure is shown in a dialog, which the test waits for.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Your doctor is no longer available", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The offline list stays hidden until the patient confirms the dialog.
        assertEquals(View.GONE, detail.findViewById(R.id.offline_counselling).getVisibility());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.offline_counselling).getVisibility());

        // A revoked token makes the backend refuse the request.
        Backend.data().getJSONArray("patients").getJSONObject(0).put("token", "revoked");
        CounsellingActivity refused = counselling("text");
        assertEquals("Unable to connect. Please try again", ShadowToast.getTextOfLatestToast());
        // On a refused reply the offline list is shown straight away, with no dialog.
        assertEquals(View.VISIBLE, refused.findViewById(R.id.offline_counselling).getVisibility());
    }

    /**
     * Returns the index of the visible row showing this name, or fails the test when none does.
     */
    private static int row(ListView list, String name)
    {
        for (int i = 0; i < list.getChildCount(); i++)
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString()))
                return i;
        throw new AssertionError(name + " is not listed");
    }

    /** Taps the file in the offline text list; returns the viewer it opens. */
    private MainActivity view(String name)
    {
        // The offline list is read from a new counselling screen for the text option.
        CounsellingActivity screen = counselling("text");
        ListView list = screen.findViewById(R.id.offline_counselling);
        layout(list);
        shadowOf(list).performItemClick(row(list, name));
        // Opening a file finishes the counselling screen and starts the viewer with the file's
        // path.
        assertTrue(screen.isFinishing());
        Intent intent = started(screen, MainActivity.class);
        assertTrue(intent.getStringExtra("file").endsWith(name));
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The viewer shows a page image per page, as wide as its one column, as high as the page's proportions make it. */
    private static void assertPages(MainActivity viewer, int... heights)
    {
        // One column means each page image fills the grid's width.
        GridView pages = viewer.findViewById(R.id.pages);
        assertEquals(1, pages.getNumColumns());
        assertEquals(heights.length, pages.getAdapter().getCount());
        // Page images are read from the pages folder under the cache dir and sorted by name to
        // match page order.
        File[] images = new File(viewer.getCacheDir(), "pages").listFiles();
        Arrays.sort(images);
        // This count check requires the folder to hold exactly as many images as the current file
        // has pages.
        assertEquals(heights.length, images.length);
        for (int i = 0; i < heights.length; i++)
        {
            Bitmap image = BitmapFactory.decodeFile(images[i].getPath());
            // Each page is drawn 320 pixels wide and scaled in height, e.g. a 300 x 80 point page
            // gives 80 * 320 / 300 = 85.3, stored as 85.
            assertEquals(320, image.getWidth());
            assertEquals(heights[i], image.getHeight());
        }
    }

    @Test
    public void offlineFilesAreListedDeletedAndPdfsOpenPageByPageInTheInAppViewer() throws Exception
    {
        // Offline, the screen shows its section of downloaded files even when it has none.
        goOffline();
        assertEquals(View.VISIBLE, counselling("text").findViewById(R.id.counselling_files).getVisibility());

        File guide = offline("text", "guide.pdf");
        File exercise = offline("text", "exercise.pdf");
        // A file with a .pdf name but other content tests how the viewer handles an unreadable
        // file.
        Files.write(new File(guide.getParentFile(), "notes.pdf").toPath(), "Not a PDF".getBytes());
        // guide.pdf has one 300 x 80 point page; exercise.pdf a 300 x 80 and a 300 x 150 one.
        assertPages(view("guide.pdf"), 85);
        MainActivity viewer = view("exercise.pdf");
        // The second page's 150 points give 150 * 320 / 300 = 160 pixels.
        assertPages(viewer, 85, 160);
        viewer.onBackPressed();
        // Back from the viewer returns to counselling on the text option.
        assertEquals("text", started(viewer, CounsellingActivity.class).getStringExtra("option"));

        viewer = view("notes.pdf");
        // An unreadable file is reported by name and the viewer closes back to the counselling
        // list.
        assertEquals("Unable to open notes.pdf", ShadowToast.getTextOfLatestToast());
        assertTrue(viewer.isFinishing());
        assertEquals("text", started(viewer, CounsellingActivity.class).getStringExtra("option"));

        CounsellingActivity screen = counselling("text");
        ListView list = screen.findViewById(R.id.offline_counselling);
        // All three local files are listed, the unreadable one included.
        assertEquals(3, list.getCount());
        list.getChildAt(row(list, "exercise.pdf")).findViewById(R.id.delete).performClick();
        // Deleting asks for confirmation; the file is removed only after the positive button.
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(exercise.exists());
        // The list drops the deleted row.
        assertEquals(2, list.getCount());
    }
}
