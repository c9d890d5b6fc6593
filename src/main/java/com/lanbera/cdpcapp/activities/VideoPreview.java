package com.lanbera.cdpcapp.activities;

import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.github.rtoshiro.view.video.FullscreenVideoLayout;
import com.lanbera.cdpcapp.R;
import com.lanbera.cdpcapp.utils.FileUtils;

/**
 * VideoPreview Activity:
 * ----------------------
 * This activity is used to preview downloaded videos in full-screen mode.
 * It receives the video file path from an Intent, checks if the file exists,
 * and then plays it using FullscreenVideoLayout.
 *
 * Features:
 * - Automatically finishes if file not found
 */
public class VideoPreview extends AppCompatActivity {

    ImageView backIcon;                       // Back button icon
    FullscreenVideoLayout fullscreenVideoLayout; // Custom video player layout

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set layout for this activity
        setContentView(R.layout.activity_video_preview);

        // Hide the default ActionBar for full-screen experience
        getSupportActionBar().hide();

        // Initialize UI components
        backIcon = findViewById(R.id.video_back_icon);
        fullscreenVideoLayout = findViewById(R.id.video_view);
        backIcon.setOnClickListener(v -> onBackPressed());

        try {
            // Retrieve video file path from Intent
            String videoId = getIntent().getStringExtra("video");

            // Check if file exists locally
            if (FileUtils.isExist(videoId)) {
                // Convert file path to URI
                Uri uri = Uri.parse(videoId);
                // Set video in player
                fullscreenVideoLayout.setVideoURI(uri);
            } else {
                // If file not found, show a toast and close activity
                Toast.makeText(getApplicationContext(),
                        "File is not yet download. Please wait.",
                        Toast.LENGTH_SHORT).show();
                // finish only schedules closing, so onCreate still returns normally after this.
                finish();
            }

        } catch (Exception e) {
            // If anything goes wrong, throw error
            throw new RuntimeException(e);
        }
    }

    /**
     * Lifecycle override: Handle back button press.
     * Calls default behavior, stops the video player, and closes activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        fullscreenVideoLayout.stop(); // Stop video playback
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
