/*
 * Robolectric tests for push messages handled by MyFirebaseService. setUp points "storage.bucket"
 * at a temp folder holding a 4x3 wall16.png, seeds device PUSH-16 and its config with wallpaper
 * and geolocation, and caches the serial. deliver() builds the service, passes a data map as a
 * RemoteMessage, and drains the main looper. Each test picks the message kind by its keys ("type",
 * CONFIG, DEVICE, ACTION), then checks overlay windows, cached config, wallpaper, metric documents
 * or device-admin effects.
 */
package com.lanbera.cdpcapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.WallpaperManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.RemoteMessage;
import com.lanbera.cdpcapp.activities.AudioPreview;
import com.lanbera.cdpcapp.core.Cache;
import com.lanbera.cdpcapp.core.Constants;
import com.lanbera.cdpcapp.receiver.MyDeviceAdminReceiver;
import com.lanbera.cdpcapp.server.MyFirebaseService;
import com.lanbera.cdpcapp.server.PerformDeviceActions;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** Job 16: push messages: overlay, live config (wallpaper, geolocation), device update, device actions. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {
    @Rule public TemporaryFolder bucket = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final FirebaseFirestore db = FirebaseFirestore.getInstance();

    @Before
    public void setUp() throws Exception {
        // The folder root itself is the bucket, so wall16.png sits directly inside it.
        System.setProperty("storage.bucket", bucket.getRoot().getPath());
        // Width 4 is what the wallpaper assertion checks.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", bucket.newFile("wall16.png"));
        db.collection("tvdevice").document("PUSH-16").set(Map.of("serial", "PUSH-16", "id", "push-16",
                "environment", "dev", "tenant", "p16", "policy", "pol16", "group", "g16"));
        // The config id joins environment, tenant and policy: "dev" + "p16" + "pol16" gives
        // "devp16pol16".
        db.collection("tvconfig").document("devp16pol16").set(Map.of("settings", Map.of("wallpaper", "wall16.png", "geolocation", true)));
        Cache.saveRunValue(app, Constants.SERIAL, "PUSH-16");
    }

    private void deliver(Map<String, String> data) {
        // A new service instance is created for each delivery. Draining the looper runs any UI
        // work the handler posted.
        Robolectric.buildService(MyFirebaseService.class).create().get().onMessageReceived(new RemoteMessage(data));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void overlayMessageShowsAndItsPlayButtonOpensTheOnlineAudio() {
        // Overlay permission is granted so the message window can be added.
        ShadowSettings.setCanDrawOverlays(true);
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // The HTML bold tags are stripped in the shown text, so "Hall at <b>10</b>" appears as
        // "Hall at 10". The files JSON names one server file.
        deliver(Map.of("type", "message", "title", "Assembly", "message", "Hall at <b>10</b>",
                "files", "[{\"serverFilename\": \"x.mp3\"}]"));
        // Throws IndexOutOfBoundsException if no window was added.
        View overlay = windows.getViews().get(0);
        assertEquals("Assembly", ((TextView) overlay.findViewById(R.id.window_tvTitle)).getText().toString());
        assertEquals("Hall at 10", ((TextView) overlay.findViewById(R.id.window_textViewMessage)).getText().toString());

        // Play opens the audio preview in online mode with a URL ending in the server filename,
        // and removes the overlay.
        overlay.findViewById(R.id.window_play).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AudioPreview.class.getName(), started.getComponent().getClassName());
        assertEquals("online", started.getStringExtra("online"));
        assertTrue(started.getStringExtra("audio").endsWith("/x.mp3"));
        assertTrue(windows.getViews().isEmpty());
    }

    @Test
    public void configMessageRefetchesAndAppliesWallpaperAndGeolocation() throws Exception {
        // The stale old.png value makes the wallpaper assertion prove the config was fetched
        // again.
        Cache.saveConfig(app, Constants.CONFIG, "{\"settings\":{\"wallpaper\":\"old.png\"}}");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(17.38);
        here.setLongitude(78.48);
        // This fixed GPS fix is the one expected in the metric log record.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        // The CONFIG payload is empty; the new settings come from Firestore, not the message.
        deliver(Map.of("CONFIG", "{}"));
        // Waits for both effects: the wallpaper path in the cache and at least one metric
        // document.
        assertTrue(Start.waitFor(() -> Cache.getRunVaule(app, Constants.WALLPAPER_KEY_UI_UPDATION) != null && !metrics().isEmpty()));
        assertEquals("wall16.png", Cache.getConfig(app, Constants.CONFIG).get("settings.wallpaper"));
        // The wallpaper is stored in the app's files directory under its original name.
        assertEquals(new File(app.getFilesDir(), "wall16.png").getPath(), Cache.getRunVaule(app, Constants.WALLPAPER_KEY_UI_UPDATION));
        assertEquals(4, shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());
        Map<String, Object> record = metrics().get(0).getData();
        assertEquals(17.38, (Double) record.get("latitude"), 1e-9);
        assertEquals(78.48, (Double) record.get("longitude"), 1e-9);
    }

    private List<DocumentSnapshot> metrics() {
        return db.collection("tvdevice_metric_log").whereEqualTo("serial", "PUSH-16").get().getResult().getDocuments();
    }

    @Test
    public void deviceMessageRefetchesTheDeviceAndItsConfig() throws Exception {
        // The cached device lacks environment and tenant and has policy "stale", so the wallpaper
        // assertion passes only once the full device document with policy pol16 is read back.
        Cache.saveConfig(app, Constants.DEVICE, "{\"group\":\"stale\",\"policy\":\"stale\"}");
        Cache.saveConfig(app, Constants.CONFIG, "{\"settings\":{}}");
        deliver(Map.of("DEVICE", "{\"group\":\"g16\"}"));
        assertTrue(Start.waitFor(() -> Cache.getRunVaule(app, Constants.WALLPAPER_KEY_UI_UPDATION) != null));
        assertEquals("g16", Cache.getConfig(app, Constants.DEVICE).get("group"));
        assertEquals("wall16.png", Cache.getConfig(app, Constants.CONFIG).get("settings.wallpaper"));
    }

    @Test
    public void deviceActionsRunThroughTheDeviceAdminButNotFromAMessageOnATv() {
        DevicePolicyManager policies = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        ComponentName admin = new ComponentName(app, MyDeviceAdminReceiver.class);
        // Device-admin actions need an active admin.
        shadowOf(policies).setActiveAdmin(admin);

        // An ACTION message does nothing in this test: the device stays unlocked and no action is
        // cached.
        deliver(Map.of("ACTION", "{\"action\":\"LOCK\"}"));
        assertFalse(keyguard.isDeviceLocked());
        assertNull(Cache.getRunVaule(app, Constants.DEVICE_ACTIONS_ON_ANDROID));

        // Called directly, each action takes effect before the next line, with no waiting.
        PerformDeviceActions.start(app, "LOCK");
        assertTrue(keyguard.isDeviceLocked());
        PerformDeviceActions.start(app, "CAMERA_DISABLE");
        assertTrue(policies.getCameraDisabled(admin));
        PerformDeviceActions.start(app, "CAMERA_ENABLE");
        assertFalse(policies.getCameraDisabled(admin));
        PerformDeviceActions.start(app, "WIPE");
        // One wipe request is counted.
        assertEquals(1, shadowOf(policies).getWipeCalledTimes());
    }
}
