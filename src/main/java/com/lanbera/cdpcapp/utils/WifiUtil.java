/*
 * Network helpers: a connectivity check that accepts Wi-Fi or Ethernet, the current Wi-Fi SSID
 * without its quotes, and the device's public IP as reported by ipinfo.io. Each uses a system
 * service or one HTTP GET and reports failure with false or null rather than throwing.
 */
package com.lanbera.cdpcapp.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class WifiUtil {
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isWifiConnected = false;
        if (connectivityManager != null) {
            NetworkInfo mWifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mEthernetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
            boolean isEthernetConnected = mEthernetInfo != null && mEthernetInfo.isConnected();
            // && binds tighter than ||, so the result is true when Wi-Fi is connected or Ethernet
            // is connected; mobile data alone gives false.
            isWifiConnected = mWifiInfo != null && mWifiInfo.isConnected() || isEthernetConnected;
        }

        return isWifiConnected;
    }

    public static String getName(Context context) {
        try {
            WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            String ssid = wifiManager.getConnectionInfo().getSSID();
            // Android reports this placeholder when the SSID is not available, for example with no
            // Wi-Fi connection or no location permission.
            if (ssid.equalsIgnoreCase("<unknown ssid>")) {
                ssid = "not_connected_to_wifi";
            }

            // SSIDs that decode as text come wrapped in double quotes; "\"Home\"" becomes Home.
            if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
                Log.i("WifiUtil", "wifi name : "+ssid);
            }

            return ssid;
        } catch (Exception e) {
            Log.e("WifiUtil", "Exception in getName : "+e.getMessage());
            return null;
        }
    }

    /**
     * Does a blocking HTTP GET on the calling thread, so it must run off the main thread: Android
     * otherwise throws, the catch prints it, and null is returned. The body is the plain IP text;
     * lines are joined and trimmed.
     */
    public static String getIPAddress(Context context) {
        HttpURLConnection httpURLConnection = null;
        try {
                URL url = new URL("https://ipinfo.io/ip");
                String response = null;

                httpURLConnection = (HttpURLConnection) url.openConnection();

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line).append('\n');
                }
                response = stringBuilder.toString().trim();

                // Log or print the response
                System.out.println("response:" + response);
                Log.d("HTTP-GET", response);
                return response;
            }catch(Exception e){
                e.printStackTrace();
            }
            finally {
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
        return null;
    }

}
