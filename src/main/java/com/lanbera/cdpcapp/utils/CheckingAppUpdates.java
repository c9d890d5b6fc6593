/*
 * Decides whether to launch, install or update an app described by a JSON record with apkUrl,
 * packageName and version keys, fetching its APK from Firebase Storage into the public Downloads
 * folder when needed. openApp is the entry point: it checks the file paths, asks PackageUtil
 * whether the package is installed and at which version code, and then installs a cached APK,
 * downloads one, launches the app, or shows an update dialog. Downloads run on a one-off
 * background executor that writes to a temp_ file, renames it to the final name, and only then
 * starts the system installer. Main-thread posts drive the caller's ProgressBar throughout.
 */
package com.lanbera.cdpcapp.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.lanbera.cdpcapp.activities.PermissionChecklistActivity;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class CheckingAppUpdates {

    public static void openApp(Context context, JSONObject deployedApp, ProgressBar download_percentage, View view) {
        try {
            // getString throws JSONException when a key is absent; the outer catch only logs it,
            // so a record missing any of these three keys does nothing visible.
            String apkUrl = deployedApp.getString("apkUrl");
            String packageName = deployedApp.getString("packageName");
            String apkVersion = deployedApp.getString("version");
            String sourceFolder = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            // apkUrl doubles as the Storage object path and the local file name, so the cached APK
            // for a record is always Downloads/apkUrl.
            File localFile = new File(sourceFolder + "/" + apkUrl);
            // Both the final and the temp_ names must resolve under Downloads; an apkUrl such as
            // "../x.apk" resolves to the parent folder and ends the flow here with only a log
            // line.
            if (!isInsideFolder(sourceFolder, localFile)
                    || !isInsideFolder(sourceFolder, new File(sourceFolder + "/temp_" + apkUrl))) {
                Log.e("CheckingAppUpdates", "Invalid apk path : " + apkUrl);
                return;
            }

            // Installed means PackageUtil.getAppName found the package; it returns null when the
            // lookup throws.
            if (!checkingAppInstallation(context, packageName)) {
                if (localFile.exists()) {
                    //if the apk is already downloaded install it from there, otherwise download it from Firebase Storage.
                    installAppHere(context, localFile);
                } else

                    downloadAndInstall(context, sourceFolder, apkUrl, localFile, download_percentage);
            } else if (!checkingAppUpdates(context, packageName, apkVersion)) {
                // The installed version already matches, so a cached APK is no longer needed and
                // is deleted before launching.
                if (localFile.exists()) {
                    localFile.delete();
                }
                PackageUtil.openApp(context, packageName);
            } else {
                Toast.makeText(context, "You have an update.", Toast.LENGTH_SHORT).show();
                // The dialog lets the user choose between fetching the new APK and opening the
                // installed version.
                updateAvailableDialogue(context, packageName, sourceFolder, apkUrl, localFile, download_percentage);

            }

        } catch (Exception e) {
            Log.e("CheckingAppUpdates", "Exception in openApp : " + e.getMessage());
        }
    }

    /**
     * The positive button always downloads afresh, even if a complete APK is already cached at
     * localFile, and the download overwrites it by rename.
     */
    private static void updateAvailableDialogue(Context context, String packageName, String sourceFolder, String apkUrl, File localFile, ProgressBar download_percentage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("There is an update available.");
        Drawable appIcon = PackageUtil.getAppIcon(context,packageName);
        builder.setIcon(appIcon);
        builder.setPositiveButton("update now", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                downloadAndInstall(context, sourceFolder, apkUrl, localFile, download_percentage);
            }
        });
        builder.setNegativeButton("open app", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PackageUtil.openApp(context, packageName);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private static void downloadAndInstall(Context context, String sourceFolder, String apkUrl, File localFile, ProgressBar download_percentage) {
        // Only Wi-Fi or Ethernet counts as connected here (see WifiUtil), so mobile data alone
        // shows the no-Wi-Fi dialog and nothing is downloaded.
        if (!WifiUtil.isNetworkConnected(context)) {
            DialogueUtil.noWifiDialogue(context);
            return;
        }
        // Each call creates its own single-thread executor; shutdown right after submit still lets
        // the submitted task run to the end, after which the thread exits.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> {
            AppUtil.handlerToast(context, "Download started...");
            // Blocks this background thread until the Firebase download completes or fails;
            // downloadwithLoader must not run on the main thread because it waits on the task.
            boolean downloadOutcome = downloadwithLoader(context, sourceFolder, apkUrl, download_percentage);
            if(downloadOutcome) {
                AppUtil.handlerToast(context, "Download completed.");
                installAppHere(context, localFile);
                Log.i("CheckingAppUpdates", "================>>>> Successfully updated.");
            } else {
                // Views may only be touched on the main thread, so hiding the progress bar after a
                // failure is posted to the main looper.
                new Handler(Looper.getMainLooper()).post(() -> download_percentage.setVisibility(View.GONE));
            }
        });
        executor.shutdown();
    }

    /**
     * When the install-unknown-apps permission is not granted, the method returns without any
     * message.
     */
    private static void installAppHere(Context context, File localFile) {
        if(PermissionChecklistActivity.isInstallUnknownAppsPermissionGranted(context)) {
            if (!localFile.exists()) {
                Toast.makeText(context, "This app is  not yet downloaded please try again after some time.", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent localInstallIntent = new Intent(Intent.ACTION_VIEW);
            localInstallIntent.setDataAndType(AppInstallUtil.uriFromFile(context, localFile), "application/vnd.android.package-archive");
            // NEW_TASK lets startActivity work when context is not an Activity, which matters
            // because this is also reached from the executor thread.
            localInstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            localInstallIntent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
            // Lets the package installer read the URI produced by AppInstallUtil.uriFromFile for
            // the APK.
            localInstallIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(localInstallIntent);
        }
    }

    /**
     * Canonical paths resolve ".." and symlinks before comparing; appending the separator stops a
     * sibling such as /Downloads2/a.apk from matching /Downloads, and the folder itself does not
     * count as inside.
     */
    private static boolean isInsideFolder(String folder, File file) throws IOException {
        String base = new File(folder).getCanonicalPath();
        String target = file.getCanonicalPath();
        return target.startsWith(base + File.separator);
    }

    /**
     * True when getAppName returns a label, false when it returns null because the package lookup
     * failed.
     */
    private static boolean checkingAppInstallation(Context context, String packageName) {
        String appName = PackageUtil.getAppName(context, packageName);
        if(appName!=null)
            return true;
        else
            return false;
    }

    /**
     * True means an update is needed: the installed version code differs in either direction from
     * the record's version. Installed 7 with "7" or "7.0" gives 7.0f on both sides, so no update;
     * a missing package yields -1, which differs. Non-numeric text makes parseFloat throw, which
     * openApp's catch absorbs.
     */
    private static boolean checkingAppUpdates(Context context, String packageName, String version) {
        float currentVersionCode = PackageUtil.getVersionCode(context, packageName);
        return currentVersionCode !=Float.parseFloat(version);
    }

    /**
     * Shows the progress bar, downloads the Storage object named apkUrl into a temp_ file while
     * posting percentages, then renames it to the final name. Returns true only after the temp
     * file exists following the download; failures are logged and return false.
     */
    private static boolean downloadwithLoader(Context context, String sourceFolder, String apkUrl, ProgressBar download_percentage) {
        try {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    download_percentage.setVisibility(View.VISIBLE);
                    download_percentage.setProgress(0);
                }
            });
            AppUtil.handlerToast(context,"Please do not click back while downloading...");
            System.out.println("======> Download Percentage ");
            // Writing to a temp_ name means Downloads/apkUrl only appears after a finished
            // download, which is why openApp can treat its existence as a complete cached APK.
            String temporaryPath = sourceFolder + "/temp_" + apkUrl;
            String finalPath = sourceFolder + "/" + apkUrl;
            Log.i("Storage", "Temporary path for downloading a file: "+temporaryPath);
            FirebaseStorage storage = FirebaseStorage.getInstance();
            StorageReference storageRef = storage.getReference().child(apkUrl);
            File localFile = new File(temporaryPath);
            FileDownloadTask task = storageRef.getFile(localFile);
            task.addOnProgressListener(snapshot -> {
                // Float division before scaling keeps the fraction: 5,242,880 of 10,485,760 bytes
                // gives 0.5 × 100 = 50.
                int percentage = (int) (((float)snapshot.getBytesTransferred() / snapshot.getTotalByteCount()) * 100);
                if (download_percentage != null)  {
                    handler.post(new Runnable() {
                        public void run() {
                            download_percentage.setProgress(percentage);
                        }
                    });
                    System.out.println("======> Download Percentage sldfk :  "+ percentage );
                }
            });
            // Tasks.await throws ExecutionException when the download task fails, for example when
            // the object does not exist in Storage.
            Tasks.await(task);
            if (localFile.exists()) {
                // Rename the temporary file to the final path
                File finalFile = new File(finalPath);
                // Moves the finished file to the name openApp and installAppHere look for.
                localFile.renameTo(finalFile);
                handler.post(new Runnable() {
                    public void run() {
                        download_percentage.setVisibility(View.GONE);
                    }
                });
                return true;
            } else {
                Log.e("Storage", "Downloaded file not found in the temporary path");
                return false;
            }
        } catch (ExecutionException e) {
            Log.e("Storage", "File is not existed in Firestore: " + e.getMessage());
            return false;
        } catch (Exception e) {
            Log.e("Storage", "Failed to download: " + e.getMessage());
            return false;
        }
    }



}
