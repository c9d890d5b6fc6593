/*
 * Robolectric tests for the Get Started screen, the permission checklist, and phone enrollment.
 * openChecklist() clicks Get Started and builds the checklist from the intent it produced. Grants
 * are faked through Robolectric shadows for install sources, overlay drawing, usage-stats app-op
 * and device admin before the checklist is built, and icon() reads which drawable each check row
 * shows. Phone enrollment calls the activity's private mobileUpdateAsEnrolled by reflection, then
 * checks Firestore, the cache, the started launcher or the toast.
 */
package com.lanbera.cdpcapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.widget.ImageView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.lanbera.cdpcapp.activities.GetStartedActivity;
import com.lanbera.cdpcapp.activities.MobileLauncherActivity;
import com.lanbera.cdpcapp.activities.PermissionChecklistActivity;
import com.lanbera.cdpcapp.activities.SchoolCodeActivity;
import com.lanbera.cdpcapp.core.Cache;
import com.lanbera.cdpcapp.core.Constants;
import com.lanbera.cdpcapp.receiver.MyDeviceAdminReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Job 2: Get Started and the permission checklist; job 6: phone enrollment (the non-TV Continue). */
@RunWith(RobolectricTestRunner.class)
public class PermissionChecklistTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Clicks Get Started and opens the checklist with the intent it started. */
    private PermissionChecklistActivity openChecklist() {
        // The checklist is only reachable through this screen's intent, which carries the
        // permissions extra.
        GetStartedActivity start = Robolectric.buildActivity(GetStartedActivity.class).setup().get();
        start.findViewById(R.id.buttonGetStarted).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionChecklistActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getStringArrayExtra("permissions").length > 0);
        return Robolectric.buildActivity(PermissionChecklistActivity.class, intent).setup().get();
    }

    /**
     * Returns the drawable resource id the image was inflated from, or 0 when the view has no
     * drawable.
     */
    private int icon(PermissionChecklistActivity activity, int id) {
        ImageView view = activity.findViewById(id);
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void grantedTvShowsChecksAndContinuesToSchoolCode() {
        // All four checks the test expects to pass are granted: unknown sources, overlay,
        // usage-stats app-op, and active device admin.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        ShadowSettings.setCanDrawOverlays(true);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, MyDeviceAdminReceiver.class));

        PermissionChecklistActivity activity = openChecklist();
        // Only these four rows are asserted to show the checked logo.
        for (int check : new int[]{R.id.check1, R.id.check2, R.id.check3, R.id.check5}) {
            assertEquals(R.drawable.newcheckedlogo, icon(activity, check));
        }
        activity.findViewById(R.id.continue_Button).performClick();
        assertEquals(SchoolCodeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void missingGrantsKeepContinueOffAndCardsOpenTheirSettings() {
        // Unknown sources and overlay granted, usage access not: Continue stays off.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        ShadowSettings.setCanDrawOverlays(true);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_IGNORED leaves usage access ungranted while the other two are on.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        PermissionChecklistActivity activity = openChecklist();
        assertFalse(activity.findViewById(R.id.continue_Button).isEnabled());

        // Nothing granted: every card opens its settings screen.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        // Usage access is still ignored from above and no admin was ever set, so now nothing is
        // granted.
        ShadowSettings.setCanDrawOverlays(false);
        activity = openChecklist();
        assertFalse(activity.findViewById(R.id.continue_Button).isEnabled());
        // HashMap order is unspecified, but each click's intent is read before the next click, so
        // order does not matter.
        Map<Integer, String> cards = new HashMap<>();
        cards.put(R.id.usage_access, Settings.ACTION_USAGE_ACCESS_SETTINGS);
        cards.put(R.id.unknown_source_card, Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        cards.put(R.id.ada, DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        cards.put(R.id.configure, Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        cards.put(R.id.window_screen, Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        for (Map.Entry<Integer, String> card : cards.entrySet()) {
            activity.findViewById(card.getKey()).performClick();
            // getNextStartedActivity removes the intent it returns, so each loop pass sees only
            // its own card's intent.
            Intent settings = shadowOf(app).getNextStartedActivity();
            assertEquals(card.getValue(), settings.getAction());
        }
    }

    // Job 6: isTVDevice answers true, so the phone branch of Continue is reached through the
    // activity's own private method.
    private void enrollAsPhone(String serial) throws Exception {
        Start.connectWifi(app);
        Cache.saveRunValue(app, Constants.SERIAL, serial);
        PermissionChecklistActivity activity = Robolectric.buildActivity(PermissionChecklistActivity.class).setup().get();
        // Lookup is by exact name with no parameters; renaming the method or adding parameters
        // makes this throw NoSuchMethodException. Exceptions thrown inside it arrive wrapped in
        // InvocationTargetException.
        Method enroll = PermissionChecklistActivity.class.getDeclaredMethod("mobileUpdateAsEnrolled");
        enroll.setAccessible(true);
        enroll.invoke(activity);
    }

    @Test
    public void phoneEnrollmentMarksTheDeviceAndOpensThePhoneLauncher() throws Exception {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        Map<String, Object> device = new HashMap<>();
        device.put("serial", "PCL-601");
        device.put("device_status", "NEW");
        device.put("environment", "dev");
        device.put("tenant", "pcl");
        device.put("policy", "p6");
        // The document id is the serial passed to enrollAsPhone below.
        db.collection("tvdevice").document("PCL-601").set(device);
        // Config id "dev" + "pcl" + "p6" gives "devpclp6"; an empty app list is enough for
        // enrollment to finish.
        db.collection("tvconfig").document("devpclp6").set(new HashMap<>(Map.of("apps", List.of())));

        enrollAsPhone("PCL-601");
        assertTrue(Start.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        assertEquals(MobileLauncherActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Enrollment updates both the Firestore document and the cached run value.
        assertEquals("ENROLLED", db.collection("tvdevice").document("PCL-601").get().getResult().getString("device_status"));
        assertEquals("ENROLLED", Cache.getRunVaule(app, Constants.DEVICE_STATUS));
    }

    @Test
    public void phoneEnrollmentOfAnUnknownDeviceToasts() throws Exception {
        // No tvdevice document exists for this serial.
        enrollAsPhone("PCL-UNKNOWN");
        // The boolean result is ignored; if the toast never shows, the assertion below fails
        // instead.
        Start.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Your Device is not yet registered please contact your admin.", ShadowToast.getTextOfLatestToast());
    }
}
