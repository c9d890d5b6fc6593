package com.lanbera.cdpcapp.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lanbera.cdpcapp.R;
import com.lanbera.cdpcapp.core.Cache;
import com.lanbera.cdpcapp.model.FirestoreNotification;
import com.lanbera.cdpcapp.model.MyJson;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.greenrobot.eventbus.EventBus;

public class AppUtil {

    private static NotificationChannel channel;

    public static String getCurrentTime() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ISO_INSTANT);
        } else {
            return "";
        }
    }

    public static void handlerToast(Context context, String msg) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showNotification(Context context) {
        showNotification(context,"100", "Applying configuration update","high");
    }

    public static void showNotification(Context context, String id, String contentText, String priority){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){

            if (priority.equalsIgnoreCase("low")){
                channel =new NotificationChannel(id,"Lanbera RMS", NotificationManager.IMPORTANCE_LOW);
            } else if (priority.equalsIgnoreCase("high")){
                channel =new NotificationChannel(id,"Lanbera RMS", NotificationManager.IMPORTANCE_HIGH);
            }

            channel.setDescription(contentText);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context,id)
                    .setSmallIcon(R.drawable.ic_launcher_foreground)
                    .setContentTitle("Lanbera RMS")
                    .setContentText(contentText)
                    .setSmallIcon(R.drawable.ic_launcher_foreground)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.notify(Integer.parseInt(id), builder.build());
        }
    }

    public static void hideNotification(Context context) {
        hideNotification(context,"100");
    }

    public static void hideNotification(Context context, String id){
            NotificationManagerCompat.from(context).cancel(Integer.parseInt(id));
    }

    public static boolean isInited(Context context, String key) {
        String runVal = Cache.getRunVaule(context,key);
        Log.i("AppUtil", "isInited : "+runVal);
        if ("1".equals(runVal))
            return true;

        return false;
    }

    public static void setInited(Context context, String key) {
        Log.i("AppUtil", "setInited and saved '1' in SP");
        Cache.saveRunValue(context,key, "1");
    }

    public static void resetInited(Context context, String key) {
        Log.i("AppUtil", "resetInited and saved '0' in SP");
        Cache.saveRunValue(context,key, "0");
    }

    public static boolean isNullOrEmpty(String data){
        return data == null || data.isEmpty();
    }

    public static boolean isFeatureEnble(MyJson config, String key) {
        Boolean value = config.getBoolean(key);
        if (value != null && value)
            return true;
        return false;
    }

    public static String  getDefaultHome(Context context) {
        try {
            final PackageManager packageManager = context.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            ResolveInfo resolveInfoForLauncher = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

            ComponentName componentNAme = new ComponentName(resolveInfoForLauncher.activityInfo.packageName, resolveInfoForLauncher.activityInfo.name);

            return componentNAme.getPackageName();
        } catch (Exception e) {
            Log.e("AppUtil", "Exception in getDefaultHome : "+e.getMessage());
            return null;
        }
    }

    public static void updateUI(String msg){
        try {
            EventBus.getDefault().post(new FirestoreNotification(msg));
        } catch (Exception e) {
            Log.e("TAG", "Exception in updateUI: "+e.getMessage() );
        }
    }

    public static boolean isInternetSpeedLow(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkCapabilities capabilities = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            }
            if (capabilities != null) {
                // Get upstream and downstream bandwidth in Kbps
                int downstreamSpeedKbps = capabilities.getLinkDownstreamBandwidthKbps();
                int upstreamSpeedKbps = capabilities.getLinkUpstreamBandwidthKbps();

                // False (not low) when either direction is above 150 Kbps
                if (downstreamSpeedKbps > 150 || upstreamSpeedKbps > 150 ) {
                    return false;
                }
            }
        }
        return true;
    }

    public static void alertSound(Context context) {
        try {
            MediaPlayer mp = MediaPlayer.create(context, R.raw.sms);
            mp.setOnCompletionListener(MediaPlayer::release);
            mp.start();
        } catch (Exception e) {
            Log.e("TAG", "alertSound: "+e.getMessage() );
        }
    }
}
