/*
 * Robolectric tests for the phone launcher screen. setUp prepares shared state before building the
 * activity: a temp folder stored in the "storage.bucket" property, a 6x4 PNG saved as the
 * wallpaper run value, two fake installed packages, and a cached config with four app entries. It
 * then drains the main looper so the grid is laid out. Each test reaches a tile through tile(),
 * clicks icons, the refresh button or menu items, and checks the started intents, dialogs, toasts
 * and cached config that result.
 */
package com.lanbera.cdpcapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.lanbera.cdpcapp.activities.MobileLauncherActivity;
import com.lanbera.cdpcapp.core.Cache;
import com.lanbera.cdpcapp.core.Constants;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** Job 15: the phone launcher: grid of the config's apps, wallpaper, refresh, menu, tapping an app. */
@RunWith(RobolectricTestRunner.class)
public class MobileLauncherTest {
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so bucket files and the
     * wallpaper never leak between tests.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private MobileLauncherActivity activity;

    /**
     * apkUrl is built from the display name, so entry("org.m15.quiz", "m15quiz", "1") yields
     * apkUrl "m15quiz.apk", the same name the install test writes into the bucket. Map.of is
     * immutable and throws on null arguments.
     */
    private static Map<String, Object> entry(String packageName, String name, String version) {
        return Map.of("packageName", packageName, "appName", name, "apkUrl", name + ".apk", "version", version);
    }

