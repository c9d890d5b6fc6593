/*
 * Saves a metrics document to "tvdevice_metric_log" through Firestore.save, which adds tenant,
 * environment, serial and id; a null docId creates a new document.
 */
package com.lanbera.cdpcapp.server;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MetricsDB {
    public static void save(String docId, Map<String , Object> data, Context cxt) {
        try{
            Firestore.save("tvdevice_metric_log", docId,data, cxt);
        }catch (Exception e){
           Log.i("Exception from metric save : ",e.getMessage());
        }

    }
}
