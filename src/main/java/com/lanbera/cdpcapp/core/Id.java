/*
 * Gathers device identity for reporting: platform build fields, the Android ID, a serial number
 * chosen by device type, and enrollment details read from DeviceDB or the Cache device config.
 * Every getter catches its own exceptions and returns a fallback instead of throwing, so callers
 * get text such as Not accessible or a single space rather than an error. The Context argument is
 * used only where a content resolver, cache or database is needed; the Build-based getters ignore
 * it.
 */
package com.lanbera.cdpcapp.core;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.lanbera.cdpcapp.model.MyJson;
import com.lanbera.cdpcapp.server.DeviceDB;
import com.lanbera.cdpcapp.utils.DeviceTypeDetector;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * All members are static and keep no state between calls; each lookup rereads its source.
 */
public class Id {

    public static String getAndroidID(Context appContext) {
        try{
            // ANDROID_ID is read from the secure settings table. On failure the method returns the
            // exception text prefixed with "Exception in getAndroidID", not null, so a null check
            // cannot tell it apart from a real ID.
            return Settings.Secure.getString(appContext.getContentResolver(),Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            return "Exception in getAndroidID : "+e.getMessage();
        }
    }

    public static String getDevice(Context appContext) {
        try{
            // Build fields are static values fixed by the platform; the catch branch yields Not
            // accessible only if reading them throws.
            return Build.DEVICE;
        } catch (Exception e) {
            Log.i("Id","Exception in getDevice : "+e.getMessage());
            return "Not accessible";
        }
    }

    public static String getManufacture(Context appContext) {
        try{
            return Build.MANUFACTURER;
        } catch (Exception e) {
            Log.i("Id","Exception in getDevice : "+e.getMessage());
            return "Not accessible";
        }
    }

    public static String getBrand(Context appContext) {
        try{
            return Build.BRAND;
        } catch (Exception e) {
            Log.i("Id","Exception in getBrand : "+e.getMessage());
            return "Not accessible";
        }
    }
    public static String getMOdel(Context appContext) {
        try{
            return Build.MODEL;
        } catch (Exception e) {
            Log.i("Id","Exception in getMOdel : "+e.getMessage());
            return "Not accessible";
        }
    }
    public static String getProduct(Context appContext) {
        try{
            return Build.PRODUCT;
        } catch (Exception e) {
            Log.i("Id","Exception in getProduct : "+e.getMessage());
            return "Not accessible";
        }
    }

    public static String getRelease(Context appContext) {
        try{
            return Build.VERSION.RELEASE;
        } catch (Exception e) {
            Log.i("Id","Exception in getRelease : "+e.getMessage());
            return "Not accessible";
        }
    }
    public static String getSecurityPatch(Context appContext) {
        try{
            return Build.VERSION.SECURITY_PATCH;
        } catch (Exception e) {
            Log.i("Id","Exception in getSecurityPatch : "+e.getMessage());
            return "Not accessible";
        }
    }
    /**
     * Returns 0 on failure, which is below any real API level.
     */
    public static int getSDKInt(Context appContext) {
        try{
            return Build.VERSION.SDK_INT;
        } catch (Exception e) {
            Log.i("Id","Exception in getSDKInt : "+e.getMessage());
            return 0;
        }
    }

    /**
     * Build.TIME is in milliseconds since the epoch, so it maps directly onto Date; failure yields
     * null.
     */
    public static Date getBuildTime(Context appContext) {
        try{
            return new Date(Build.TIME);
        } catch (Exception e) {
            Log.i("Id","Exception in getSDKInt : "+e.getMessage());
            return null;
        }
    }

    public static String getBaseOS(Context appContext) {
        try{
            return Build.VERSION.BASE_OS;
        } catch (Exception e) {
            Log.i("Id","Exception in getSecurityPatch : "+e.getMessage());
            return "Not accessible";
        }
    }

    public static String getBootloader(Context appContext) {
        try{
            return Build.BOOTLOADER;
        } catch (Exception e) {
            Log.i("Id","Exception in getSecurityPatch : "+e.getMessage());
            return "Not accessible";
        }
    }

    public static String getSKU(Context appContext) {
        try{
            return Build.SKU;
        } catch (Exception e) {
            Log.i("Id","Exception in getSecurityPatch : "+e.getMessage());
            return "Not accessible";
        }
    }
    public static String getDisplay(Context appContext) {
        try{
            return Build.DISPLAY;
        } catch (Exception e) {
            Log.i("Id","Exception in getSecurityPatch : "+e.getMessage());
            return "Not accessible";
        }
    }
    public static String getUser(Context appContext) {
        try{
            return Build.USER;
        } catch (Exception e) {
            Log.i("Id","Exception in getSecurityPatch : "+e.getMessage());
            return "Not accessible";
        }
    }

    public static String getTags(Context appContext) {
        try{
            return Build.TAGS;
        } catch (Exception e) {
            Log.i("Id","Exception in getSecurityPatch : "+e.getMessage());
            return "Not accessible";
        }
    }

    /**
     * Arrays.asList wraps SUPPORTED_ABIS as a fixed-size list view, so calling add or remove on
     * the result throws.
     */
    public static List<String> getSuppoer(Context appContext) {
        try{
            return Arrays.asList(Build.SUPPORTED_ABIS);
        } catch (Exception e) {
            Log.i("Id","Exception in getSecurityPatch : "+e.getMessage());
            return null;
        }
    }

    public static String getRadioVer(Context appContext) {
        try{
            // getRadioVersion can return null when no radio version is known, and this method
            // passes that null through.
            return Build.getRadioVersion();
        } catch (Exception e) {
            Log.i("Id","Exception in getSecurityPatch : "+e.getMessage());
            return "Not accessible";
        }
    }

    /**
     * Picks the serial source by device type. TV devices use the value cached under
     * Constants.SERIAL, which is null if it was never saved. API 26 and up ask Build.getSerial
     * directly and return the empty string on any exception, such as a SecurityException when the
     * serial permission is missing. Older releases fall back to the reflection chain in
     * DeviceIdentifiers.
     */
    public static String getSerial(Context appContext) {
        String serialNumber;

        if(DeviceTypeDetector.isTVDevice(appContext)) {
            serialNumber = Cache.getRunVaule(appContext, Constants.SERIAL);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    // This branch returns straight away, so the log line below runs only for the
                    // TV and pre-O paths.
                    return Build.getSerial();
                } catch (Exception e) {
                    return "";
                }
            } else {
                serialNumber = DeviceIdentifiers.getSerialNumber();
            }
        }
        Log.i("Id", "Serial number is  shfdgsjs: " + serialNumber);

