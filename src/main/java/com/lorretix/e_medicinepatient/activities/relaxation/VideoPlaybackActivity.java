/*
 * Plays the video whose address arrives in the "video" intent extra, using a VideoView with
 * standard playback controls. If the player reports an error, a toast is shown and the screen
 * closes.
 */
package com.lorretix.e_medicinepatient.activities.relaxation;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorretix.e_medicinepatient.R;

/**
 * Streams the relaxation video whose address is in the "video" extra.
 */
public class VideoPlaybackActivity extends AppCompatActivity {
    VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_playback);

        videoView = findViewById(R.id.video_view);
        MediaController mediaController = new MediaController(this);
        // Anchoring positions the playback controls over the video view.
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Toast.makeText(VideoPlaybackActivity.this, "Unable to play this video", Toast.LENGTH_LONG).show();
                finish();
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own and does not go on to its completion handling.
                return true;
            }
        });
        // The extra is required: without it getStringExtra returns null, and Uri.parse throws on
        // null.
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("video")));
        videoView.start();
    }
}
