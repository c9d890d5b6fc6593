package com.lanbera.cdpcapp.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.lanbera.cdpcapp.activities.PermissionChecklistActivity;
import com.lanbera.cdpcapp.core.Constants;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class CheckingAppInstallation {
    private static TextView currentProgressText;
    private static Button currentUpdateButton;
    private static ProgressBar currentProgressBar;

    public static void openApp(Context context, ProgressBar idProgressBarWhileDownloadingApps, TextView tvProgress, JSONObject appInfo,
                               Button update_button) {
        try{
            currentProgressBar = idProgressBarWhileDownloadingApps;
            currentProgressText = tvProgress;
            currentUpdateButton = update_button;

            String apkUrl = appInfo.getString("apkUrl");
            String packageName = appInfo.getString("packageName");
            String version = appInfo.getString("version");
            String appName = appInfo.getString("appName");

            String appDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            File apkFile = new File(appDir + "/" + appName + apkUrl);

            if (!checkingAppInstallation(context, packageName)) {
                if (apkFile.exists()) {
                    // Install the app via intent code here
                    if (Build.BRAND.equalsIgnoreCase(Constants.BRAND_VIEW_SONIC)) {
                        AppUtil.handlerToast(context, "Please go to downloads folder and install manually.");
                    } else {
                        installAppHere(context, apkFile);
                    }
                } else {
                    downloadAndInstall(context, appDir, apkUrl, apkFile, appName);
                }
            } else {
                if (checkingAppUpdates(context, packageName, version)) {
                    downloadAndInstall(context,appDir,apkUrl,apkFile,appName);
                } else {
                    if (apkFile.exists()) {
                        apkFile.delete();
                    }
                    PackageUtil.openApp(context,packageName);
                }
            }
        }catch (Exception e){
            Log.e("CheckingAppUpdates","Exception in openApp : "+e.getMessage());
        }

    }

    public static boolean checkingAppUpdates(Context context, String packageName, String version) {
        float dbAppVersion = Float.parseFloat(version);
        float installedAppVersion = PackageUtil.getVersionCode(context,packageName);
        return installedAppVersion != dbAppVersion;
    }

    private static void downloadAndInstall(Context context,String appDir,String apkUrl,File apkFile,String appName) {

       currentProgressBar.setProgress(0);
       currentProgressBar.setVisibility(View.VISIBLE);
       currentProgressText.setVisibility(View.VISIBLE);
       currentUpdateButton.setVisibility(View.GONE);

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> {
            AppUtil.handlerToast(context, "Download started...");
            boolean downloaded = downloadwithLoader(context, appDir, apkUrl, appName);

            if (downloaded) {
                AppUtil.handlerToast(context, "Download completed.");
                // Install the app via intent code here
                if (Build.BRAND.equalsIgnoreCase(Constants.BRAND_VIEW_SONIC)) {
                    AppUtil.handlerToast(context,"Please go to downloads folder and install manually.");
                } else {
                    installAppHere(context, apkFile);
                }

                // Updating the UI elements on the UI thread
                new Handler(Looper.getMainLooper()).post(() -> {
                    currentUpdateButton.setVisibility(View.INVISIBLE);
                    currentProgressBar.setVisibility(View.GONE);
                    currentProgressText.setVisibility(View.GONE);
                });
                Log.i("CheckingAppUpdates","================>>>> Successfully updated.");
            } else {
                // The download failed: the update button comes back for another try
                new Handler(Looper.getMainLooper()).post(() -> {
                    currentUpdateButton.setVisibility(View.VISIBLE);
                    currentProgressBar.setVisibility(View.GONE);
                    currentProgressText.setVisibility(View.GONE);
                });
            }
        });
        executor.shutdown();
    }

    private static boolean downloadwithLoader(Context context, String downloadPath, String firebaseFilePath,String saveAsFileName) {
        try {

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {

                }
            });

            System.out.println("======> Download Percentage ");
            // Local file path

            String tempFilePath = downloadPath+"/"+"temp_" + saveAsFileName + firebaseFilePath;
            String localFilePath = downloadPath+ "/"+saveAsFileName + firebaseFilePath;

            Log.i("Storage", "Temporary path for downloading a file: " + tempFilePath);

            StorageReference storageRef = FirebaseStorage.getInstance().getReference().child(firebaseFilePath);

            File tempFile = new File(tempFilePath);

            FileDownloadTask fdt = storageRef.getFile(tempFile);

            fdt.addOnProgressListener(taskSnapshot -> {
                // Calculate the download progress
                int progress = (int) ((float) taskSnapshot.getBytesTransferred() / taskSnapshot.getTotalByteCount() * 100.0f);

                // Post the progress to the UI thread
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (currentProgressBar != null) {
                            currentProgressBar.setProgress(progress);
                            currentProgressBar.setSecondaryProgress(progress);
                            currentProgressText.setText("Downloading " + progress + "%");
                        }
                    }
                });

                System.out.println("======> Download Percentage sldfk :  " + progress);
            });

            Tasks.await(fdt);

            if (tempFile.exists()) {
                tempFile.renameTo(new File(localFilePath));

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        currentProgressBar.setVisibility(View.GONE);
                        currentProgressText.setVisibility(View.GONE);
                    }
                });

                return true;
            } else {
                Log.e("Storage", "Downloaded file not found in the temporary path");
                return false;
            }
        } catch (Exception e) {
            Log.e("Storage", "Failed to download: " + e.getMessage());
            return false;
        }
    }

    private static boolean checkingAppInstallation(Context context, String packageName) {
        String appName = PackageUtil.getAppName(context, packageName);
        return appName != null;
    }

    public static void installAppHere(Context context, File filePath) {
        if (PermissionChecklistActivity.isInstallUnknownAppsPermissionGranted(context)) {
            if (!filePath.exists()) {
                Toast.makeText(context, "This app is  not yet downloaded please try again after some time.", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(AppInstallUtil.uriFromFile(context, filePath), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        }
    }

}
