/*
 * Reports every device as a TV: isTVDevice ignores its context and returns true.
 */
package com.lanbera.cdpcapp.utils;

import android.content.Context;

public class DeviceTypeDetector {
    public static boolean isTVDevice(Context context) {
        return true ;
    }
}
