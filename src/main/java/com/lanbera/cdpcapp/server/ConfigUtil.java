/*
 * Fetches the device and its config directly from Firestore, skipping any cached copy. The
 * "tvdevice" document keyed by the serial is cached as "DEVICE". Its environment and policy, with
 * the tenant from Id, build the "tvconfig" document id, and that document is cached as "CONFIG"
 * and returned. Tasks.await blocks, and it throws when called on the main thread. Any missing
 * document or exception yields null.
 */
package com.lanbera.cdpcapp.server;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.FirebaseFirestore;
import com.lanbera.cdpcapp.core.Cache;
import com.lanbera.cdpcapp.core.Id;
import com.lanbera.cdpcapp.model.MyJson;

import java.util.Map;

public class ConfigUtil {
    public static MyJson getFromDB(Context cxt) {
        try {
            FirebaseFirestore db = FirebaseFirestore.getInstance();
            Map<String, Object> deviceConfig = Tasks.await(db.collection("tvdevice")
                    .document(Id.getSerial(cxt)).get()).getData();
            if (deviceConfig == null) {
                Log.e("ConfigUtil", "Failed to fetch device from firestore from LauncherActivity.");
                return null;
            }
            Cache.saveConfig(cxt, "DEVICE", deviceConfig);
            // The device is read back through the cache, so its fields are read through the same
            // MyJson lookup as the rest of the app.
            MyJson device = Cache.getConfig(cxt, "DEVICE");

            String policy = device.get("policy");
            String docId = device.get("environment") + Id.getTenant(cxt) + policy;
            Map<String, Object> config = Tasks.await(db.collection("tvconfig")
                    .document(docId).get()).getData();

            if (config == null) {
                Log.e("ConfigUtil", "Failed to fetch device from firestore from LauncherActivity.");
                return null;
            }
            Cache.saveConfig(cxt, "CONFIG", config);
            return Cache.getConfig(cxt, "CONFIG");
        } catch (Exception e) {
            Log.e("ConfigUtil", "EXception in getFromDB : " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }
}
