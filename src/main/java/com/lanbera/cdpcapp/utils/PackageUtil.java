/*
 * Wraps PackageManager lookups by package name: launcher-visible packages, version code and name,
 * label, icon, and launching. Each method catches its own exceptions and signals failure with a
 * sentinel, null or -1 for the version code, instead of throwing. CheckingAppUpdates relies on
 * this and reads a null getAppName as "not installed". getAppswithVersions chains getinstalledApps
 * into prepareAppsVersions to map each package name to a "versionCode,label" string.
 */
package com.lanbera.cdpcapp.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PackageUtil {

    /**
     * The raw Map holds String keys and values such as "12,Player"; null comes back when building
     * it fails.
     */
    public static Map getAppswithVersions(Context context){
        try{
            //get the launchable apps as a map of package name to "versionCode,appName"
            return prepareAppsVersions(context,getinstalledApps(context));
        }catch (Exception e){
            Log.e("PakageUtil", "Exception in getApps : "+e.getMessage());
        }

        return null;
    }

    /**
     * A package with several launcher activities appears more than once in appNames, and each put
     * overwrites it with the same value. A null list makes the loop throw, and the catch turns
     * that into a null result.
     */
    private static Map prepareAppsVersions(Context context, List<String> appNames) {
        try{
            Map appsAndVersions = new HashMap();
            for(String packageName:  appNames){
                int versionCode = getVersionCode(context,packageName);
                String versionName = getVersionName(context,packageName);
                // String concatenation turns the sentinels into text, so a failed lookup yields
                // "-1,null".
                String version = versionCode+","+getAppName(context,packageName);
                appsAndVersions.put(packageName,version);
            }
            return appsAndVersions;
        }catch (Exception e){
            Log.e("PakageUtil", "Exception in prepareAppsVersions : "+e.getMessage());
        }
        return  null;
    }

    /**
     * Lists the package of every activity that answers MAIN with LAUNCHER, one entry per activity,
     * so the same package can repeat. Any failure returns null.
     */
    private static List<String> getinstalledApps(Context context) {
        try {
            List<String> packageNames = new ArrayList<>();

            // Create an intent to query the installed apps
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            // Get installed apps
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(mainIntent, PackageManager.GET_META_DATA);

            // Extract package names from resolve info
            for (ResolveInfo resolveInfo : resolveInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                packageNames.add(packageName);
            }

            return packageNames;
        }catch (Exception e){

        }
        return null;
    }

    /**
     * Returns null both when the package is not found and when it declares no version name.
     */
    public static String getVersionName(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            String versionName = packageInfo.versionName;
            Log.i("PackageUtil", "package name  : "+packageName+" -  versionName : "+versionName );
            return versionName;
        } catch (Exception e) {
            Log.e("PackageUtil", "Unable to get the version : "+e.getMessage());
            return null;
        }
    }

    /**
     * -1 marks a failed lookup; CheckingAppUpdates compares it against the record's version, so a
     * missing package always looks out of date.
     */
    public static int getVersionCode(Context context, String packageName) {
        try {
            int versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
            Log.i("PackageUtil", "package name  : "+packageName+" -  Version Code : "+versionCode );
            return versionCode;
        }catch(Exception e) {
            Log.e("PackageUtil", "Unable to get the version : "+e.getMessage());
            return -1;
        }
    }

    /**
     * getLaunchIntentForPackage returns null when the package is absent or has no launcher
     * activity, and that case shows a toast instead of launching. appName falls back to an empty
     * string so the toast text reads cleanly when the label lookup failed.
     */
    public static void openApp(Context context, String packageName) {
        try {
            String appName = getAppName(context,packageName);
            Log.i("PackageUtil"  , "===> 2.openApp started appname : "+appName);
            if(appName == null)  appName = "";
            Log.i("PackageUtil"  , "===> 3.openApp started appname : "+appName);
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            Log.i("PackageUtil"  , "===> 4.openApp launchIntent : "+launchIntent);

            if (launchIntent != null) {
                context.startActivity(launchIntent);
                Log.i("PackageUtil"  , "===> 5.openApp launched ");
            } else {
                Toast.makeText(context, appName + "App is not installed on your device. Please Install.", Toast.LENGTH_SHORT).show();
                Log.i("PackageUtil"  , "===> 6.openApp not launched ");
            }
            Log.i("PackageUtil"  , "===> 7.openApp ended." );

        }catch(Exception e){
            Log.e("PackageUtil", "EXception in OpenApp : "+e.getMessage());
        }
    }

    /**
     * Null when the package cannot be found.
     */
    public static Drawable getAppIcon(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationIcon(packageName);
        }catch(Exception e){
            Log.e("PackageUtil", "Exception in getIcon : "+e.getMessage());
        }
        return null;
    }

    /**
     * getApplicationLabel falls back to the package name when the app has no label; null is
     * returned only when the lookup throws, such as for an uninstalled package.
     */
    public static String getAppName(Context context, String packageName) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            String appName = packageManager.getApplicationLabel(applicationInfo).toString();
            if(appName!=null) {
                return appName;
            } else {
                return packageName;
            }
        }catch(Exception e){
            Log.e("PackageUtil",  "Exception in getAppName : "+e.getMessage());
        }
        return null;
    }
}
