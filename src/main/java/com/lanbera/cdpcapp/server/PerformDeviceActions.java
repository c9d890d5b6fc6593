package com.lanbera.cdpcapp.server;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.lanbera.cdpcapp.receiver.MyDeviceAdminReceiver;

public class PerformDeviceActions {
    public static void start(Context context, String action) {
        try {
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName compNeme = new ComponentName(context, MyDeviceAdminReceiver.class);

            if (action.equalsIgnoreCase("LOCK")) {
                devicePolicyManager.lockNow();

            } else if (action.equalsIgnoreCase("CAMERA_DISABLE")) {
                devicePolicyManager.setCameraDisabled(compNeme, true);

            } else if (action.equalsIgnoreCase("CAMERA_ENABLE")) {
                devicePolicyManager.setCameraDisabled(compNeme, false);

            } else if (action.equalsIgnoreCase("WIPE")) {
                devicePolicyManager.wipeData(0);
            }

        } catch (Exception e) {
            Log.e("PerformDeviceActions", "Exception in start : " + e.getMessage());
        }
    }
}
