/*
 * Reads the device's last known location, trying GPS first and then the network. It saves the
 * location as a geolocation metrics record built from DeviceInfo's data and stored through
 * MetricsDB. A config feature flag turns this on, and a missing permission is logged instead of
 * thrown.
 */
package com.lanbera.cdpcapp.manager;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.lanbera.cdpcapp.model.MyJson;
import com.lanbera.cdpcapp.server.DeviceInfo;
import com.lanbera.cdpcapp.server.MetricsDB;
import com.lanbera.cdpcapp.utils.AppUtil;

import java.util.Map;

public class GeoLocation {
    /**
     * When the config turns "settings.geolocation" on, saves the device's last known location as a
     * metrics record; otherwise does nothing.
     */
    public static void run(Context context, MyJson config) {
        if (!AppUtil.isFeatureEnble(config, "settings.geolocation")) {
            return;
        }
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Reads only a cached fix and asks for no new location, so the result may be old or
            // null.
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                // The network provider is tried only when GPS has no cached fix.
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (location == null) {
                Log.i("GeoLocation", "No last known location.");
                return;
            }
            // Starts from the device data map and adds the coordinates to it, so the saved record
            // carries both.
            Map<String, Object> data = DeviceInfo.getDeviceData(context, "geolocation");
            data.put("latitude", location.getLatitude());
            data.put("longitude", location.getLongitude());
            MetricsDB.save(null, data, context);
        } catch (SecurityException e) {
            Log.e("GeoLocation", "Location permission not granted : " + e.getMessage());
        }
    }
}
