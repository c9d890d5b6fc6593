package com.lanbera.cdpcapp.utils;

import android.app.AlertDialog;
import android.content.Context;

public class DialogueUtil {
    /**
     * Tells the user there is no network; OK only closes the dialog.
     */
    public static void noWifiDialogue(Context context) {
        new AlertDialog.Builder(context)
                .setTitle("No network")
                .setMessage("Please connect to the Internet and try again.")
                .setPositiveButton("OK", (dialog, which) -> dialog.dismiss())
                .show();
    }
}
