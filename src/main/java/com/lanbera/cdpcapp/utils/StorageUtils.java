/*
 * Reports storage and memory sizes, as formatted strings or as byte counts. The three
 * internal-storage methods read StatFs for the partition holding the app's files directory and
 * format the byte counts through getinGB. getTotalRAM returns a raw byte count from
 * ActivityManager, and convertKBToMB formats a kilobyte count.
 */
package com.lanbera.cdpcapp.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.os.StatFs;

import java.text.DecimalFormat;

public class StorageUtils {

    public static String getTotalAvailableInternalStrorage(Context context){
        String path = context.getFilesDir().getAbsolutePath();
        StatFs statFs = new StatFs(path);
        // Available bytes are those usable by the app, which can be fewer than the partition's
        // free bytes.
        double bytesAvailable = statFs.getAvailableBytes();
        return getinGB(bytesAvailable);
    }

    public static String getTotalUsedInternalStorage(Context context){
        String path = context.getFilesDir().getAbsolutePath();
        StatFs statFs = new StatFs(path);
        double bytesTotal = statFs.getTotalBytes();
        double bytesAvailable = statFs.getAvailableBytes();
        // Used is total minus available, so blocks that exist but are not available to apps count
        // as used. Example: 32 GiB total with 20 GiB available reports "12GB".
        double bytesUsed = bytesTotal - bytesAvailable;
        return getinGB(bytesUsed);
    }

    public static String getTotalInternalStorage(Context context){
        String path = context.getFilesDir().getAbsolutePath();
        StatFs statFs = new StatFs(path);
        double bytesTotal = statFs.getTotalBytes();
        return getinGB(bytesTotal);
    }

    /**
     * Divides by 1024³ and keeps at most two decimals with no trailing zeros: 1,610,612,736 bytes
     * gives 1.5 and "1.5GB"; 5,368,709,120 gives "5GB". DecimalFormat uses the default locale, so
     * the separator can be a comma.
     */
    private static String getinGB(double num){
        double result = num / ( 1024.0 * 1024.0 * 1024.0 );

        DecimalFormat decimalFormat = new DecimalFormat("#.##");
        decimalFormat.setMaximumFractionDigits(2);
        String res = decimalFormat.format(result);
        return res+"GB";
    }


    /**
     * 1536 KB gives 1.5 and "1.50 MB"; String.format also follows the default locale's decimal
     * separator.
     */
    public static String convertKBToMB(long sizeInKB) {
        double sizeInMB = (double) sizeInKB / 1024;
        return String.format("%.2f MB", sizeInMB);
    }

    public static long getTotalRAM(Context context) {
        ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        long ram = 0;
        // On Jelly Bean and later, totalMem is the device's total RAM in bytes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            double ramd = memInfo.totalMem;
            getinGB(ramd);
            ram = memInfo.totalMem;
        } else {
            Debug.MemoryInfo debugMemoryInfo = new Debug.MemoryInfo();
            Debug.getMemoryInfo(debugMemoryInfo);
            debugMemoryInfo.getTotalPss();
            // The fallback uses this process's total PSS, reported in kilobytes, so multiplying by
            // 1024 gives bytes.
            ram = (debugMemoryInfo.getTotalPss() * 1024);
        }

        return ram;
    }
}
