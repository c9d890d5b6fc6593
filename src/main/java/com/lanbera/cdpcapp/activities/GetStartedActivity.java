package com.lanbera.cdpcapp.activities;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.lanbera.cdpcapp.R;

/**
 * First screen of a device that is not enrolled; Get Started opens the permission checklist.
 */
public class GetStartedActivity extends AppCompatActivity {

    /**
     * The runtime permissions the manifest asks for; the checklist's app permissions card checks
     * them.
     */
    static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.get_started_activity);
        getSupportActionBar().hide();

        Button getStarted = findViewById(R.id.buttonGetStarted);
        getStarted.setOnClickListener(v -> {
            Intent intent = new Intent(GetStartedActivity.this, PermissionChecklistActivity.class);
            intent.putExtra("permissions", PERMISSIONS);
            startActivity(intent);
        });
    }
}
