/*
 * Returns the device record as MyJson from the cache. On a miss it refreshes from the "tvdevice"
 * Firestore document named by the device serial. getPolicy reads the "policy" field and gives null
 * when no record could be loaded.
 */
package com.lanbera.cdpcapp.server;

import android.content.Context;
import android.util.Log;

import com.lanbera.cdpcapp.core.Cache;
import com.lanbera.cdpcapp.core.Constants;
import com.lanbera.cdpcapp.core.Id;
import com.lanbera.cdpcapp.model.MyJson;

import java.util.Map;

public class DeviceDB {
    public static MyJson get (Context cxt) {
        MyJson device = getFromCache(cxt);
        if (device == null) {
            refreshCache(cxt);
            device = getFromCache(cxt);
        }
        return device;
    }

    private static MyJson getFromCache(Context cxt) {
        Log.i("DeviceDB", "Device - Loading from cache");
        return Cache.getConfig(cxt, Constants.DEVICE);
    }

    /**
     * Returns the fetched map, but get ignores it and re-reads the cache. A null serial or a
     * missing document leaves the cache unchanged, so get then returns null.
     */
    private static Map<String , Object> refreshCache(Context cxt) {
        Log.i("DeviceDB", "Device - Refreshing config cache from server");
        String serial = Id.getSerial(cxt);

        Log.i("DeviceDB","serial:"+serial);
        if (serial == null) {
            Log.i("DeviceDB", "Failed to fetch serial.");
            return null;
        }

        Map<String , Object> deviceMap = Firestore.getDevice(serial);
        if (deviceMap == null) {
            Log.e("DeviceDB", "Failed to fetch device from firestore:" + serial);
            return null;
        }
        Cache.saveConfig(cxt, Constants.DEVICE, deviceMap);
        return deviceMap;
    }

    public static String getPolicy (Context cxt) {
        MyJson device = get(cxt);
        return device == null ? null : device.get("policy");
    }
}