    /** Installs a launchable app, as the package manager then reports it. */
    static void install(Application app, String packageName, String label, int versionCode) {
        // versionCode is what the launcher compares with the config's "version". With org.m15.same
        // at 3 and config "3" the tap opens the app; with org.m15.old at 1 and config "2" the tap
        // offers an update.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // The package label, not the config name, is what the tile shows for an installed app
        // ("Same App" rather than "Same").
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        // A Main activity with a MAIN/LAUNCHER filter is registered so a launch query for the
        // package resolves; the test later expects a started component in org.m15.same.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    @Before
    public void setUp() throws Exception {
        Start.connectWifi(app);
        // The install test reads this property back to drop the fake APK into the same folder.
        System.setProperty("storage.bucket", temp.newFolder("bucket").getPath());
        File wallpaper = temp.newFile("wall.png");
        // The 6-pixel width is what the background assertion checks, so it proves the background
        // came from this file.
        ImageIO.write(new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB), "png", wallpaper);
        Cache.saveRunValue(app, Constants.WALLPAPER_KEY_UI_UPDATION, wallpaper.getPath());
        install(app, "org.m15.same", "Same App", 3);
        install(app, "org.m15.old", "Old App", 1);
        // The launcher's own package comes first and is hidden by the grid, so three tiles remain:
        // position 0 m15quiz (not installed), 1 Same, 2 Old.
        Cache.saveConfig(app, Constants.CONFIG, Map.of("apps", List.of(entry(app.getPackageName(), "Launcher", "1"),
                entry("org.m15.quiz", "m15quiz", "1"), entry("org.m15.same", "Same", "3"), entry("org.m15.old", "Old", "2"))));
        // setup() drives the activity through create, start and resume. The idle that follows runs
        // posted work so the RecyclerView has view holders before tile() is called.
        activity = Robolectric.buildActivity(MobileLauncherActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View tile(int position) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, which
        // would end here in a NullPointerException.
        return ((RecyclerView) activity.findViewById(R.id.apps_recycler_view)).findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void gridShowsTheConfigAppsButNotTheLauncherOverTheWallpaper() {
        // Four config entries minus the launcher itself gives 3.
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.apps_recycler_view)).getAdapter().getItemCount());
        // An app that is not installed falls back to the config's appName; the installed one at
        // position 1 shows its package label.
        assertEquals("m15quiz", ((TextView) tile(0).findViewById(R.id.appName)).getText().toString());
        assertEquals("Same App", ((TextView) tile(1).findViewById(R.id.appName)).getText().toString());
        // The cast fails unless the wallpaper was set as a bitmap background.
        BitmapDrawable background = (BitmapDrawable) activity.findViewById(R.id.mobile_background_relative_layout).getBackground();
        assertEquals(6, background.getBitmap().getWidth());
    }

    @Test
    public void tappingAnAppInstallsOpensOrOffersItsUpdate() throws Exception {
        // This is the directory where the downloaded APK is expected to land.
        File downloads = FilePreviewsTest.downloads();
        // The 20000 zero bytes let the size check below confirm the whole file was copied.
        Files.write(new File(System.getProperty("storage.bucket"), "m15quiz.apk").toPath(), new byte[20000]);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);

        // The tile is not installed, so the tap downloads it and then asks to install. The started
        // activity is waited for rather than checked at once.
        tile(0).findViewById(R.id.appIcon).performClick();
        assertTrue(Start.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed over as a content URI under the app's file provider authority, with
        // the package-archive MIME type.
        assertEquals("content://com.lanbera.cdpcapp.fileprovider/external/Download/m15quiz.apk", install.getDataString());
        assertEquals(20000, new File(downloads, "m15quiz.apk").length());

        // Installed with an equal version, so the tap launches the app directly.
        tile(1).findViewById(R.id.appIcon).performClick();
        assertEquals("org.m15.same", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        // Installed version 1 is below config version 2, so an update dialog appears instead of a
        // launch.
        tile(2).findViewById(R.id.appIcon).performClick();
        assertEquals("There is an update available.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void refreshFetchesTheConfigAgain() throws Exception {
        // The config document id joins environment, tenant and policy: "dev" + "m15" + "p15" gives
        // "devm15p15".
        FirebaseFirestore.getInstance().collection("tvdevice").document("MOB-15").set(Map.of("environment", "dev", "tenant", "m15", "policy", "p15"));
        FirebaseFirestore.getInstance().collection("tvconfig").document("devm15p15").set(Map.of("apps", List.of(entry("org.m15.new", "New", "1"))));
        // The serial is set after the activity is built, so only the refresh click uses MOB-15.
        Cache.saveRunValue(app, Constants.SERIAL, "MOB-15");
        activity.findViewById(R.id.mobile_refresh_in_laucnher).performClick();
        assertTrue(Start.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        // A successful refresh restarts the launcher activity itself.
        assertEquals(MobileLauncherActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Cache.getConfig(app, Constants.CONFIG).get("apps").contains("org.m15.new"));
    }

    @Test
    public void refreshWithoutAConfigStopsTheSpinnerAndSaysSo() throws Exception {
        // Policy "none" points to "devm13none", which is never seeded, so the config lookup finds
        // nothing.
        FirebaseFirestore.getInstance().collection("tvdevice").document("MOB-13").set(Map.of("environment", "dev", "tenant", "m13", "policy", "none"));
        Cache.saveRunValue(app, Constants.SERIAL, "MOB-13");
        activity.findViewById(R.id.mobile_refresh_in_laucnher).performClick();
        assertTrue(Start.waitFor(() -> "Configuration failed. Please contact admin.".equals(ShadowToast.getTextOfLatestToast())));
        // The spinner is hidden on failure as well as on success.
        assertEquals(View.GONE, activity.findViewById(R.id.mobile_idProgressBar_in_mobile_launcher_activity).getVisibility());
    }

    @Test
    public void menuExitsToHomeSettingsAfterAskingAndChecksForUpdates() {
        activity.findViewById(R.id.mobile_menu_option).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.mobile_exit_launcher, 0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to exit?", shadowOf(ask).getMessage().toString());
        // Confirming posts work to the main looper, so it is drained before the started intent is
        // read.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        activity.findViewById(R.id.mobile_menu_option).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.mobile_menu_check_update, 0);
        // The update check shows a dialog whose launcher_status text reports the result.
        assertEquals("Launcher is up-to-date",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.launcher_status)).getText().toString());
    }
}
