/*
 * Reads and writes typed values (strings, ints, dates, JSON, Bundles) in a single private
 * preferences file through static helpers. The string writers saveConfig, saveRunValue and
 * saveEnrollmentStatus all use putString, so a value saved by one can be read back by getConfig,
 * getRunVaule or getEnrollmentStatus. Bundles are stored as Base64 text of marshalled Parcel
 * bytes, going through saveConfig and getRunVaule. Writes use apply, which updates the in-memory
 * copy at once and persists in the background; clearCache instead commits synchronously.
 */
package com.lanbera.cdpcapp.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Base64;

import com.lanbera.cdpcapp.model.MyJson;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers over one shared preferences file opened in private mode; every key below
 * lives in that same file, so keys must not collide across features.
 */
public class Cache {

    /**
     * Returns null when the key was never stored, so callers must check before reading fields;
     * otherwise the raw string is passed to MyJson unchanged.
     */
    public static MyJson getConfig(Context appContext, String key) {
        SharedPreferences sharedPreferences = appContext.getSharedPreferences("com.google.android.datatransport.backend.cct", Context.MODE_PRIVATE);
        String value = sharedPreferences.getString(key, null);

        if (value == null) {
            return null;
        }

        return new MyJson(value);
    }

    /**
     * Serializes the map through JSONObject and delegates to the string overload, so values must
     * be types JSONObject can wrap.
     */
    public static void saveConfig(Context context, String key, Map<String, Object> map) {
        saveConfig(context, key, (new JSONObject(map)).toString());
    }
    /**
     * Stores the strings as a JSON array under the key.
     */
    public static void saveAppVersionConfig(Context context, String key, List<String> list) {
        JSONArray jsonArray = null;
        try {
            // toArray gives an Object array, which JSONArray copies element by element; a list
            // holding 1.0 and 1.1 is stored as the text ["1.0","1.1"].
            jsonArray = new JSONArray(list.toArray());
            System.out.println(list);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        saveConfig(context, key, jsonArray.toString());
    }
    public static void saveConfig(Context context, String key, String value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.google.android.datatransport.backend.cct", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(key, value);
        edit.apply();
    }

    public static String getRunVaule(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.google.android.datatransport.backend.cct", Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, null);
    }
    public static void saveIntValue(Context context, String key, Integer value){
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.google.android.datatransport.backend.cct", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt(key, value);
        edit.apply();
    }
    /**
     * getInt falls back to 0, so a stored 0 and a missing key look the same to callers.
     */
    public static Integer getIntVaule(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.google.android.datatransport.backend.cct", Context.MODE_PRIVATE);
        return sharedPreferences.getInt(key, 0);
    }
    public static void saveRunValue(Context context, String key, String value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.google.android.datatransport.backend.cct", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(key, value);
        edit.apply();
    }


    public static void clearCache(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences("com.google.android.datatransport.backend.cct", Context.MODE_PRIVATE);
        // Uses commit, which writes synchronously on the calling thread, unlike the apply-based
        // writers in this class.
        preferences.edit().remove(key).commit();
    }

    public static void saveDate(Context context, String key, Date date) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.google.android.datatransport.backend.cct", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        // Stored as epoch milliseconds; getDate reverses the conversion.
        edit.putLong(key, date.getTime());
        edit.apply();
    }

    public static Date getDate(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.google.android.datatransport.backend.cct", Context.MODE_PRIVATE);
        // A missing key yields 0, so the result is a Date at the Unix epoch rather than null.
        long millis = sharedPreferences.getLong(key, 0);
        return new Date(millis);
    }

    public static void saveEnrollmentStatus(Context context, String status, String value){
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.google.android.datatransport.backend.cct", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(status, value);
        edit.apply();
    }

    public static String getEnrollmentStatus(Context context, String status) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.google.android.datatransport.backend.cct", Context.MODE_PRIVATE);
        // Unlike getRunVaule, a missing key yields the empty string, not null.
        return sharedPreferences.getString(status, "");
    }

    /**
     * Returns null both for a missing key and for any decode failure, because exceptions are
     * swallowed here.
     */
    public static Bundle getBundle(Context context,String key) {
        try {
            String bundleString = Cache.getRunVaule(context,key);
            if (bundleString == null) {
                return null;
            }
            return convertStringToBundle(bundleString);
        } catch (Exception ignored) {}
        return null;
    }

    private static Bundle convertStringToBundle(String bundleString) {
        byte[] bytes = Base64.decode(bundleString, Base64.DEFAULT);
        Parcel parcel = Parcel.obtain();
        // unmarshall leaves the read position at the end of the data, so rewinding to 0 is
        // required before readBundle can read anything.
        parcel.unmarshall(bytes, 0, bytes.length);
        parcel.setDataPosition(0);
        Bundle bundle = parcel.readBundle();
        // Parcels come from a shared pool and are returned to it here once reading is done.
        parcel.recycle();
        return bundle;
    }

    public static void saveBundle(Context context,String key,Bundle bundle) {
        try{
            // If marshalling throws, the exception is dropped and nothing is written, so any
            // earlier value under the key stays in place.
            Cache.saveConfig(context, key, convertBundleToString(bundle));
        } catch (Exception ignored){}
    }

    private static String convertBundleToString(Bundle bundle) {
        Parcel parcel = Parcel.obtain();
        // Flattens the bundle into the Parcel; marshall then copies out the raw bytes, which are
        // Base64-encoded so they fit in a string preference.
        bundle.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }
}
