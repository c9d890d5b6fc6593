/*
 * Subscribes the device to its Firebase Cloud Messaging topics in the background. init loads the
 * device record through DeviceDB on a one-shot single-thread executor, lowercases its fields and
 * builds nine topic names. The topics cover the serial, the id, tenant-wide channels, config and
 * groups, and each one is subscribed. The returned Future completes with true once every
 * subscription has been requested, or false on missing fields or any exception. The subscription
 * results arrive later through listeners, which only log them.
 */
package com.lanbera.cdpcapp.server;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.lanbera.cdpcapp.model.MyJson;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class Firebase {
    public static Future<Boolean> init(Context cxt) {
        // The executor keeps the blocking DeviceDB lookup off the caller's thread. The shutdown
        // call below lets the submitted task finish before the thread ends.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<Boolean> future = executor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                try {
                    MyJson device = DeviceDB.get(cxt);
                    String policy = device.get("policy");
                    String group = device.get("group");
                    String tenant = device.get("tenant");
                    String serial = device.get("serial");
                    String id = device.get("id");
                    // Dashes are stripped from the id, not from the serial. A null device or id
                    // throws here, so init returns false.
                    String serial_withoutDash = id.replace("-", "");

                    String environment = device.get("environment");
                    // Only policy, tenant and serial are checked here. A null environment or group
                    // throws at the lowercase calls below and also ends with false.
                    if (policy == null || tenant == null || serial == null || serial.equalsIgnoreCase("") || serial.equalsIgnoreCase("unknown")) {
                        Log.e("Firebase", "Failed to get device policy. Not subscribed to server.");
                        return false;
                    }

                    environment = environment.toLowerCase();
                    tenant = tenant.toLowerCase();
                    policy = policy.toLowerCase();
                    serial = serial.toLowerCase();
                    id = id.toLowerCase();
                    group = group.toLowerCase();

                    // For example, environment "prod", tenant "t1" and serial "abc" give
                    // "prod.t1.mesg.device.abc". The second topic joins environment, tenant and
                    // policy without dots.
                    String pushToSubscribe[] = {
                            "device.config."+serial, // serial number
                            "tvapp.config." + environment + tenant + policy,
                            environment + "." + tenant + ".mesg.device.all",
                            environment + "." + tenant + ".mesg.device." + serial, // serial number
                            environment + "." + tenant + ".mesg.device." + id,
                            environment + "." + tenant + ".mesg.device." + serial_withoutDash.toLowerCase(),
                            environment + "." + tenant + ".mesg.config",
                            environment + "." + tenant + ".mesg.group." + group,
                            environment + "." + tenant + ".mesg.group.all",
                    };
                    for (int i = 0; i < pushToSubscribe.length; i++)
                        subscribe(cxt, pushToSubscribe[i]);
                    return true;
                }catch (Exception ex){
                    Log.e("Firebase","Exception in init : "+ex.getMessage());
                }
                return false;
            }
        });
        executor.shutdown(); // Shutdown the executor service after task completion
        return future;
    }
    private static void subscribe(Context cxt, String topic) {
        try {
            FirebaseMessaging fcm = FirebaseMessaging.getInstance();
            // subscribeToTopic returns at once, so "END Of subscribing" is logged before the
            // outcome is known.
            fcm.subscribeToTopic(topic)
                    .addOnSuccessListener(n -> Log.i("Firebase", "Successfully subscribed to the topic:" + topic))
                    .addOnFailureListener(e -> Log.e("Firebase", "Failed to subscribe to the topic:" + topic, e));
        }catch (Exception ex){
            Log.i("Firebase","Exception in subscribe : "+ex.getMessage());
        }
        Log.i("Firebase","END Of subscribing ");
    }

    public static void getToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> task.isSuccessful());
    }
}
