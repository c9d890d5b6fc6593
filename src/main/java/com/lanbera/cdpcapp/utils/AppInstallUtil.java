package com.lanbera.cdpcapp.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.lanbera.cdpcapp.activities.PermissionChecklistActivity;

import java.io.File;

public class AppInstallUtil {

    public static void installApp(Context context, String firebaseParamName, String urlEndWith, String appName) {
        try {

            if( PermissionChecklistActivity.isInstallUnknownAppsPermissionGranted(context)) {

                String appDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                String apkFilePath = appDir + "/" + appName + urlEndWith;

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(AppInstallUtil.uriFromFile(context, new File(apkFilePath)), "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(intent);
            } else {
                PermissionChecklistActivity.openUnknownSourcesSettings(context);
            }

        } catch (Exception e) {
            System.out.println("Exception in installApp : " +e.getMessage());
        }
    }

    public static Uri uriFromFile(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } else {
            return Uri.fromFile(file);
        }
    }
}
