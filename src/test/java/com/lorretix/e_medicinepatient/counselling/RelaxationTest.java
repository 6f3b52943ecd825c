/*
 * Follows the relaxation screens from the main menu card: files picks an option and returns the
 * rows of the dialog listing its files, from which a video opens in the playback screen and a text
 * file is handed to another app as a PDF view intent. The last test starts the playback screen
 * directly to check how it handles a playback error.
 */
package com.lorretix.e_medicinepatient.counselling;

import static com.lorretix.e_medicinepatient.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.lorretix.e_medicinepatient.R;
import com.lorretix.e_medicinepatient.TestSupport;
import com.lorretix.e_medicinepatient.activities.profile.StartActivity;
import com.lorretix.e_medicinepatient.activities.relaxation.RelaxationOptionsActivity;
import com.lorretix.e_medicinepatient.activities.relaxation.VideoPlaybackActivity;
import com.lorretix.e_medicinepatient.models.User;
import com.lorretix.e_medicinepatient.utils.App;
import com.lorretix.e_medicinepatient.utils.UserLogin;
import com.lorretix.e_medicinepatient.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** J15: relaxation techniques from the main menu card to an opened file. */
@RunWith(RobolectricTestRunner.class)
public class RelaxationTest
{
    private static final String MEDIA = "http://127.0.0.1:8000/media/";
    private App app;

    @Before
    public void setUp() throws Exception
    {
        TestSupport.startBackend();
        app = (App) RuntimeEnvironment.getApplication();
        // The stored user carries the backend's token for PT100001.
        User user = new User("PT100001", new Utils().getHash("secret12"), Backend.patient("PT100001").getString("token"), "RAVI", "KUMAR", "Mr", true, true, true, false);
        app.getDaoSession().getUserDao().insert(user);
        new UserLogin(app).save_user_info(app, "PT100001");
    }

    /** Picks an option and returns the file rows of the dialog that lists its files. */
    private ListView files(RelaxationOptionsActivity options, int option)
    {
        ListView list = options.findViewById(R.id.relaxation_options);
        layout(list);
        // Clearing earlier dialogs makes the wait below stop only at the dialog this tap shows.
        ShadowDialog.reset();
        shadowOf(list).performItemClick(option);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        // The files are in the alert dialog's own list view.
        ListView files = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        layout(files);
        return files;
    }

    @Test
    public void aVideoFromTheMainMenuCardPlaysInThePlaybackScreen()
    {
        subscribed("2099-12-31");
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        RecyclerView cards = start.findViewById(R.id.recyclerview_id);
        // Card 3 leads to relaxation; it is scrolled into view so its view holder exists.
        cards.scrollToPosition(3);
        waitUntil(() -> cards.findViewHolderForAdapterPosition(3) != null);
        cards.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.cardview_id).performClick();
        RelaxationOptionsActivity options = next(start, RelaxationOptionsActivity.class);

        // Option 0 lists one video file.
        ListView files = files(options, 0);
        assertEquals(1, files.getCount());
        View row = files.getChildAt(0);
        assertEquals(MEDIA + "breathing.mp4", ((TextView) row.findViewById(R.id.fileName)).getText().toString());
        // Viewing the video starts the playback screen, which streams the media URL.
        row.findViewById(R.id.viewFile).performClick();
        Activity player = next(options, VideoPlaybackActivity.class);
        assertEquals(MEDIA + "breathing.mp4", shadowOf((VideoView) player.findViewById(R.id.video_view)).getVideoURIString());
    }

    @Test
    public void textOpensAsPdfByIntentAndAnUnplayableVideoClosesThePlayer() throws Exception
    {
        RelaxationOptionsActivity options = Robolectric.buildActivity(RelaxationOptionsActivity.class).setup().get();
        ListView optionList = options.findViewById(R.id.relaxation_options);
        layout(optionList);
        // The text option's row shows the text info string.
        assertEquals(options.getString(R.string.relaxation_text_info), ((TextView) optionList.getChildAt(1).findViewById(R.id.info_text)).getText().toString());

        View row = files(options, 1).getChildAt(0);
        assertEquals("relax.pdf", ((TextView) row.findViewById(R.id.fileName)).getText().toString());
        // The text file opens by intent in another app as a PDF, not in the app.
        row.findViewById(R.id.viewFile).performClick();
        Intent view = shadowOf(options).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(MEDIA + "relax.pdf", view.getDataString());

        // The playback screen is started directly with a video URL that cannot be played.
        Intent play = new Intent(app, VideoPlaybackActivity.class).putExtra("video", MEDIA + "missing.mp4");
        Activity player = Robolectric.buildActivity(VideoPlaybackActivity.class, play).setup().get();
        // Calling the error listener with error code 1, the media player's unknown-error code,
        // stands in for a failed playback.
        shadowOf((VideoView) player.findViewById(R.id.video_view)).getOnErrorListener().onError(null, 1, 0);
        assertEquals("Unable to play this video", ShadowToast.getTextOfLatestToast());
        // After a playback error the player shows a toast and finishes.
        assertTrue(player.isFinishing());
    }
}
