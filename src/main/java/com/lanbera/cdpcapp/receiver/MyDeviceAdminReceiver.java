package com.lanbera.cdpcapp.receiver;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin component (xml/device_admin_receiver: lock, camera, wipe) that
 * PerformDeviceActions and the permission checklist name.
 */
public class MyDeviceAdminReceiver extends DeviceAdminReceiver {
}
