/*
 * Exercises the cloud record helpers against a Firestore seeded before each test with device
 * "REC-18", whose serial is also cached as the run's serial. The device's environment, tenant and
 * policy ("qa", "r18", "pol18") join to "qar18pol18", the config document that setWallpaper
 * writes, so config reads reach it only through the device. ConfigDB.get, ConfigUtil.getFromDB and
 * DeviceDB.get block on their tasks and run through offMain. Fire-and-forget writes such as
 * upsertPartial and updateParam are polled with Start.waitFor.
 */
package com.lanbera.cdpcapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.ProgressBar;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;
import com.lanbera.cdpcapp.core.Cache;
import com.lanbera.cdpcapp.core.Constants;
import com.lanbera.cdpcapp.server.ConfigDB;
import com.lanbera.cdpcapp.server.ConfigUtil;
import com.lanbera.cdpcapp.server.DeviceDB;
import com.lanbera.cdpcapp.server.DeviceInfo;
import com.lanbera.cdpcapp.server.Firestore;
import com.lanbera.cdpcapp.server.MetricsDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/** Job 18: cloud record helpers: Firestore writes, metrics, device data, device and config caching. */
@RunWith(RobolectricTestRunner.class)
public class CloudRecordsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final FirebaseFirestore db = FirebaseFirestore.getInstance();

    @Before
    public void setUp() {
        // Map.of builds an immutable map, and tenant, environment, serial and id are the fields
        // later checked on saved records.
        db.collection("tvdevice").document("REC-18").set(Map.of("serial", "REC-18", "id", "rec-18",
                "environment", "qa", "tenant", "r18", "policy", "pol18"));
        setWallpaper("a.png");
        // The helpers find the device by this cached serial; the first test swaps it for an
        // unknown one to force a miss in both caches.
        Cache.saveRunValue(app, Constants.SERIAL, "REC-18");
    }

    private void setWallpaper(String name) {
        db.collection("tvconfig").document("qar18pol18").set(Map.of("settings", Map.of("wallpaper", name)));
    }

    /** The blocking reads run off the main thread, where Tasks.await allows them. */
    private static <T> T offMain(Callable<T> call) throws Exception {
        // A fresh single-thread executor runs each call, and get() blocks until the call finishes.
        // A failure inside the call comes back wrapped in an ExecutionException.
        return Executors.newSingleThreadExecutor().submit(call).get();
    }

    private Map<String, Object> doc(String collection, String id) {
        // getData() gives null for a document that does not exist, which the last test relies on
        // to prove "absent" was never created.
        return db.collection(collection).document(id).get().getResult().getData();
    }

    @Test
    public void deviceAndConfigComeFromTheCacheFirstAndAreFetchedOnAMiss() throws Exception {
        // The first read misses the config cache, fetches device then config, and fills both
        // caches, as the next line checks.
        assertEquals("a.png", offMain(() -> ConfigDB.get(app)).get("settings.wallpaper"));
        assertEquals("pol18", Cache.getConfig(app, Constants.DEVICE).get("policy"));
        setWallpaper("b.png");
        // The server now holds "b.png", but the cached "a.png" comes back, which shows the read is
        // served from the cache.
        assertEquals("a.png", offMain(() -> ConfigDB.get(app)).get("settings.wallpaper"));
        // Clearing only the config cache forces a refetch through the still-cached device, so the
        // new wallpaper appears.
        Cache.clearCache(app, Constants.CONFIG);
        assertEquals("b.png", offMain(() -> ConfigDB.get(app)).get("settings.wallpaper"));

        Cache.clearCache(app, Constants.DEVICE);
        Cache.clearCache(app, Constants.CONFIG);
        Cache.saveRunValue(app, Constants.SERIAL, "UNKNOWN-18");
        // With both caches empty and no device document for this serial, the read yields null
        // rather than throwing.
        assertNull(offMain(() -> ConfigDB.get(app)));
    }

    @Test
    public void configUtilReadsTheDeviceThenItsConfigAndCachesBoth() throws Exception {
        assertEquals("a.png", offMain(() -> ConfigUtil.getFromDB(app)).get("settings.wallpaper"));
        assertEquals("r18", Cache.getConfig(app, Constants.DEVICE).get("tenant"));
        assertEquals("a.png", Cache.getConfig(app, Constants.CONFIG).get("settings.wallpaper"));
        // Policy "none18" points the device at "qar18none18", which does not exist, so the
        // combined read gives null.
        db.collection("tvdevice").document("REC-18").update("policy", "none18");
        assertNull(offMain(() -> ConfigUtil.getFromDB(app)));
    }

    @Test
    public void savedRecordsCarryTheDeviceIdentityAndServerTimes() throws Exception {
        // DeviceDB.get caches the device, and getDeviceData copies tenant, environment, serial and
        // id from that cache.
        offMain(() -> DeviceDB.get(app));
        // The "CreatDoc" type adds enrollment_date. A later "heartbeat" save of the same id drops
        // the key, so save replaces the document rather than merging into it.
        Firestore.save("rec18_log", "d1", DeviceInfo.getDeviceData(app, "CreatDoc"), app);
        Map<String, Object> saved = doc("rec18_log", "d1");
        assertEquals("r18 qa REC-18 rec-18", saved.get("tenant") + " " + saved.get("environment") + " "
                + saved.get("serial") + " " + saved.get("id"));
        assertTrue(saved.get("last_modified_date") instanceof Timestamp);
        assertTrue(saved.get("enrollment_date") instanceof Timestamp);
        Firestore.save("rec18_log", "d1", DeviceInfo.getDeviceData(app, "heartbeat"), app);
        assertFalse(doc("rec18_log", "d1").containsKey("enrollment_date"));

        // The record id is generated, so the test finds it by serial; the int 18 comes back as
        // 18L, since Firestore returns integers as Long.
        MetricsDB.save(null, new HashMap<>(Map.of("battery", 18)), app);
        assertEquals(18L, db.collection("tvdevice_metric_log").whereEqualTo("serial", "REC-18").get()
                .getResult().getDocuments().get(0).getData().get("battery"));
    }

    @Test
    public void upsertCreatesThenUpdatesOnlyOutputAndUpdateParamNeedsTheDocument() throws Exception {
        ProgressBar progress = new ProgressBar(app);
        // The document is absent, so only the first map is written; the bar must end up GONE once
        // the write completes.
        Firestore.upsertPartial(app, "rec18_sessions", "s1", Map.of("started", "9:00"), Map.of("ended", "9:45"), progress);
        assertTrue(Start.waitFor(() -> doc("rec18_sessions", "s1") != null && progress.getVisibility() == View.GONE));
        // Exact equality proves that "ended" from the second map was not written on create.
        assertEquals(Map.of("started", "9:00"), doc("rec18_sessions", "s1"));

        // Now the document exists, so only the second map is applied and "started" keeps "9:00".
        Firestore.upsertPartial(app, "rec18_sessions", "s1", Map.of("started", "10:00"), Map.of("ended", "9:45"), null);
        assertTrue(Start.waitFor(() -> "9:45".equals(doc("rec18_sessions", "s1").get("ended"))));
        assertEquals("9:00", doc("rec18_sessions", "s1").get("started"));

        // This update targets a missing document and must not create it. It is issued before the
        // s1 update, and the 100 ms sleep after waiting on s1 gives it time to settle.
        Firestore.updateParam(app, "rec18_sessions", "absent", Map.of("ended", "x"));
        Firestore.updateParam(app, "rec18_sessions", "s1", Map.of("ended", "10:30"));
        assertTrue(Start.waitFor(() -> "10:30".equals(doc("rec18_sessions", "s1").get("ended"))));
        Thread.sleep(100);
        assertNull(doc("rec18_sessions", "absent"));
    }
}
