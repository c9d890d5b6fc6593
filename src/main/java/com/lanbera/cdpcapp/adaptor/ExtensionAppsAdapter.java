/*
 * Shows one row per app in a JSON array, marks each as needing a download, as having an update or
 * as current, and runs the download and install that the row's button starts. Binding asks
 * PackageUtil for the installed label and CheckingAppInstallation for whether the listed version
 * is newer. A button press goes through preCheckDownloadAndInstall, which reads the button's own
 * label to decide whether to act, and then through downloadAndInstall, which runs
 * downloadwithLoader on a single-thread executor. That worker thread saves the APK under the
 * public Downloads folder as appName followed by apkUrl, and posts every view change back through
 * the row's itemView. isInsideDir checks each built path so that it resolves below that folder.
 */
package com.lanbera.cdpcapp.adaptor;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.lanbera.cdpcapp.R;
import com.lanbera.cdpcapp.core.Constants;
import com.lanbera.cdpcapp.model.ExtensionAppsModel;
import com.lanbera.cdpcapp.utils.AppInstallUtil;
import com.lanbera.cdpcapp.utils.AppUtil;
import com.lanbera.cdpcapp.utils.CheckingAppInstallation;
import com.lanbera.cdpcapp.utils.DialogueUtil;
import com.lanbera.cdpcapp.utils.PackageUtil;
import com.lanbera.cdpcapp.utils.WifiUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExtensionAppsAdapter extends RecyclerView.Adapter<ExtensionAppsAdapter.ViewHolder> {
    private List<ExtensionAppsModel> dataList;
    private Context context;

    /**
     * One JSON object per row, read by position. Each object needs the string keys appName,
     * packageName, version and apkUrl; if one is missing, getString throws and binding stops at
     * that key.
     */
    JSONArray apps;
    public ExtensionAppsAdapter(Context context, JSONArray apps) {
        this.apps = apps;
        this.context = context;
    }

    @NonNull
    @Override
    public ExtensionAppsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_extension_apps_layout, parent, false);
        return new ExtensionAppsAdapter.ViewHolder(view);

    }

    /**
     * A null label from PackageUtil is treated as not installed, and the row offers a download. An
     * installed app that checkingAppUpdates reports as newer offers an update, and an installed,
     * current app hides the button. Any exception is only printed, so the fields not yet set keep
     * the values of the row this recycled holder last showed.
     */
    @Override
    public void onBindViewHolder(ExtensionAppsAdapter.ViewHolder holder, int position) {
        try {
            JSONObject jsonObject = apps.getJSONObject(position);
            String appName = jsonObject.getString("appName");
            String packageName = jsonObject.getString("packageName");
            String appVersion = jsonObject.getString("version");
            String apkUrl = jsonObject.getString("apkUrl");
            String appNameActual = PackageUtil.getAppName(context, packageName);
            holder.updateButton_ext.getText().toString();
            // A recycled holder may come from an up-to-date app, whose button was hidden.
            holder.updateButton_ext.setVisibility(View.VISIBLE);
            if (appNameActual == null) {
                holder.updateButton_ext.setText(Constants.BUTTON_TYPE_DOWNLOAD);
            } else if (!CheckingAppInstallation.checkingAppUpdates(context, packageName, appVersion)) {
                // installed and up to date: nothing to download
                holder.updateButton_ext.setVisibility(View.GONE);
            } else if (CheckingAppInstallation.checkingAppUpdates(context, packageName, appVersion)) {
                holder.updateButton_ext.setText(Constants.BUTTON_TYPE_UP_DATE_AVAILABLE);
            }
            holder.app_version_ext.setText("Ver: " + appVersion);
            holder.app_name_ext.setText(appName);
            // The lambda captures this position's name, URL and version, so each rebind replaces
            // it with the new row's values.
            holder.updateButton_ext.setOnClickListener(v -> {
                preCheckDownloadAndInstall(context, packageName, apkUrl, appVersion, holder, appName);
            });
            // Tapping the icon passes the whole JSON object and the row's progress views to
            // CheckingAppInstallation.openApp, separately from the download button.
            holder.app_icon_imageView.setOnClickListener(v -> {
                CheckingAppInstallation.openApp(context, holder.idProgressBar_while_downloading_apps, holder.tvProgress,
                        jsonObject, holder.updateButton_ext);
            });
            // PackageUtil gives no icon for a package it can't resolve, and the bundled generic
            // logo is used instead.
            Drawable appIcon = PackageUtil.getAppIcon(context, packageName);
            if (appIcon != null) {
                holder.app_icon_imageView.setImageDrawable(appIcon);
            } else {
                holder.app_icon_imageView.setImageResource(R.drawable.android_app_logo);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    /**
     * Checks for an APK already on disk. On the brand named in Constants it looks in the public
     * Downloads folder; elsewhere it looks in the app's private files folder. Both paths join
     * appName and apkUrl with no separator, so appName "Maps" and apkUrl "maps.apk" give
     * ".../Mapsmaps.apk".
     */
    private boolean isFileExited(Context context, String appName, String apkUrl) {

        if (Build.BRAND.equalsIgnoreCase(Constants.BRAND_VIEW_SONIC)) { // already downloaded
            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                    + "/" + appName + apkUrl;
            File apkFile = new File(path);
            return (apkFile.exists()) ? true : false;
        } else {
            String filePathIfExists = context.getFilesDir().getAbsolutePath() + "/" + appName + apkUrl;
            File apkFile = new File(filePathIfExists);
            return (apkFile.exists()) ? true : false;
        }
    }

    /**
     * Returns at once unless isFileExited finds the file. On that brand it only opens an installed
     * app. Elsewhere, an app that is not installed gets its button hidden and is handed to
     * AppInstallUtil.installApp. An installed app is opened, after downloadAndInstall runs if
     * checkingAppUpdates returns false.
     */
    private void openOrInstall(String packageName, String apkUrl, String appVersion, ViewHolder holder, String appName) {
        if (!isFileExited(context, appName, apkUrl)) return;

        String appNameActual = PackageUtil.getAppName(context, packageName);
        if (Build.BRAND.equalsIgnoreCase(Constants.BRAND_VIEW_SONIC)) {
            if (appNameActual != null) { // already installed
                PackageUtil.openApp(context, packageName);
            }
        } else {
            if (appNameActual == null) { // this app is not installed on base and need to show install button
                String filePathIfExists = context.getFilesDir().getAbsolutePath() + "/" + appName + apkUrl;
                File apkFile = new File(filePathIfExists);
                if (apkFile.exists()) {
                    holder.updateButton_ext.setVisibility(View.GONE);
                }
                AppInstallUtil.installApp(context, packageName, apkUrl, appName);
            } else {// already installed
                boolean isUpdate = CheckingAppInstallation.checkingAppUpdates( context, packageName, appVersion);
                if(!isUpdate) {
                    downloadAndInstall(context, packageName, apkUrl, appVersion, holder, appName);
                }
                if (appNameActual != null) { // already installed
                    PackageUtil.openApp(context, packageName);
                }
            }
        }
    }

    /**
     * Acts only when the label is one of the two action labels that onBindViewHolder sets, so the
     * button's text doubles as its state.
     */
    private void preCheckDownloadAndInstall(Context context, String packageName, String apkUrl, String appVersion, ViewHolder holder, String appName) {
        String updateButtonTxt = holder.updateButton_ext.getText().toString();
        if(updateButtonTxt.equalsIgnoreCase(Constants.BUTTON_TYPE_UP_DATE_AVAILABLE) || updateButtonTxt.equalsIgnoreCase(Constants.BUTTON_TYPE_DOWNLOAD)){
            downloadAndInstall(context, packageName, apkUrl, appVersion, holder, appName);
        }
    }
    /**
     * Without a network connection it shows the no-Wi-Fi dialogue and stops. Otherwise it switches
     * the row to its progress display while still on the main thread, then does the file work on a
     * new single-thread executor, which keeps the blocking Tasks.await in downloadwithLoader off
     * the UI thread.
     */
    private void downloadAndInstall(Context downloadContext, String packageName, String apkUrl, String appVersion, ViewHolder holder, String appName) {
        if (!WifiUtil.isNetworkConnected(downloadContext)) {
            DialogueUtil.noWifiDialogue(downloadContext);
            return;
        }
        Toast.makeText(downloadContext, "Download started please wait...", Toast.LENGTH_SHORT).show();
        holder.idProgressBar_while_downloading_apps.setProgress(0);
        holder.idProgressBar_while_downloading_apps.setVisibility(View.VISIBLE);
        holder.tvProgress.setVisibility(View.VISIBLE);
        holder.updateButton_ext.setVisibility(View.GONE);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> {
            String destinationDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            String filePathIfExists = destinationDir + "/" + appName + apkUrl;
            File apkFile = new File(filePathIfExists);
            // The name parts come from JSON, so a value containing "../" could point outside
            // Downloads; isInsideDir rejects that case and the task ends with the row still in its
            // progress state.
            if (!isInsideDir(destinationDir, apkFile)) {
                Log.e("Storage", "Download path is outside the download folder: " + filePathIfExists);
                return;
            }
            // An existing file skips the download. On that brand the user is told to install it by
            // hand from Downloads; elsewhere installAppHere is given the file.
            if (apkFile.exists()) { // already downloaded
                if (Build.BRAND.equalsIgnoreCase(Constants.BRAND_VIEW_SONIC)) {
                    AppUtil.handlerToast(downloadContext, "Please go to download folder and install manually.");
                } else {
                    CheckingAppInstallation.installAppHere(downloadContext, apkFile);
                }
                // View changes go through post because this code runs on the executor thread.
                // INVISIBLE keeps the button's space in the layout, while GONE removes the
                // progress views.
                holder.itemView.post(() -> {
                    holder.updateButton_ext.setVisibility(View.INVISIBLE);
                    holder.idProgressBar_while_downloading_apps.setVisibility(View.GONE);
                    holder.tvProgress.setVisibility(View.GONE);
                });
                return;
            }
            // apkUrl is both the Storage path and the file-name suffix, so the final name built
            // inside downloadwithLoader matches apkFile above.
            Boolean downloadStatus = downloadwithLoader(downloadContext, apkUrl, destinationDir, apkUrl
                    , holder.idProgressBar_while_downloading_apps,appName,holder.tvProgress);
            if (downloadStatus ) {
                try {
                    if (Build.BRAND.equalsIgnoreCase(Constants.BRAND_VIEW_SONIC)) {
                        AppUtil.handlerToast(downloadContext, "Please go to download folder and install manually.");
                    } else {
                        CheckingAppInstallation.installAppHere(downloadContext, apkFile);
                    }
                    holder.itemView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Update button_state property directly from here
                            holder.updateButton_ext.setVisibility(View.INVISIBLE);
                            holder.idProgressBar_while_downloading_apps.setVisibility(View.GONE);
                            holder.tvProgress.setVisibility(View.GONE);

                        }
                    });
                }catch(Exception e){System.out.println("EXception in downloadAndInstall  "+e.getMessage());}
            } else {
                // The download failed: the row offers its button again
                holder.itemView.post(() -> {
                    holder.updateButton_ext.setVisibility(View.VISIBLE);
                    holder.idProgressBar_while_downloading_apps.setVisibility(View.GONE);
                    holder.tvProgress.setVisibility(View.GONE);
                });
            }
        });
        // shutdown stops the executor from taking further tasks but lets the submitted download
        // run to its end, after which the thread is released.
        executor.shutdown();
    }


    @Override
    public int getItemCount() {
        // One row per entry in the array that the adapter holds.
        return apps.length();
    }

    /**
     * Holds the row's views, looked up once per inflated layout; text3 and badge are not looked up
     * here, so they stay null.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView app_name_ext;
        ImageView app_icon_imageView;
        TextView app_version_ext;
        TextView text3;
        TextView badge;
        Button updateButton_ext;
        CardView app_card_view;

        ProgressBar idProgressBar_while_downloading_apps;
        TextView tvProgress;


        public ViewHolder(View v) {
            super(v);
            app_name_ext = v.findViewById(R.id.app_name_ext);
            app_icon_imageView = v.findViewById(R.id.app_icon_imageView);
            app_version_ext = v.findViewById(R.id.app_version_ext);
            updateButton_ext = v.findViewById(R.id.updateButton_ext);
            idProgressBar_while_downloading_apps = v.findViewById(R.id.idProgressBar_while_downloading_apps);
            tvProgress = v.findViewById(R.id.tvProgressStatus);
            app_card_view = v.findViewById(R.id.app_card_view);

        }
    }

    /**
     * Downloads the Firebase Storage object at url into destinationDir under a name prefixed with
     * temp_, then renames it to appName plus fileName. Tasks.await blocks the calling thread and
     * throws when called on the main thread, and that exception ends in the generic catch below.
     * The method returns true when the temporary file exists after the wait, and false for a path
     * outside the folder or for any failure.
     */
    private static Boolean downloadwithLoader(Context context, String url, String destinationDir, String fileName
            , ProgressBar progressBar,String appName,TextView tvProgress) {
        try {
            // With appName "Maps" and fileName "maps.apk", the temporary file is
            // ".../temp_Mapsmaps.apk" and the final one is ".../Mapsmaps.apk".
            String tempPath = destinationDir + "/temp_"+appName+ fileName;
            String finalPath = destinationDir + "/"+appName + fileName;

            if (!isInsideDir(destinationDir, new File(tempPath)) || !isInsideDir(destinationDir, new File(finalPath))) {
                Log.e("Storage", "Download path is outside the download folder: " + finalPath);
                return false;
            }

            Log.i("Storage", "Temporary path for downloading a file: " + tempPath);

            // Toasts must be shown on the main looper, so this one is posted there from the worker
            // thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context,"Please do not click back while downloading...",Toast.LENGTH_LONG).show();
                }
            });

            StorageReference storageReference = FirebaseStorage.getInstance().getReference().child(url);
            File localFile = new File(tempPath);

            FileDownloadTask downloadTask = storageReference.getFile(localFile);

            // The percentage is bytes transferred over the total, times 100, computed in float and
            // then truncated: 2,500,000 of 10,000,000 bytes gives 25. Without an executor argument
            // the listener runs on the main thread, which lets it set the views directly.
            downloadTask.addOnProgressListener(taskSnapshot -> {
                int progress = (int) ((float) taskSnapshot.getBytesTransferred() / taskSnapshot.getTotalByteCount() * 100);
                if (progressBar != null) {
                    progressBar.setProgress(progress);
                    progressBar.setSecondaryProgress(progress);
                    tvProgress.setText("Downloading "+progress+"%");
                }
            });

            // Waits until the task ends; a failed task comes back as an ExecutionException and is
            // caught below.
            Tasks.await(downloadTask);

            if (localFile.exists()) {
                localFile.renameTo(new File(finalPath));
                return true;
            } else {
                Log.e("Storage", "Downloaded file not found in the temporary path");
                return false;
            }
        } catch (ExecutionException e) {
            // Every failure reported by the Storage task is logged under this one message.
            Log.e("Storage", "File is not existed in Firestore: " + e.getMessage());
            return false;
        } catch (Exception e) {
            Log.e("Storage", "Failed to download: " + e.getMessage());
            return false;
        }
    }

    /**
     * Both paths are made canonical, so ".." segments are resolved, and the target must then start
     * with the base plus a separator. For base /sdcard/Download, the file
     * /sdcard/Download/../x.apk resolves to /sdcard/x.apk and fails, /sdcard/Download2/x.apk also
     * fails, and the base folder itself fails. An IOException while resolving counts as outside.
     */
    private static boolean isInsideDir(String baseDir, File file) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

}
