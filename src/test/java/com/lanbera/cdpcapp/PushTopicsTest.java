/*
 * Checks that an enrolled device is subscribed to Firebase Cloud Messaging topics built from its
 * Firestore record. enroll writes a tvdevice document keyed by the serial, holding id,
 * environment, tenant, group and an optional policy, and saves the serial in the run cache. The
 * first test then runs App.init and waits for all nine expected topics. The second leaves out the
 * policy and expects Firebase.init to report false, with no device topic.
 */
package com.lanbera.cdpcapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lanbera.cdpcapp.core.Cache;
import com.lanbera.cdpcapp.core.Constants;
import com.lanbera.cdpcapp.server.Firebase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Job 17: once the device record is there, App.init subscribes the device to its push topics. */
@RunWith(RobolectricTestRunner.class)
public class PushTopicsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void enroll(String serial, String policy) {
        Map<String, Object> device = new HashMap<>();
        device.put("serial", serial);
        device.put("id", "Ab-17");
        device.put("environment", "Dev");
        device.put("tenant", "T17");
        // A null policy leaves the key out altogether rather than storing null.
        if (policy != null) {
            device.put("policy", policy);
        }
        device.put("group", "Class17");
        FirebaseFirestore.getInstance().collection("tvdevice").document(serial).set(device);
        Cache.saveRunValue(app, Constants.SERIAL, serial);
    }

    @Test
    public void appInitSubscribesTheDeviceToItsNineTopics() throws Exception {
        enroll("TOP-17", "P17");
        App.init(app);
        // The names lower-case the record: serial TOP-17 gives device.config.top-17, and Dev, T17
        // and P17 join into tvapp.config.devt17p17. Id Ab-17 appears both as ab-17 and, with the
        // hyphen dropped, as ab17.
        List<String> topics = Arrays.asList("device.config.top-17", "tvapp.config.devt17p17",
                "dev.t17.mesg.device.all", "dev.t17.mesg.device.top-17", "dev.t17.mesg.device.ab-17",
                "dev.t17.mesg.device.ab17", "dev.t17.mesg.config", "dev.t17.mesg.group.class17",
                "dev.t17.mesg.group.all");
        assertTrue(Start.waitFor(() -> FirebaseMessaging.getInstance().getSubscribedTopics().containsAll(topics)));
    }

    @Test
    public void aDeviceWithoutPolicyGetsNoTopics() throws Exception {
        enroll("NOPOL-17", null);
        assertFalse(Firebase.init(app).get());
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains("device.config.nopol-17"));
    }
}
