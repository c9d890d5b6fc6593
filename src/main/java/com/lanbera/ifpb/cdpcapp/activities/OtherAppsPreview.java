/*
 * An Android activity whose creation runs only the standard AppCompatActivity setup and sets no
 * layout.
 */
package com.lanbera.ifpb.cdpcapp.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class OtherAppsPreview extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires this super call, otherwise the activity fails with
        // SuperNotCalledException.
        super.onCreate(savedInstanceState);


    }
}
