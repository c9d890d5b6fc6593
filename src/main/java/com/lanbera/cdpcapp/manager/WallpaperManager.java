/*
 * Applies the wallpaper named in the config. run reads "settings.wallpaper" from a MyJson, and
 * doApply skips a null value. downloadAndSetWallpaper checks that the name resolves inside the
 * app's files directory and downloads it there under the same name. setWallpaper then streams that
 * file into the platform wallpaper service. Before applying, the larger of the current system and
 * lock wallpaper ids plus one is stored in the run cache; after success the "wallpaper_inited"
 * flag is set and the full file path is cached under the UI-update key. Failures are logged and
 * swallowed, so callers see no exception.
 */
package com.lanbera.cdpcapp.manager;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.lanbera.cdpcapp.core.Cache;
import com.lanbera.cdpcapp.core.Constants;
import com.lanbera.cdpcapp.model.MyJson;
import com.lanbera.cdpcapp.server.Storage;
import com.lanbera.cdpcapp.utils.AppUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class WallpaperManager extends AppCompatActivity {

    private static final String KEY = "wallpaper_inited";

    /**
     * Clears the "wallpaper_inited" flag that setWallpaper sets after a successful apply.
     */
    public static void reset (Context cxt) {
        AppUtil.resetInited(cxt, KEY);
    }

    public static void updateLauncherScreen(Context cxt, String wallpaperDownloadPath) {

    }

    public static void run (Context cxt, MyJson m) {
        try {
            Log.i("WallpaperManager","wallpaper - started");
            // doApply never throws and its boolean is ignored, so the notification below is hidden
            // whether or not a wallpaper was applied.
            doApply(cxt, m.get("settings.wallpaper"));
            AppUtil.hideNotification(cxt);
            Log.i("WallpaperManager","wallpaper - finished");
        } catch (Exception e) {
            Log.e("WallpaperManager", "Failed to get the wallpaper Config : " + e.getMessage());
        }
    }

    private static boolean doApply (Context cxt, String url) {
        try {
            if (url == null) {
                Log.i("WallpaperManager", "Wallpaper not applied. image is null");
                return false;
            }
            downloadAndSetWallpaper(cxt, url);
            return true;
        } catch (Exception e) {
            Log.e("WallpaperManager", "Failed to set wallpaper:" + e.getMessage());
            return false;
        }
    }

    private static void downloadAndSetWallpaper(Context cxt, String url) {
        // An empty name returns without any log entry, unlike the other early exits.
        if (url.equalsIgnoreCase(""))
            return;
        if (!isInsideFilesDir(cxt, url)) {
            Log.e("WallpaperManager", "Invalid wallpaper file name : " + url);
            return;
        }
        if (!Storage.download(cxt, url, cxt.getFilesDir().getAbsolutePath(), url)) {
            Log.e("WallpaperManager", "Failed to download file : " + url);
            return;
        }
        setWallpaper(cxt, url);
    }

    private static boolean isInsideFilesDir(Context cxt, String name) {
        try {
            // Both paths are canonical, so ".." segments and symlinks are resolved before the
            // prefix test. For example, "img.png" gives base/img.png and passes, while "../x"
            // resolves outside base and fails. The appended separator also rejects a sibling
            // directory such as base + "-old", and a name that resolves to base itself.
            String base = cxt.getFilesDir().getCanonicalPath();
            String target = new File(base, name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private static void setWallpaper(Context cxt, String path) {
        Log.i("WallpaperManager", "Applying the wallpaper.");
        // Joins the same relative name to the files directory, which is where Storage.download was
        // told to write it.
        path = cxt.getFilesDir() + "/" + path;

        try {
            android.app.WallpaperManager wallpaperManager = android.app.WallpaperManager.getInstance(cxt);
            // The id is read from the current wallpapers, before setStream below changes them.
            saveWallpaperId(cxt, wallpaperManager);
            try (FileInputStream stream = new FileInputStream(path)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // From API 24 the image goes to both the home and lock screens; older versions
                    // only have the single-argument setStream.
                    wallpaperManager.setStream(stream, null, false,
                            android.app.WallpaperManager.FLAG_SYSTEM | android.app.WallpaperManager.FLAG_LOCK);
                } else {
                    wallpaperManager.setStream(stream);
                }
            }
            AppUtil.setInited(cxt, KEY);
            Cache.saveRunValue(cxt, Constants.WALLPAPER_KEY_UI_UPDATION, path);
        } catch (Exception e) {
            Log.e("WallpaperManager", "Failed to apply the wallpaper. : " + e.getMessage());
        }
    }

    private static void saveWallpaperId(Context context, android.app.WallpaperManager wallpaperManager) {
        int wallpaperId = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            int oldSystemWallpaperId = wallpaperManager.getWallpaperId(android.app.WallpaperManager.FLAG_SYSTEM);
            int oldLockWallpaperId = wallpaperManager.getWallpaperId(android.app.WallpaperManager.FLAG_LOCK);
            // For example, system id 7 and lock id 4 store 8. Below API 24 the stored value stays
            // 0.
            wallpaperId = (oldSystemWallpaperId > oldLockWallpaperId ? oldSystemWallpaperId : oldLockWallpaperId) + 1;
        }

        Cache.saveRunValue(context, "WALLPAPER_ID", String.valueOf(wallpaperId));
        Log.i("WallpaperManager", "Saved Wallpaper Id in SP : " + wallpaperId);
    }
}
