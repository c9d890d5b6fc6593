/*
 * Opens each preview activity with a file path in an extra named after its kind and checks the
 * result. ImagePreview decodes the image, VideoPreview and AudioPreview hand the path to a media
 * player, and DocumentPreview passes the file on as a content URI in an ACTION_VIEW intent.
 * Robolectric's media player shadow only plays sources registered first with addMediaInfo, and the
 * audio clock is driven by advancing the main looper. A path with no file behind it makes each
 * preview toast and finish.
 */
package com.lanbera.cdpcapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.github.rtoshiro.view.video.FullscreenVideoView;
import com.lanbera.cdpcapp.activities.AudioPreview;
import com.lanbera.cdpcapp.activities.DocumentPreview;
import com.lanbera.cdpcapp.activities.ImagePreview;
import com.lanbera.cdpcapp.activities.VideoPreview;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import javax.imageio.ImageIO;

/** Job 12: previews of a downloaded file: image, video, audio (also online), document. */
@RunWith(RobolectricTestRunner.class)
public class FilePreviewsTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    private <T extends Activity> T open(Class<T> type, String... extras) {
        Intent intent = new Intent(app, type);
        // Extras come as key, value pairs; an odd count would index past the end of the array.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // idle(0) runs the tasks already due without moving the clock.
        idle(0);
        return activity;
    }

    private static void idle(int seconds) {
        // Advancing the clock runs the delayed runnables due in that span, which is what moves the
        // audio preview's time labels.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The public Downloads folder, inside external storage (FileProvider's "external" root) as on a
     * device. FileProvider keeps the roots it saw first in a static map, stale in later tests: cleared.
     */
    static File downloads() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Rooting external storage at the parent of Downloads makes the file fall under the
        // "external" root, so its URI path reads "external/Download/...".
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        // The private static field is read by reflection, with get(null) because it is static.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        return downloads;
    }

    @Test
    public void imagePreviewShowsTheDownloadedPng() throws Exception {
        File png = temp.newFile("photo.png");
        // A 7 by 5 image: reading back width 7 shows the file itself was decoded.
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
        ImagePreview activity = open(ImagePreview.class, "image", png.getPath());
        assertEquals(7, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.preview_img)).getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void videoPreviewLoadsTheFileIntoThePlayer() throws Exception {
        String path = temp.newFile("lesson.mp4").getPath();
        // The registered source must equal the one the preview gives the player, here a parsed Uri
        // with a context. MediaInfo(5000, 0) means a 5000 ms duration with no prepare delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(path)), new ShadowMediaPlayer.MediaInfo(5000, 0));
        VideoPreview activity = open(VideoPreview.class, "video", path);
        assertFalse(activity.isFinishing());
        assertEquals(5000, ((FullscreenVideoView) activity.findViewById(R.id.video_view)).getDuration());
    }

    @Test
    public void audioPreviewPlaysOnPrepareAndPausesSkipsAndSeeks() throws Exception {
        String path = temp.newFile("song.mp3").getPath();
        // Audio registers the plain path string instead; 75000 ms shows as "1:15" in the
        // total-time label.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(75000, 0));
        AudioPreview activity = open(AudioPreview.class, "audio", path);
        assertEquals("1:15", text(activity, R.id.txtSongTime));
        idle(2);
        // Playback starts on prepare, so 2 s of clock give "0:02".
        assertEquals("0:02", text(activity, R.id.txtStartTime));
        activity.findViewById(R.id.btnForward).performClick();
        idle(1);
        // Forward jumps 10 s: 2 s, plus 10, plus 1 s idle, gives 13 s.
        assertEquals("0:13", text(activity, R.id.txtStartTime));
        activity.findViewById(R.id.btnPause).performClick();
        activity.findViewById(R.id.btnBackward).performClick();
        idle(3);
        // While paused, backward takes 13 s to 3 s and the 3 s of idling adds nothing.
        assertEquals("0:03", text(activity, R.id.txtStartTime));
        activity.findViewById(R.id.btnPlay).performClick();
        idle(2);
        // Play resumes from 3 s, and 2 s later the label reads "0:05".
        assertEquals("0:05", text(activity, R.id.txtStartTime));
        SeekBar bar = activity.findViewById(R.id.sBar);
        // The listener is called directly with fromUser true: a seek to 60000 ms plus 1 s of
        // idling shows "1:01".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60000, true);
        idle(1);
        assertEquals("1:01", text(activity, R.id.txtStartTime));
    }

    @Test
    public void onlineAudioPlaysTheUrlWithoutAFile() {
        String url = "https://portal.example/messages/v1/device/files/x.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(30000, 0));
        // With the "online" extra the URL is played directly, with no file check, and its 30000 ms
        // shows as "0:30".
        AudioPreview activity = open(AudioPreview.class, "audio", url, "online", "online");
        idle(1);
        assertEquals("0:30", text(activity, R.id.txtSongTime));
        assertEquals("0:01", text(activity, R.id.txtStartTime));
    }

    @Test
    public void documentPreviewHandsTheFileToTheViewer() throws Exception {
        // The upper-case extension still resolves through the lower-case "pdf" mapping registered
        // below.
        File pdf = new File(downloads(), "notes.PDF");
        assertTrue(pdf.createNewFile());
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        open(DocumentPreview.class, "document", pdf.getPath());
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The authority is the app's fileprovider, followed by the root name and the path relative
        // to external storage.
        assertEquals("content://com.lanbera.cdpcapp.fileprovider/external/Download/notes.PDF", view.getDataString());
        // The read grant lets the receiving viewer open the content URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void everyPreviewOfAMissingFileToastsAndCloses() {
        String missing = new File(temp.getRoot(), "not-there.bin").getPath();
        // Each row pairs the extra key a preview reads with its activity class.
        Object[][] previews = {{"image", ImagePreview.class}, {"video", VideoPreview.class},
                {"audio", AudioPreview.class}, {"document", DocumentPreview.class}};
        for (Object[] preview : previews) {
            // Resetting means the latest toast can only come from this activity.
            ShadowToast.reset();
            Activity activity = open((Class<? extends Activity>) preview[1], (String) preview[0], missing);
            assertTrue(activity.isFinishing());
            assertEquals("File is not yet download. Please wait.", ShadowToast.getTextOfLatestToast());
        }
        // No preview, the document one included, started another activity for a missing file.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
