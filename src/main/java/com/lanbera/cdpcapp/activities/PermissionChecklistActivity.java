/*
 * Walks the user through granting usage access, installing unknown apps, device admin, drawing
 * over other apps and the runtime permissions passed in the Intent. Each is shown as a card with a
 * status icon and a click handler that opens the matching system settings screen. onCreate binds
 * the cards and greys out the continue button. onResume re-checks every card and decides whether
 * to enable that button, so returning from a settings screen refreshes the screen. Continue opens
 * SchoolCodeActivity on a TV; on a phone it marks the device's Firestore document as ENROLLED,
 * caches that status, then loads the config in the background and opens MobileLauncherActivity.
 */
package com.lanbera.cdpcapp.activities;

import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.lanbera.cdpcapp.R;
import com.lanbera.cdpcapp.core.Cache;
import com.lanbera.cdpcapp.core.Constants;
import com.lanbera.cdpcapp.core.Id;
import com.lanbera.cdpcapp.model.MyJson;
import com.lanbera.cdpcapp.receiver.MyDeviceAdminReceiver;
import com.lanbera.cdpcapp.server.ConfigDB;
import com.lanbera.cdpcapp.utils.DeviceTypeDetector;
import com.lanbera.cdpcapp.utils.DialogueUtil;
import com.lanbera.cdpcapp.utils.WifiUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// ======================================================================
// Activity to guide the user through enabling required permissions
// ======================================================================
public class PermissionChecklistActivity extends AppCompatActivity {

    /**
     * The cards are kept as fields because onCreate and the handle methods rebind their click
     * listeners and clickable state again on each resume.
     */
    private CardView usageAccessCard, unknownSourceCard, activeDeviceAdmin;

    private CardView configureCard;
    /**
     * Request code passed to startActivityForResult for the device admin prompt; the admin state
     * is read again in onResume when the user comes back.
     */
    public static final int REQUEST_DEVICE_ADMIN = 1;
    private Button continueButton;
    private CardView window_screen;
    /**
     * Runtime permission names from the "permissions" Intent extra; may be null, which
     * isAnyPermissionDenied treats as denied.
     */
    private String[] permissionsToCheck;



    // ======================================================================
    // Lifecycle: onCreate()
    // ======================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_checklist);
        getSupportActionBar().hide();

        // Bind UI components
        usageAccessCard = findViewById(R.id.usage_access);
        unknownSourceCard = findViewById(R.id.unknown_source_card);
        activeDeviceAdmin = findViewById(R.id.ada);
        configureCard = findViewById(R.id.configure);
        window_screen = findViewById(R.id.window_screen);
        continueButton = findViewById(R.id.continue_Button);

        // Initially disable continue button
        continueButton.setEnabled(false);
        // The grey colour marks the disabled state; onResume repaints the button when the required
        // permissions are granted.
        continueButton.setBackgroundColor(ContextCompat.getColor(this, R.color.grey));

        // Permissions passed via Intent
        permissionsToCheck = getIntent().getStringArrayExtra("permissions");

        // Setup permission cards
        if (isAnyPermissionDenied(permissionsToCheck)) {
            // These handlers run again in onResume, which follows onCreate, so the cards are
            // refreshed each time the user returns from a settings screen.
            handleUsageAccessCard();
            handleUnknownSourcesCard();
            handleDeviceAdmin();
            handleConfigureCard();
            handlingWindowPer(getApplicationContext());
        } else {
            // Taken only when the extra is non-null and every listed permission is granted;
            // onResume re-runs each handler right after, which may make a card clickable again
            // according to its own check.
            configureCard.setClickable(false);
            activeDeviceAdmin.setClickable(false);
            unknownSourceCard.setClickable(false);
            usageAccessCard.setClickable(false);
            window_screen.setClickable(false);
        }

