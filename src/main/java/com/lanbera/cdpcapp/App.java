package com.lanbera.cdpcapp;

import android.content.Context;

import com.lanbera.cdpcapp.server.Firebase;

/**
 * Called by both launchers once a config is there: subscribes the device to its push topics.
 */
public class App {
    public static void init(Context context) {
        Firebase.init(context);
    }
}
