/*
 * Tests the launcher's Files tab on a TV enrolled through LauncherActivityTest.enrolTv. A
 * TemporaryFolder serves as the storage bucket that downloads read from. content() seeds "content"
 * documents filtered by shared group and tenant, and object() places a file of a given size in the
 * bucket. The tab's first list holds the folders and the second the files of the chosen folder,
 * fetched into the public Downloads folder. The Application folder lists the config's apps, each
 * with Download, Update or no button according to the installed version.
 */
package com.lanbera.cdpcapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;
import com.lanbera.cdpcapp.activities.ImagePreview;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.List;
import java.util.Map;

/** Jobs 10 (Files tab: content folders) and 11 (Application folder) on an enrolled TV. */
@RunWith(RobolectricTestRunner.class)
public class FilesTabTest {
    private static final String TENANT = "tfiles";

    @Rule
    public TemporaryFolder bucket = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

    private static void content(String id, String group, String tenant, String type, String name, String serverName) {
        // fileSize 2048 is what the list displays; the byte count of the bucket object is set
        // separately by object().
        Map<String, Object> doc = Map.of("sharedGroups", List.of(group), "tenant", tenant, "fileType", type,
                "createdTime", new Timestamp(Instant.parse("2026-11-02T12:00:00Z")), "fileName", name,
                "serverFileName", serverName, "fileSize", 2048L);
        FirebaseFirestore.getInstance().collection("content").document(id).set(doc);
    }

    private void object(String name, int size) throws Exception {
        // The object is filled with zero bytes, so only its length matters.
        Files.write(new File(bucket.getRoot(), name).toPath(), new byte[size]);
    }

    private static RecyclerView folders(Activity activity) {
        return activity.findViewById(R.id.recyclerView1);
    }

    private static RecyclerView files(Activity activity) {
        return activity.findViewById(R.id.recyclerView2);
    }

