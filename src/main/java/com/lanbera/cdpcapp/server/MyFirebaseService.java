package com.lanbera.cdpcapp.server;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lanbera.cdpcapp.core.Cache;
import com.lanbera.cdpcapp.core.Constants;
import com.lanbera.cdpcapp.manager.GeoLocation;
import com.lanbera.cdpcapp.manager.WallpaperManager;
import com.lanbera.cdpcapp.manager.WindowManager;
import com.lanbera.cdpcapp.model.MyJson;
import com.lanbera.cdpcapp.utils.DeviceTypeDetector;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class MyFirebaseService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.i("MyFirebaseService", "NEW_TOKEN" + token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Map<String, String> data = message.getData();
        Log.i("MyFirebaseService", "FB Receiver - Received " + data.toString());

        String action = data.get("ACTION");

        if(data.get("type") != null) {
             WindowManager.run(getApplicationContext(), data);
        } else if(data.toString().equalsIgnoreCase("{CONFIG={}}")) {
            handlingLiveConfig(getApplicationContext());
        } else if(data.toString().contains("DEVICE")){
            handleDeviceUpdate(getApplicationContext(), data);
        } else if(action != null && action.contains("action")) {
            handlingDeviceActions(action);
        }
    }

    private void handlingDeviceActions(String data) {
        try {

            if(DeviceTypeDetector.isTVDevice(getApplicationContext())){
                Log.i("PerformDeviceActions", "This is TV");
                return;
            }

            Cache.saveConfig(getApplicationContext(), Constants.DEVICE_ACTIONS_ON_ANDROID,data);
            MyJson config = Cache.getConfig(getApplicationContext(), Constants.DEVICE_ACTIONS_ON_ANDROID);
            String action = config.get("action");
            PerformDeviceActions.start(getApplicationContext(),action);
            Log.i("MyFireService", " actionskjv : " + action);
        } catch (Exception e){
            Log.e("MyFireService", "Exception in handlingDeviceActions : " + e.getMessage());
        }
    }

    private void handlingLiveConfig(Context context){
        Cache.clearCache(context,Constants.CONFIG);
        apply(context);
    }

    private void handleDeviceUpdate(Context context, Map<String, String> data) {
        Cache.clearCache(context,Constants.DEVICE);
        Cache.clearCache(context,Constants.CONFIG);

        apply(context);
    }

    private Future<Boolean> apply(Context context){
        ExecutorService service = Executors.newSingleThreadExecutor();
        Future<Boolean> future = service.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                try {
                    MyJson config = ConfigDB.get(context);

                    if(config == null) {
                       Log.e("MyFirebaseService", "Failed to load config. Config not applied");
                       return  false;
                    }

                    WallpaperManager.reset(context);
                    WallpaperManager.run(context, config);
                    GeoLocation.run(context, config);
                    return true;
                } catch (Exception e){
                    Log.e("MyFirebaseService", "Config apply failed."+e.getMessage());
                    return false;
                }
            }
        });
        service.shutdown(); // shutdown after the task is done
        return future;
    }
}
