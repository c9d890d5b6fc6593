/*
 * Tests LauncherActivity on a TV that @Before enrols: its tabs, config refresh, options menu
 * (device information, exit, update check), wifi icon, back-twice exit and teardown. The static
 * helpers enrolTv, setConfigApps, appEntry, launch and showTab are shared with FilesTabTest.
 * enrolTv must run before launch so the device and config are already cached. To test changes, a
 * test rewrites the server config and then triggers a refetch, or clears the cache before
 * launching.
 */
package com.lanbera.cdpcapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.FirebaseFirestore;
import com.lanbera.cdpcapp.activities.DeviceInfoActivity;
import com.lanbera.cdpcapp.activities.LauncherActivity;
import com.lanbera.cdpcapp.core.Cache;
import com.lanbera.cdpcapp.core.Constants;
import com.lanbera.cdpcapp.server.ConfigDB;
import com.lanbera.cdpcapp.utils.AppUtil;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/** Jobs 7 (TV launcher), 13 (device information) and 14 (launcher update check). */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private static final String TENANT = "tlauncher";
    private static final String SERIAL = "TV-LAUNCHER-1";

    @Rule
    public TemporaryFolder bucket = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    /** An enrolled TV as onboarding leaves it: documents seeded, serial, device and config cached. */
    @SafeVarargs
    static void enrolTv(Application app, File bucket, String serial, String tenant, String group,
                        Map<String, Object>... apps) throws Exception {
        // Downloads read their objects from this folder, as FilesTabTest shows by writing into it.
        System.setProperty("storage.bucket", bucket.getPath());
        // downloads() re-roots external storage and clears FileProvider's cached roots, and mkdirs
        // makes sure the target folder exists.
        FilePreviewsTest.downloads().mkdirs();
        Start.connectWifi(app);
        // With environment "dev" and policy "default", the device points to "dev" + tenant +
        // "default", the id that setConfigApps writes.
        FirebaseFirestore.getInstance().collection("tvdevice").document(serial).set(Map.of("serial", serial,
                "id", serial, "environment", "dev", "tenant", tenant, "policy", "default", "group", group,
                "school_code", "SC-" + tenant, "mandal_name", "Mandal", "district_name", "District"));
        setConfigApps(tenant, apps);
        Cache.saveRunValue(app, Constants.SERIAL, serial);
        // The config cache is cleared so the fetch below caches exactly these apps. The fetch runs
        // off the main thread because it blocks.
        Cache.clearCache(app, Constants.CONFIG);
        Executors.newSingleThreadExecutor().submit(() -> ConfigDB.get(app)).get();
    }

    @SafeVarargs
    static void setConfigApps(String tenant, Map<String, Object>... apps) {
        // set replaces the whole config; called with no apps, it writes an empty apps list.
        FirebaseFirestore.getInstance().collection("tvconfig").document("dev" + tenant + "default")
                .set(Map.of("apps", Arrays.asList(apps), "settings", Map.of()));
    }

    static Map<String, Object> appEntry(String packageName, String appName, String apkUrl, String version) {
        // The version is stored as a string, and it is compared against the installed version.
        return Map.of("packageName", packageName, "appName", appName, "apkUrl", apkUrl, "version", version);
    }

    static LauncherActivity launch() {
        // setup() runs create, start and resume; idling then runs the work the activity posted.
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Taps the tab as a user does and lets the pager settle. */
    static void showTab(Activity activity, int position) {
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        // Clicking the tab view takes the same path as a user. One second of clock lets the pager
        // finish switching.
        tabs.getTabAt(position).view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private PopupMenu openOptions(Activity activity) {
        // The options icon opens a PopupMenu, fetched here from the shadow.
        activity.findViewById(R.id.ic_options).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    @Before
    public void enrolled() throws Exception {
        // The config lists this app itself at version "1".
        enrolTv(app, bucket.getRoot(), SERIAL, TENANT, "glauncher",
                appEntry(app.getPackageName(), "Launcher", "launcher.apk", "1"));
    }

    @Test
    public void tabsHomeTeachersFilesSwitchPages() {
        LauncherActivity activity = launch();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        ViewPager2 pager = activity.findViewById(R.id.view_pager);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Files", ((TextView) tabs.getTabAt(2).getCustomView().findViewById(R.id.tab_text)).getText().toString());
        // The Home page is showing on launch.
        assertTrue(activity.findViewById(R.id.tv_model_in_homefragment).isShown());

        showTab(activity, 1);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(activity.findViewById(R.id.teacherCode).isShown());
        showTab(activity, 2);
        assertEquals(2, pager.getCurrentItem());
        assertTrue(activity.findViewById(R.id.recyclerView1).isShown());
    }

    @Test
    public void refreshRefetchesTheConfigAndRestartsTheLauncher() throws Exception {
        LauncherActivity activity = launch();
        // The server config changes after launch; the cache keeps the old apps until the refresh.
        setConfigApps(TENANT, appEntry("com.example.fresh", "Fresh", "fresh.apk", "3"));

        activity.findViewById(R.id.refresh_in_new_laucnher_new).performClick();

        // The refresh is asynchronous. Afterwards the cached apps value, held as text, contains
        // the new package, and the activity starts itself again.
        assertTrue(Start.waitFor(() -> "Successfully updated".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(Cache.getConfig(app, Constants.CONFIG).get("apps").contains("com.example.fresh"));
        assertEquals(LauncherActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstLaunchWithoutACachedConfigSetsUpTheControlsOnceItIsFetched() throws Exception {
        // Without a cached config the launcher must fetch it first, and the controls are wired
        // only when it arrives.
        Cache.clearCache(app, Constants.CONFIG);
        LauncherActivity activity = launch();

        assertTrue(Start.waitFor(() -> activity.findViewById(R.id.ic_options).hasOnClickListeners()));
        assertNotNull(Cache.getConfig(app, Constants.CONFIG));
        assertTrue(activity.findViewById(R.id.refresh_in_new_laucnher_new).hasOnClickListeners());
        assertNotNull(openOptions(activity));
        showTab(activity, 1);
        assertTrue(activity.findViewById(R.id.teacherCode).isShown());
    }

    @Test
    public void aDestroyedLauncherGetsNoMoreEventsOrScreenshots() {
        // The controller is kept so the test can drive the activity to destroy.
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity activity = controller.get();
        assertTrue(EventBus.getDefault().isRegistered(activity));

        // Once destroyed, the activity is unregistered from EventBus.
        controller.pause().stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(activity));
        // Sixteen minutes of clock would run any screenshot task scheduled within that span; a
        // missing Screenshots folder shows none ran.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Screenshots").exists());
    }

    @Test
    public void optionsMenuOpensDeviceInformationWhichListsTheDevice() {
        LauncherActivity activity = launch();
        // performIdentifierAction fires the item as if it were chosen from the menu.
        openOptions(activity).getMenu().performIdentifierAction(R.id.device_information, 0);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceInfoActivity.class.getName(), intent.getComponent().getClassName());
        DeviceInfoActivity info = Robolectric.buildActivity(DeviceInfoActivity.class, intent).setup().get();
        ListView list = info.findViewById(R.id.listView);
        Map<String, String> rows = new HashMap<>();
        // getView with a null convertView inflates each row, and the rows are collected as title
        // to description.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.put(((TextView) row.findViewById(R.id.textViewTitle)).getText().toString(),
                    ((TextView) row.findViewById(R.id.textViewDescription)).getText().toString());
        }
        assertEquals(SERIAL, rows.get("Serial number"));
        // The model comes from Build.MODEL as Robolectric reports it.
        assertEquals(android.os.Build.MODEL, rows.get("Model"));
        assertEquals(TENANT, rows.get("Tenant"));
    }

    @Test
    public void exitAsksThenFinishes() {
        LauncherActivity activity = launch();
        openOptions(activity).getMenu().performIdentifierAction(R.id.exit_launcher, 0);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to exit?", shadowOf(dialog).getMessage().toString());
        assertFalse(activity.isFinishing());
        // The positive button confirms; idling runs the click, and the activity then finishes.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wifiIconFollowsConnectivityEvents() {
        LauncherActivity activity = launch();
        ImageView wifi = activity.findViewById(R.id.wifi_con);

        // Events go through AppUtil.updateUI as strings. The icon is checked by the resource id
        // its drawable was created from.
        AppUtil.updateUI("internet_disconnected");
        assertEquals(R.drawable.wifi_off, shadowOf(wifi.getDrawable()).getCreatedFromResId());
        AppUtil.updateUI("internet_connected");
        assertEquals(R.drawable.wifi_connected, shadowOf(wifi.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void backTwiceExits() {
        LauncherActivity activity = launch();

        activity.onBackPressed();
        // The first back press only toasts.
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // A second back press finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void updateCheckSaysUpToDateForTheInstalledVersion() {
        LauncherActivity activity = launch();
        // The config lists this package at version "1", which the check reports as current.
        openOptions(activity).getMenu().performIdentifierAction(R.id.menu_check_update, 0);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Launcher is up-to-date", ((TextView) dialog.findViewById(R.id.launcher_status)).getText().toString());
        // With nothing newer available, the update button is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.update_launcher).getVisibility());
    }

    @Test
    public void updateCheckDownloadsAndInstallsANewerLauncher() throws Exception {
        // A 20000-byte object is placed in the bucket, and the TV is re-enrolled with version "2"
        // so a newer launcher is offered.
        Files.write(new File(bucket.getRoot(), "launcher2.apk").toPath(), new byte[20000]);
        enrolTv(app, bucket.getRoot(), SERIAL, TENANT, "glauncher",
                appEntry(app.getPackageName(), "Launcher", "launcher2.apk", "2"));
        // Letting the app request installs allows the download to reach the install intent.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        LauncherActivity activity = launch();
        openOptions(activity).getMenu().performIdentifierAction(R.id.menu_check_update, 0);

        ShadowDialog.getLatestDialog().findViewById(R.id.update_launcher).performClick();

        // The download is saved as appName followed by apkUrl: "Launcher" plus "launcher2.apk".
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Launcherlauncher2.apk");
        assertTrue(Start.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().endsWith("/Download/Launcherlauncher2.apk"));
        // The whole 20000-byte object was copied.
        assertEquals(20000, apk.length());
    }
}
