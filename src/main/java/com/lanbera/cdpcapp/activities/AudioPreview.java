/*
 * Plays one audio source with MediaPlayer and keeps a seek bar and two time labels in step with
 * it. onCreate checks the source, sets it on the player and prepares it asynchronously. The
 * prepared listener sizes the seek bar to the duration, starts playback and starts a once-a-second
 * progress loop on a main-looper Handler. The buttons and the seek bar all act on that one player.
 * onDestroy removes the loop before it releases the player.
 */
package com.lanbera.cdpcapp.activities;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lanbera.cdpcapp.R;
import com.lanbera.cdpcapp.utils.FileUtils;

import java.io.IOException;
import java.util.Locale;

/**
 * Plays a downloaded audio file, whose path comes in the "audio" extra, or, with the "online"
 * extra, the URL in "audio" that a push message's play button gives.
 */
public class AudioPreview extends AppCompatActivity {

    /**
     * Step for the forward and backward buttons, in milliseconds, so one press moves ten seconds.
     */
    private static final int SKIP_MILLIS = 10000;

    /**
     * Stays null when onCreate finishes early on a missing file, which is why onDestroy checks it
     * before releasing.
     */
    private MediaPlayer mediaPlayer;
    private SeekBar seekBar;
    private TextView startTime;
    /**
     * Bound to the main looper so each progress tick runs on the UI thread and may touch the
     * views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // Moves the seek bar and the elapsed time along while the audio plays.
    private final Runnable updateProgress = new Runnable() {
        @Override
        public void run() {
            // Milliseconds, the same unit as the seek bar's max, which the prepared listener sets
            // from getDuration.
            int position = mediaPlayer.getCurrentPosition();
            seekBar.setProgress(position);
            startTime.setText(formatTime(position));
            // Reschedules itself, so the loop runs until onDestroy removes the callback.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_preview_activity);
        getSupportActionBar().hide();
        findViewById(R.id.audio_back_icon).setOnClickListener(v -> finish());

        seekBar = findViewById(R.id.sBar);
        startTime = findViewById(R.id.txtStartTime);
        TextView songTime = findViewById(R.id.txtSongTime);

        String audio = getIntent().getStringExtra("audio");
        // Only whether the extra is present matters, not its value; an online source is a URL, so
        // the file check is skipped.
        boolean online = getIntent().getStringExtra("online") != null;
        // A local path that is not on disk yet closes the screen with a toast before any player is
        // made.
        if (!online && !FileUtils.isExist(audio)) {
            Toast.makeText(getApplicationContext(), "File is not yet download. Please wait.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        mediaPlayer = new MediaPlayer();
        try {
            // The same string serves as a local path, or as a URL when online.
            mediaPlayer.setDataSource(audio);
        } catch (IOException e) {
            Toast.makeText(getApplicationContext(), "Unable to play this audio.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Duration and start must wait until the player is prepared, so the seek bar max, the
        // total time and the progress loop are all set up here.
        mediaPlayer.setOnPreparedListener(player -> {
            seekBar.setMax(player.getDuration());
            songTime.setText(formatTime(player.getDuration()));
            player.start();
            handler.post(updateProgress);
        });
        // Prepares without blocking the UI thread, which matters for a slow network source.
        mediaPlayer.prepareAsync();

        findViewById(R.id.btnPlay).setOnClickListener(v -> mediaPlayer.start());
        findViewById(R.id.btnPause).setOnClickListener(v -> mediaPlayer.pause());
        // Clamped to the duration: at 55 s of a 60 s track, 55000 + 10000 = 65000 becomes 60000.
        findViewById(R.id.btnForward).setOnClickListener(v ->
                mediaPlayer.seekTo(Math.min(mediaPlayer.getCurrentPosition() + SKIP_MILLIS, mediaPlayer.getDuration())));
        // Clamped at zero: at 4 s, 4000 - 10000 = -6000 becomes 0.
        findViewById(R.id.btnBackward).setOnClickListener(v ->
                mediaPlayer.seekTo(Math.max(mediaPlayer.getCurrentPosition() - SKIP_MILLIS, 0)));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Skips the changes made by the progress loop's setProgress, which would otherwise
                // seek the player to where it already is every second.
                if (fromUser) {
                    mediaPlayer.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
    }

    /**
     * For example 75000 ms gives "1:15".
     */
    private static String formatTime(int millis) {
        // Integer division drops the leftover milliseconds, and minutes never roll into hours, so
        // 3725000 ms gives "62:05".
        int seconds = millis / 1000;
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs before release so that no pending tick can call the released player.
        handler.removeCallbacks(updateProgress);
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }
}