        return serialNumber;
    }

    /**
     * Reads the tenant field from DeviceDB's stored JSON. A missing field and any failure both
     * give a single space, so the result is never null; if DeviceDB.get returns null, the get call
     * throws and is caught.
     */
    public static String getTenant(Context appContext) {
        try{
            MyJson mdm = DeviceDB.get(appContext);
            String tenant = mdm.get("tenant");
            if(tenant != null){
                return tenant;
            }
            else{
                return " ";
            }
        } catch (Exception e) {
            Log.e("Id","Exception in getTenant : "+e.getMessage());
            return " ";
        }
    }

    /**
     * Unlike the other enrollment getters, reads the device JSON saved by Cache under
     * Constants.DEVICE. Before that config exists getConfig returns null, the get call throws, and
     * the catch returns a single space.
     */
    public static String getId(Context appContext) {
        try{
            MyJson config = Cache.getConfig(appContext, Constants.DEVICE);
            String name = config.get("id");
            if(name != null){
                return name;
            }
            else{
                return " ";
            }
        } catch (Exception e) {
            Log.e("Id","Exception in getTenant : "+e.getMessage());
            return " ";
        }
    }

    /**
     * Same lookup as getTenant, using the policy field.
     */
    public static String getPolicy(Context appContext){
        try{
            MyJson mdm = DeviceDB.get(appContext);
            String policy = mdm.get("policy");
            if(policy != null){
                return policy;
            }
            else{
                return " ";
            }
        } catch (Exception e) {
            Log.e("Id","Exception in getPolicy : "+e.getMessage());
            return " ";
        }
    }

    /**
     * Group follows the same rule: a single space when absent or on error.
     */
    public static String getGroup(Context appContext) {
        try{
            MyJson mdm = DeviceDB.get(appContext);
            String group = mdm.get("group");
            if(group != null){
                return group;
            }
            else{
                return " ";
            }
        } catch (Exception e) {
            Log.e("Id","Exception in getGroup : "+e.getMessage());
            return " ";
        }
    }
    /**
     * user_name uses the same single-space fallback as the getters above.
     */
    public static String getUserName(Context appContext) {
        try{
            MyJson mdm = DeviceDB.get(appContext);
            String userName = mdm.get("user_name");
            if(userName != null){
                return userName;
            }
            else{
                return " ";
            }
        } catch (Exception e) {
            Log.e("Id","Exception in getUserName : "+e.getMessage());
            return " ";
        }
    }
    public static String getEnvironment(Context appContext) {
        try{

            MyJson mdm = DeviceDB.get(appContext);
            String environment = mdm.get("environment");
            if(environment != null){
                return environment;
            }
            else{
                return " ";
            }
        } catch (Exception e) {
            Log.e("Id","Exception in getEnvironment : "+e.getMessage());
            return " ";
        }

    }

    /**
     * phone_number uses the same single-space fallback.
     */
    public static String getPhoneNumner(Context appContext) {
        try{

            MyJson mdm = DeviceDB.get(appContext);
            String phoneNumner = mdm.get("phone_number");
            if(phoneNumner != null){
                return phoneNumner;
            }
            else{
                return " ";
            }
        } catch (Exception e) {
            Log.e("Id","Exception in getPhoneNumner : "+e.getMessage());
            return " ";
        }

    }

    public static String getSchoolName(Context appContext) {
        try{
            // Reads DeviceDB twice and joins mandal_name and district_name with a comma. String
            // concatenation renders a null part as the text null, so if get returns null for
            // district_name while mandal_name is X, the result is "X, null".
            String schoolName = DeviceDB.get(appContext).get("mandal_name")+", "+DeviceDB.get(appContext).get("district_name");
            if(schoolName != null){
                return schoolName;
            }
            else{
                return " ";
            }
        } catch (Exception e) {
            Log.e("Id","Exception in getSchoolName : "+e.getMessage());
            return " ";
        }

    }
}
