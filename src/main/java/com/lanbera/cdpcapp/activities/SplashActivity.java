package com.lanbera.cdpcapp.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lanbera.cdpcapp.R;
import com.lanbera.cdpcapp.core.Cache;
import com.lanbera.cdpcapp.core.Constants;
import com.lanbera.cdpcapp.receiver.InternetConnectionReceiver;
import com.lanbera.cdpcapp.utils.DeviceTypeDetector;
import com.lanbera.cdpcapp.utils.WifiUtil;

/**
 * SplashActivity is the initial screen of the application.
 * It checks for internet connectivity and navigates the user to the appropriate screen
 * based on whether the device has already been enrolled.
 *
 * - If enrolled → MobileLauncherActivity or LauncherActivity (based on device type)
 * - If not enrolled → GetStartedActivity
 * - If no internet → Shows a Toast to connect to the internet
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * Lifecycle method called when the activity is first created.
     *
     * @param savedInstanceState Bundle containing the activity's previously saved state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Register internet connection receiver to monitor network changes
        rigisterInternerCon();

        // Set the layout for the splash screen
        setContentView(R.layout.splash_activity);
    }

    /**
     * Registers a BroadcastReceiver to listen for internet connectivity changes.
     */
    private void rigisterInternerCon() {
        // CONNECTIVITY_ACTION delivers network state changes to InternetConnectionReceiver while
        // this receiver stays registered. It is registered on the application, not on this
        // activity, so it outlives the splash and keeps the launcher's Wi-Fi icon current.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        InternetConnectionReceiver receiver = new InternetConnectionReceiver();
        getApplicationContext().registerReceiver(receiver, filter);
    }

    /**
     * Handles navigation based on internet availability and enrollment status.
     *
     * - Delays the check by 1 second to show the splash screen briefly.
     * - If no internet, displays a Toast message.
     * - If enrolled, navigates to the appropriate launcher screen.
     * - If not enrolled, navigates to GetStartedActivity.
     */
    private void gotoOtherActivity() {
        // The Handler is bound to the main looper because it is created on the main thread, so the
        // runnable may touch UI and start activities.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // With no network the splash stays open and shows the toast. Navigation is tried
                // again only on the next onResume.
                if (!WifiUtil.isNetworkConnected(SplashActivity.this)) {
                    // Show error if no internet is available
                    Toast.makeText(SplashActivity.this, "Please Connect to the Internet", Toast.LENGTH_SHORT).show();
                } else {
                    // Check if device is already enrolled
                    String deviceStatus = Cache.getRunVaule(getApplicationContext(), Constants.DEVICE_STATUS);
                    // Only null is checked. Any cached DEVICE_STATUS value, not just "ENROLLED",
                    // routes to a launcher.
                    if (deviceStatus == null) {
                        // Not enrolled → Navigate to GetStartedActivity
                        Intent intent = new Intent(SplashActivity.this, GetStartedActivity.class);
                        startActivity(intent);
                    } else {
                        // Enrolled → Navigate based on device type
                        if (DeviceTypeDetector.isTVDevice(getApplicationContext())) {
                            Intent intent = new Intent(SplashActivity.this, LauncherActivity.class);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(SplashActivity.this, MobileLauncherActivity.class);
                            startActivity(intent);
                        }
                    }
                    // finish is reached only after a navigation, so the offline path keeps the
                    // splash on screen.
                    finish(); // Close splash screen
                }
            }
        }, 1000); // 1-second delay
    }

    /**
     * Lifecycle method triggered when the activity resumes.
     * Re-checks connection and navigation logic in case status changed while paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        gotoOtherActivity();
    }
}
