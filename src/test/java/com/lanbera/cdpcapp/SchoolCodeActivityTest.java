/*
 * Drives SchoolCodeActivity through its views and checks where a school code lookup leads. submit
 * types a code, clicks the get-devices button and idles the main looper. A code stored as a
 * tvdevice document's school_code must start DeviceListActivity and land in the run cache. An
 * unknown code toasts, a slow link changes that toast, and without Start.connectWifi the activity
 * opens on a No network dialog.
 */
package com.lanbera.cdpcapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.widget.EditText;

import com.google.firebase.firestore.FirebaseFirestore;
import com.lanbera.cdpcapp.activities.DeviceListActivity;
import com.lanbera.cdpcapp.activities.SchoolCodeActivity;
import com.lanbera.cdpcapp.core.Cache;
import com.lanbera.cdpcapp.core.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** Job 3: school code lookup -> device list; unknown code, slow or no network. */
@RunWith(RobolectricTestRunner.class)
public class SchoolCodeActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void submit(SchoolCodeActivity activity, String code) {
        ((EditText) activity.findViewById(R.id.editTextSchoolCode)).setText(code);
        activity.findViewById(R.id.buttonGetDevices).performClick();
        // Runs the work the click posted to the main looper, so toasts and started activities
        // exist before the test reads them.
        shadowOf(activity.getMainLooper()).idle();
    }

    @Test
    public void knownSchoolCodeOpensItsDeviceList() {
        Start.connectWifi(app);
        Map<String, Object> device = new HashMap<>();
        device.put("serial", "SCA-301");
        device.put("school_code", "SCA300");
        FirebaseFirestore.getInstance().collection("tvdevice").document("SCA-301").set(device);

        // The spaces around SCA300 must be trimmed: both the intent extra and the cached school
        // code are expected without them.
        submit(Robolectric.buildActivity(SchoolCodeActivity.class).setup().get(), " SCA300 ");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("SCA300", intent.getStringExtra("school_code"));
        assertEquals("SCA300", Cache.getRunVaule(app, Constants.SCHOOL_CODE));
    }

    @Test
    public void unknownCodeAndSlowNetworkToast() {
        Start.connectWifi(app);
        SchoolCodeActivity activity = Robolectric.buildActivity(SchoolCodeActivity.class).setup().get();
        submit(activity, "SCA-NONE");
        assertEquals("No School Found with this ID", ShadowToast.getTextOfLatestToast());

        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A link of 100 kbps each way, set on the active network's capabilities, is expected to
        // count as slow. The same unknown code then gives the speed toast instead of the not-found
        // one.
        NetworkCapabilities slow = ShadowNetworkCapabilities.newInstance();
        shadowOf(slow).setLinkDownstreamBandwidthKbps(100);
        shadowOf(slow).setLinkUpstreamBandwidthKbps(100);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), slow);
        submit(activity, "SCA-NONE");
        assertEquals("Internet speed is slow!!", ShadowToast.getTextOfLatestToast());
        // Neither submission may have started an activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void noNetworkShowsTheNoNetworkDialog() {
        // There is no Start.connectWifi call here, so the dialog is expected to be showing as soon
        // as setup returns.
        Robolectric.buildActivity(SchoolCodeActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No network", shadowOf(dialog).getTitle().toString());
    }
}
