/*
 * Builds the field map for a device document: a server-set modification time, the Android id, a
 * "DEFAULT" policy and the local time as text. A server-set enrollment date is added only for the
 * "creatdoc" action. Any exception, including one from a null action, gives null.
 */
package com.lanbera.cdpcapp.server;

import android.content.Context;
import android.util.Log;

import com.google.firebase.firestore.FieldValue;
import com.lanbera.cdpcapp.core.Id;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DeviceInfo {
    public static Map<String, Object> getDeviceData(Context cxt,String action) {
        try {
            Map<String, Object> deviceMap = new HashMap<>();
            deviceMap.put("last_modified_date", FieldValue.serverTimestamp());
            deviceMap.put("android_id", Id.getAndroidID(cxt));
            deviceMap.put("policy", "DEFAULT");
            if(action.equalsIgnoreCase("creatdoc")){
                deviceMap.put("enrollment_date", FieldValue.serverTimestamp());
            }

            Date date = new Date();
            // Date.toString formats in the device's default time zone.
            deviceMap.put("ist_time", date.toString());
            return deviceMap;
        }catch (Exception e){
            Log.i("MainActivity","Exception in getDeviceData : "+e.getMessage());
        }
        return null;
    }
}
