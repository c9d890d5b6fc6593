/*
 * Returns the policy config as MyJson from the "CONFIG" cache and fills the cache on a miss. On a
 * miss it loads the device record, builds the Firestore config document id and saves the fetched
 * map. A failed refresh leaves the cache empty, so get returns null.
 */
package com.lanbera.cdpcapp.server;

import android.content.Context;
import android.util.Log;

import com.lanbera.cdpcapp.core.Cache;
import com.lanbera.cdpcapp.core.Constants;
import com.lanbera.cdpcapp.core.Id;
import com.lanbera.cdpcapp.model.MyJson;

import java.util.Map;

public class ConfigDB {
    public static MyJson get (Context cxt) {
        MyJson config = getFromCache(cxt);
        if (config == null) {
            refreshCache(cxt);
            config = getFromCache(cxt);
        }
        return config;
    }
    private static MyJson getFromCache(Context cxt) {
        return Cache.getConfig(cxt, "CONFIG");
    }

    private static void refreshCache(Context cxt) {
        MyJson device = DeviceDB.get(cxt);
        if (device == null) {
            Log.e("ConfigDN", "Unrecognized device. Failed to refresh the config cache.");
            return;
        }

        String tenant = Id.getTenant(cxt);
        String policy = device.get("policy");

        // The id joins environment, tenant and policy with no separators. For example, "prod",
        // "t1" and "DEFAULT" give "prodt1DEFAULT". The tenant comes from Id, not from the device
        // record.
        Map<String , Object> configMap = Firestore.getConfig(device.get("environment") + tenant + policy);
        if (configMap == null) {
            Log.e("ConfigDB", "Unrecognized policy. Failed to refresh the config cache.");
            return;
        }
        Cache.saveConfig(cxt, Constants.CONFIG, configMap);
    }
}