    /** DOCUMENT 0, IMAGE 1, VIDEO 2, AUDIO 3, APPLICATION 4. */
    private static void openFolder(Activity activity, int position) {
        // Scrolling first makes the holder exist, and idling lays it out; without this,
        // findViewHolderForAdapterPosition could return null.
        folders(activity).scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        folders(activity).findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(RecyclerView list, int position, int id) {
        // getChildAt indexes visible children, which equals the adapter position only while the
        // list sits at its top.
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    private Activity filesTab() {
        Activity activity = LauncherActivityTest.launch();
        // Tab 2 is Files, which opens on the DOCUMENT folder.
        LauncherActivityTest.showTab(activity, 2);
        return activity;
    }

    @Test
    public void documentFolderListsTheGroupsFilesAndDownloadsThemOnce() throws Exception {
        LauncherActivityTest.enrolTv(app, bucket.getRoot(), "TV-FILES-1", TENANT, "gfiles1");
        content("files-doc", "gfiles1", TENANT, "DOCUMENT", "Syllabus", "files-syllabus.pdf");
        // These two match only one of group and tenant, so neither may be listed.
        content("files-doc-other-group", "gother", TENANT, "DOCUMENT", "Other group", "files-other.pdf");
        content("files-doc-other-tenant", "gfiles1", "tother", "DOCUMENT", "Other tenant", "files-other.pdf");
        object("files-syllabus.pdf", 3000);

        Activity activity = filesTab();

        // Only "files-doc" matches both the TV's group "gfiles1" and tenant "tfiles".
        assertEquals(1, files(activity).getAdapter().getItemCount());
        assertEquals("Syllabus", title(files(activity), 0, R.id.imageTitle));
        // createdTime 2026-11-02 is shown as "02 Nov 2026".
        assertEquals("02 Nov 2026", title(files(activity), 0, R.id.file_date));
        assertEquals("1 Files", title(folders(activity), 0, R.id.no_of_files_in_folders));
        // 2048 from the document divided by 1024 gives "2.00 MB"; the 3000-byte object plays no
        // part in this.
        assertEquals("2.00 MB", title(files(activity), 0, R.id.file_size));
        File local = new File(downloads, "files-syllabus.pdf");
        // The listed file is fetched on its own, and the download copies all 3000 bytes.
        assertTrue(Start.waitFor(() -> local.length() == 3000));
        // Once there, it is not fetched again.
        local.delete();
        // The 300 ms give any second fetch time to rewrite the file; it staying absent shows only
        // one fetch ran.
        Thread.sleep(300);
        assertFalse(local.exists());
    }

    @Test
    public void imageOpensItsPreviewAndAnEmptyFolderSaysSo() throws Exception {
        LauncherActivityTest.enrolTv(app, bucket.getRoot(), "TV-FILES-2", TENANT, "gfiles2");
        content("files-image", "gfiles2", TENANT, "IMAGE", "Map", "files-map.png");
        Activity activity = filesTab();

        // Position 1 is the IMAGE folder.
        openFolder(activity, 1);
        assertEquals("Map", title(files(activity), 0, R.id.imageTitle));
        // The object reaches storage after the list has shown and its first fetch failed: the tap
        // opens the preview at once and fetches it.
        Thread.sleep(300);
        // A 500-byte object now stands in the bucket for the tap to fetch.
        object("files-map.png", 500);
        files(activity).getChildAt(0).findViewById(R.id.files_card_in_adapter).performClick();
        File local = new File(downloads, "files-map.png");
        // The preview intent is already there right after the tap, while the file itself arrives
        // asynchronously.
        Intent preview = shadowOf(app).getNextStartedActivity();
        assertEquals(ImagePreview.class.getName(), preview.getComponent().getClassName());
        // The preview is given the file's path in Downloads, keyed by "image".
        assertEquals(local.getAbsolutePath(), preview.getStringExtra("image"));
        assertTrue(Start.waitFor(local::exists));

        // The VIDEO folder has no content for this group, so it toasts and shows an empty list.
        openFolder(activity, 2);
        assertEquals("Folder is Empty", ShadowToast.getTextOfLatestToast());
        assertEquals(0, files(activity).getAdapter().getItemCount());
    }

    @Test
    public void applicationFolderOffersDownloadOrUpdateAndInstallsTheDownload() throws Exception {
        // The config lists the app's own package, Reader (not installed), Quiz at "2" and Calc at
        // "5".
        LauncherActivityTest.enrolTv(app, bucket.getRoot(), "TV-FILES-3", TENANT, "gfiles3",
                LauncherActivityTest.appEntry(app.getPackageName(), "Launcher", "launcher.apk", "1"),
                LauncherActivityTest.appEntry("com.example.reader", "Reader", "reader.apk", "4"),
                LauncherActivityTest.appEntry("com.example.quiz", "Quiz", "quiz.apk", "2"),
                LauncherActivityTest.appEntry("com.example.calc", "Calc", "calc.apk", "5"));
        // Quiz is installed at 1, below its config version, and Calc at 5, equal to it.
        MobileLauncherTest.install(app, "com.example.quiz", "Quiz", 1);
        MobileLauncherTest.install(app, "com.example.calc", "Calc", 5);
        // Letting the app request installs allows the download to end in an install intent.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        object("reader.apk", 100000);
        Activity activity = filesTab();

        openFolder(activity, 4);
        RecyclerView apps = files(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // Three rows remain, so the app's own package is left out of the folder.
        assertEquals(3, apps.getAdapter().getItemCount());
        assertEquals("Reader", title(apps, 0, R.id.app_name_ext));
        assertEquals("Download", title(apps, 0, R.id.updateButton_ext));
        assertEquals("Update", title(apps, 1, R.id.updateButton_ext));
        // Calc's installed version matches the config, so its row has no button.
        assertEquals(View.GONE, apps.getChildAt(2).findViewById(R.id.updateButton_ext).getVisibility());

        View reader = apps.getChildAt(0);
        reader.findViewById(R.id.updateButton_ext).performClick();
        assertEquals("Download started please wait...", ShadowToast.getTextOfLatestToast());
        ProgressBar progress = reader.findViewById(R.id.idProgressBar_while_downloading_apps);
        // The progress bar shows as soon as the download starts.
        assertEquals(View.VISIBLE, progress.getVisibility());

        assertTrue(Start.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The local name is appName followed by apkUrl: "Reader" plus "reader.apk".
        assertTrue(install.getData().getPath().endsWith("/Download/Readerreader.apk"));
        assertEquals(100000, new File(downloads, "Readerreader.apk").length());
        assertTrue(Start.waitFor(() -> progress.getVisibility() == View.GONE));
        // The bar is hidden after reaching 100.
        assertEquals(100, progress.getProgress());

        // A holder that showed the up-to-date Calc shows the button again for Reader.
        RecyclerView.ViewHolder recycled = apps.getAdapter().createViewHolder(apps, 0);
        // Binding Calc hides the button, so binding Reader into the same holder must make it
        // visible again.
        apps.getAdapter().bindViewHolder(recycled, 2);
        apps.getAdapter().bindViewHolder(recycled, 0);
        assertEquals(View.VISIBLE, recycled.itemView.findViewById(R.id.updateButton_ext).getVisibility());
    }

    @Test
    public void aFailedAppDownloadGivesTheRowBackForAnotherTry() throws Exception {
        LauncherActivityTest.enrolTv(app, bucket.getRoot(), "TV-FILES-4", TENANT, "gfiles4",
                LauncherActivityTest.appEntry("com.example.quiz", "Quiz", "missing-quiz.apk", "2"));
        MobileLauncherTest.install(app, "com.example.quiz", "Quiz", 1);
        Activity activity = filesTab();
        openFolder(activity, 4);
        View quiz = files(activity).getChildAt(0);
        View button = quiz.findViewById(R.id.updateButton_ext);
        View progress = quiz.findViewById(R.id.idProgressBar_while_downloading_apps);

        // Through the Update button, then through the icon.
        for (int tapped : new int[]{R.id.updateButton_ext, R.id.app_icon_imageView}) {
            quiz.findViewById(tapped).performClick();
            // Progress shows on tap; once the failure is handled the button returns and the
            // progress is hidden again.
            assertEquals(View.VISIBLE, progress.getVisibility());
            assertTrue(Start.waitFor(() -> button.getVisibility() == View.VISIBLE));
            assertEquals(View.GONE, progress.getVisibility());
        }
    }
}