        // Continue Button Logic
        continueButton.setOnClickListener(v -> {
            // The TV path only moves on to picking a school, while the phone path must first be
            // confirmed as enrolled in Firestore.
            if (DeviceTypeDetector.isTVDevice(PermissionChecklistActivity.this)) {
                Intent intent = new Intent(PermissionChecklistActivity.this, SchoolCodeActivity.class);
                // NEW_TASK with CLEAR_TASK empties the back stack, so Back from the school screen
                // does not return here.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else {
                mobileUpdateAsEnrolled();
            }
        });
    }

    // ======================================================================
    // UI Handling: Permission - Draw Over Other Apps
    // ======================================================================

    private void handlingWindowPer(Context context) {
        // Below API 23 nothing is done and the card keeps its layout state; any exception, such as
        // a missing view, is only logged.
        try {
            ImageView check5 = findViewById(R.id.check5);
            ImageView letsgo5 = findViewById(R.id.letsgo5);

            // Check for "Draw over other apps" permission (SYSTEM_ALERT_WINDOW)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(getApplicationContext())) {
                    letsgo5.setVisibility(View.VISIBLE);
                    window_screen.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + context.getPackageName()));
                            // NEW_TASK is needed because callers pass the application context,
                            // which cannot start an activity without it.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    });
                } else {
                    check5.setImageResource(R.drawable.newcheckedlogo);
                    check5.setVisibility(View.VISIBLE);
                    window_screen.setClickable(false);
                    letsgo5.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            Log.e("PermissionCheck", "Exception in handlingWindowPer : " + e.getMessage());
        }
    }

    // ======================================================================
    // Mobile Enrollment -> Firestore Update & Navigation
    // ======================================================================

    private void mobileUpdateAsEnrolled() {
        // Stops before any Firestore call when there is no network and shows the no-Wi-Fi dialogue
        // instead.
        if (!WifiUtil.isNetworkConnected(this)) {
            DialogueUtil.noWifiDialogue(this);
            return;
        }

        // The device serial is the Firestore document id, so a null or empty serial cannot address
        // a document and enrollment stops here.
        String deviceId = Id.getSerial(getApplicationContext());
        if (deviceId == null || deviceId.equalsIgnoreCase("")) {
            Toast.makeText(this, "Sorry, your device is not compatible. Please contact support for assistance.", Toast.LENGTH_SHORT).show();
            return;
        }

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        DocumentReference docRef = db.collection("tvdevice").document(deviceId);

        // Data to update in Firestore
        Map<String, Object> updates = new HashMap<>();
        updates.put("device_status", "ENROLLED");
        // serverTimestamp is filled in by the Firestore server when the write is applied, not from
        // the device clock.
        updates.put("enrolled_date", FieldValue.serverTimestamp());

        // Records which kind of device completed enrollment in the "source" field.
        if (DeviceTypeDetector.isTVDevice(getApplicationContext())) {
            updates.put("source", "TV");
        } else {
            updates.put("source", "MOBILE");
        }

        // Check if device exists -> update -> fetch config
        docRef.get().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                DocumentSnapshot document = task.getResult();
                if (document.exists()) {
                    docRef.update(updates)
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    Log.d("Firestore", "Document updated successfully");
                                    // The status is cached only after the server confirms the
                                    // write; SplashActivity treats a non-null DEVICE_STATUS as
                                    // enrolled and skips onboarding.
                                    Cache.saveRunValue(getApplicationContext(), Constants.DEVICE_STATUS, "ENROLLED");
                                    // The config must be loaded before the mobile launcher is
                                    // opened.
                                    getConfig(PermissionChecklistActivity.this);
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    Log.e("Firestore", "Error updating document", e);
                                }
                            });
                } else {
                    // The read succeeded but no document exists for this serial, so nothing is
                    // written.
                    Toast.makeText(this, "Your Device is not yet registered please contact your admin.", Toast.LENGTH_SHORT).show();
                }
            } else {
                // The read itself failed, for example from a network error, and the exception is
                // logged.
                Toast.makeText(this, "Registeration not yet completed please try again after some time.", Toast.LENGTH_SHORT).show();
                Log.e("Firestore", "Error reading the device document", task.getException());
            }
        });
    }

    /**
     * Runs ConfigDB.get on a new single-thread executor so the lookup stays off the main thread;
     * shutdown() lets the submitted task finish and then ends the thread. A null config leaves the
     * user on this screen with no message.
     */
    private void getConfig(Context context) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> {
            MyJson config = ConfigDB.get(context);
            if (config == null) {
                return;
            }
            // Inside the lambda, this refers to the activity, so the launcher is started from the
            // activity context.
            Intent i = new Intent(this, MobileLauncherActivity.class);
            startActivity(i);
        });
        executor.shutdown();
    }

    // ======================================================================
    // Resume: Refresh Permission Status & Enable Continue Button if All Granted
    // ======================================================================

    @Override
    protected void onResume() {
        // Re-checking here picks up any permission the user changed on a settings screen opened
        // from a card.
        super.onResume();
        handleUsageAccessCard();
        handleUnknownSourcesCard();
        handleDeviceAdmin();
        handleConfigureCard();
        handlingWindowPer(getApplicationContext());

        // Check permissions
        boolean isUnknownAppsPermissionGranted = isInstallUnknownAppsPermissionGranted(getApplicationContext());
        // The three results are computed once and reused for the logs and the button decision
        // below.
        boolean isUsageAccessGranted = isUsageAccessGranted();
        boolean isDeviceAdminGranted = isDeviceAdminGranted();

        Log.d("PermissionChecklist", "isUnknownAppsPermissionGranted: " + isUnknownAppsPermissionGranted);
        Log.d("PermissionChecklist", "isUsageAccessGranted: " + isUsageAccessGranted);
        Log.d("PermissionChecklist", "isDeviceAdminGranted: " + isDeviceAdminGranted);

        // Enable continue button only if all permissions are granted
        if (DeviceTypeDetector.isTVDevice(this)) {
            // On a TV below API 23 the button state is not changed here, so it stays as onCreate
            // left it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // A device whose brand equals Constants.BRAND_VIEW_SONIC, or whose model is
                // "SWTV-20AE-PRO", only needs the unknown-apps permission to continue.
                if ((Build.BRAND.equalsIgnoreCase(Constants.BRAND_VIEW_SONIC) || Build.MODEL.equalsIgnoreCase("SWTV-20AE-PRO")) && isUnknownAppsPermissionGranted) {
                    continueButton.setEnabled(true);
                    continueButton.setBackgroundColor(ContextCompat.getColor(this, R.color.button_color));
                }
                // Otherwise this check sets the final button state on TV devices with API 23 or
                // higher. Unknown sources, usage access and overlay must all be granted. Device
                // admin is logged above but is not required.
                else if (isUnknownAppsPermissionGranted && isUsageAccessGranted && Settings.canDrawOverlays(getApplicationContext())) {
                    continueButton.setEnabled(true);
                    continueButton.setBackgroundColor(ContextCompat.getColor(this, R.color.button_color));
                } else {
                    continueButton.setEnabled(false);
                    continueButton.setBackgroundColor(ContextCompat.getColor(this, R.color.grey));
                }
            }
        } else if (isUnknownAppsPermissionGranted && isUsageAccessGranted && isDeviceAdminGranted) {
            // On a phone the three cards marked as not allowed must be granted: unknown sources,
            // usage access and device admin.
            continueButton.setEnabled(true);
            // This branch only enables the button; on a phone it is never set back to disabled in
            // this method.
            continueButton.setBackgroundColor(ContextCompat.getColor(this, R.color.button_color));
        }
    }

    // ======================================================================
    // Utility Functions
    // ======================================================================

    // Check if any required permission is denied
    private boolean isAnyPermissionDenied(String[] permissions) {
        // A null array counts as denied, so a missing extra makes every card active; an empty
        // array returns false.
        if (permissions == null) return true;
        for (String permission : permissions) {
            // Returns at the first permission not granted; for example, with two permissions where
            // only the second is denied, the loop reaches the second and returns true.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    // Handle General App Permissions card
    private void handleConfigureCard() {
        // Opens the app details screen, where runtime permissions can be changed. When all are
        // granted, it sets the check icon and stops clicks. Any exception is only logged.
        try {
            ImageView check4 = findViewById(R.id.check4);
            ImageView letsgo4 = findViewById(R.id.letsgo4);

            if (isAnyPermissionDenied(permissionsToCheck)) {
                letsgo4.setVisibility(View.VISIBLE);
                configureCard.setOnClickListener(v -> openAppSettings());
            } else {
                check4.setImageResource(R.drawable.newcheckedlogo);
                configureCard.setClickable(false);
            }
        } catch (Exception e) {
            Log.e("PermissionCheck", "Exception in : " + e.getMessage());
        }
    }

    // Handle Device Admin card
    private void handleDeviceAdmin() {
        // The icon is hidden first, then shown as a check when admin is active; when it is not
        // active, the not-allowed icon appears only on non-TV devices and the card opens the admin
        // prompt.
        ImageView check3 = findViewById(R.id.check3);
        boolean isDeviceAdminGranted = isDeviceAdminGranted();
        ImageView letsgo3 = findViewById(R.id.letsgo3);

        check3.setVisibility(View.GONE);
        if (isDeviceAdminGranted) {
            check3.setVisibility(View.VISIBLE);
            check3.setImageResource(R.drawable.newcheckedlogo);
            activeDeviceAdmin.setClickable(false);
            letsgo3.setVisibility(View.GONE);
        } else {
            activeDeviceAdmin.setClickable(true);
            if (!DeviceTypeDetector.isTVDevice(getApplicationContext())) {
                check3.setVisibility(View.VISIBLE);
                check3.setImageResource(R.drawable.notallowed2);
            }
            letsgo3.setVisibility(View.VISIBLE);
            activeDeviceAdmin.setOnClickListener(v -> {
                openDeviceAdminSettings();
            });
        }
    }

    // Handle Usage Access Permission card
    private void handleUsageAccessCard() {
        // Same pattern as the other cards: a check icon when granted; otherwise a not-allowed icon
        // on non-TV devices, the go arrow, and a click that opens usage access settings.
        ImageView check1 = findViewById(R.id.check1);
        ImageView letsgo1 = findViewById(R.id.letsgo1);

        if (isUsageAccessGranted()) {
            usageAccessCard.setClickable(false);
            check1.setVisibility(View.VISIBLE);
            check1.setImageResource(R.drawable.newcheckedlogo);
            letsgo1.setVisibility(View.GONE);
        } else {
            if (!DeviceTypeDetector.isTVDevice(getApplicationContext())) {
                check1.setVisibility(View.VISIBLE);
                check1.setImageResource(R.drawable.notallowed2);
            }
            usageAccessCard.setClickable(true);
            letsgo1.setVisibility(View.VISIBLE);
            usageAccessCard.setOnClickListener(v -> openUsageAccessSettings());
        }
    }

    // Handle Install Unknown Apps card
    private void handleUnknownSourcesCard() {
        // Same pattern as the usage access card; the click passes the activity as context so the
        // settings screen opens in this task.
        ImageView letsgo2 = findViewById(R.id.letsgo2);
        ImageView check2 = findViewById(R.id.check2);

        if (isInstallUnknownAppsPermissionGranted(getApplicationContext())) {
            unknownSourceCard.setClickable(false);
            check2.setVisibility(View.VISIBLE);
            check2.setImageResource(R.drawable.newcheckedlogo);
            letsgo2.setVisibility(View.GONE);
        } else {
            if (!DeviceTypeDetector.isTVDevice(getApplicationContext())) {
                check2.setVisibility(View.VISIBLE);
                check2.setImageResource(R.drawable.notallowed2);
            }
            unknownSourceCard.setClickable(true);
            letsgo2.setVisibility(View.VISIBLE);
            unknownSourceCard.setOnClickListener(v -> openUnknownSourcesSettings(PermissionChecklistActivity.this));
        }
    }

    // ======================================================================
    // Permission Checks
    // ======================================================================

    // Check if "Install unknown apps" permission is granted
    public static boolean isInstallUnknownAppsPermissionGranted(Context context) {
        // From API 26 the grant is per app and read through canRequestPackageInstalls; earlier
        // versions use the device-wide INSTALL_NON_MARKET_APPS setting.
        PackageManager pm = context.getPackageManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return pm.canRequestPackageInstalls();
        } else {
            // A missing setting defaults to 0, so only a stored value of exactly 1 counts as
            // granted.
            int isNonMarketAppsAllowed = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
            if (isNonMarketAppsAllowed == 1) {
                System.out.println("isInstallUnknownAppsPermissionGranted permision has GRANTED");
                return true;
            } else {
                System.out.println("isInstallUnknownAppsPermissionGranted permision has NOT GRANTED");
                return false;
            }
        }
    }

    // Check if "Usage Access" permission is granted
    private boolean isUsageAccessGranted() {
        // Only MODE_ALLOWED counts; MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED are all treated as
        // not granted.
        AppOpsManager appOpsManager = (AppOpsManager) getSystemService(APP_OPS_SERVICE);
        return appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    // Check if "Device Admin" permission is granted
    private boolean isDeviceAdminGranted() {
        // Checks whether this app's MyDeviceAdminReceiver component is an active device
        // administrator.
        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        ComponentName adminComponent = new ComponentName(this, MyDeviceAdminReceiver.class);
        return dpm.isAdminActive(adminComponent);
    }

    // ======================================================================
    // Open Settings Helpers
    // ======================================================================

    // Open "Unknown Sources" settings
    public static void openUnknownSourcesSettings(Context context) {
        // From API 26 it opens this app's own unknown-sources page through a package: URI; older
        // versions open the security settings, where the device-wide toggle is.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                context.startActivity(intent);
            } else {
                Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            Log.e("PermisioinAc", "Exception in felsdkjfhdv : " + e.getMessage());
            Log.e("PermisioinAc", "Exception in felsdkjfhdv : " + e.getMessage());
        }
    }

    // Open general app settings
    private void openAppSettings() {
        // A package-scheme URI built from this app's package name opens its details page in system
        // settings.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    // Open usage access settings
    private void openUsageAccessSettings() {
        // This opens the list of all apps with usage access; the user must find this app in it.
        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        startActivity(intent);
    }

    // Open device admin settings
    private void openDeviceAdminSettings() {
        try {
            // Shows the system prompt to activate MyDeviceAdminReceiver with the explanation text;
            // an exception, such as no activity handling the action, is only logged.
            ComponentName deviceAdmin = new ComponentName(this, MyDeviceAdminReceiver.class);
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin);
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Enable Device Admin for security features.");
            startActivityForResult(intent, REQUEST_DEVICE_ADMIN);
        } catch (Exception e) {
            Log.e("PermisioinAc", "Exception in openDeviceAdminSettings : " + e.getMessage());
        }
    }
}
