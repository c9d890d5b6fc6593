package com.lanbera.cdpcapp.manager;

import android.content.Context;
import android.os.Environment;

import com.lanbera.cdpcapp.server.Storage;

import java.io.File;

public class PackageInstallManager {
    /**
     * Fetches the storage object apkUrl into the public Downloads folder as appName + apkUrl, the
     * file AppInstallUtil.installApp opens. Blocks, so it belongs off the main thread. True when
     * the file is there afterwards.
     */
    public static boolean downloadPack(Context context, String packageName, String apkUrl, String appName) {
        String downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        Storage.download(context, apkUrl, downloads, appName + apkUrl);
        return new File(downloads, appName + apkUrl).exists();
    }
}
