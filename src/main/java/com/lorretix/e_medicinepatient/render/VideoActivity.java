/*
 * Plays a downloaded video file in a VideoView with the standard media controls. A playback error
 * shows a toast naming the file and, like the back button, goes through startPrevActivity, which
 * reopens CounsellingActivity with the option the screen was started with and finishes this one.
 */
package com.lorretix.e_medicinepatient.render;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorretix.e_medicinepatient.R;
import com.lorretix.e_medicinepatient.activities.counselling.CounsellingActivity;

import java.io.File;

/**
 * Plays a downloaded counselling video ("file" extra). Leaving returns to the counselling list of
 * the "option" extra.
 */
public class VideoActivity extends AppCompatActivity {
    String option;
    VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_render_video);

        Bundle extras = getIntent().getExtras();
        option = extras.getString("option");
        // Final so the error listener below can use the file name in its toast.
        final File file = new File(extras.getString("file"));

        videoView = findViewById(R.id.video_view);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Toast.makeText(VideoActivity.this, String.format("Unable to play %s", file.getName()), Toast.LENGTH_LONG).show();
                startPrevActivity();
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own.
                return true;
            }
        });
        videoView.setVideoPath(file.getPath());
        videoView.start();
    }

    @Override
    public void onBackPressed() {
        startPrevActivity();
    }

    /**
     * Starts a new CounsellingActivity rather than returning to an earlier one, and finishes this
     * screen so it leaves the back stack.
     */
    public void startPrevActivity() {
        Intent intent = new Intent(this, CounsellingActivity.class);
        intent.putExtra("option", option);
        startActivity(intent);
        finish();
    }
}
