/*
 * Broadcast receiver that checks network connectivity on each delivery and reports
 * "internet_connected" or "internet_disconnected" through AppUtil.updateUI. The intent's contents
 * are not read.
 */
package com.lanbera.cdpcapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanbera.cdpcapp.utils.AppUtil;
import com.lanbera.cdpcapp.utils.WifiUtil;

public class InternetConnectionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        boolean isConnected = WifiUtil.isNetworkConnected(context);
        if (isConnected) {
            AppUtil.updateUI("internet_connected");
        } else {
            AppUtil.updateUI("internet_disconnected");
        }
    }
}
