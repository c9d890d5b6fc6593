/*
 * Drives DeviceListActivity over three devices of school "DLO500" that share one phone number:
 * DLO-501 is NEW with a config, DLO-502 is ENROLLED, and DLO-503 is NEW with policy "none", for
 * which no config document exists. The list is loaded by the "school_code" extra or, when that is
 * absent, by the cached phone number. Tapping a card either toasts or shows a confirm dialog.
 * Confirming caches the serial, marks the device ENROLLED and starts LauncherActivity, but only
 * when its config is found.
 */
package com.lanbera.cdpcapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.lanbera.cdpcapp.activities.DeviceListActivity;
import com.lanbera.cdpcapp.activities.LauncherActivity;
import com.lanbera.cdpcapp.core.Cache;
import com.lanbera.cdpcapp.core.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Job 5: the device list and onboarding a device from it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListOnboardingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final FirebaseFirestore db = FirebaseFirestore.getInstance();

    /**
     * The serial is both a field and the document id, and every device gets the same school code
     * and phone number.
     */
    private void seedDevice(String serial, String status, String policy) {
        Map<String, Object> device = new HashMap<>();
        device.put("serial", serial);
        device.put("school_code", "DLO500");
        device.put("school_name", "Hill School");
        device.put("phone_number", "9000000501");
        device.put("user_name", "Asha");
        device.put("mandal_name", "North");
        device.put("district_name", "East");
        device.put("standard", "6");
        device.put("section", "A");
        device.put("device_status", status);
        device.put("environment", "dev");
        device.put("tenant", "dlo");
        device.put("policy", policy);
        // set replaces any earlier document with this id.
        db.collection("tvdevice").document(serial).set(device);
    }

    @Before
    public void seed() {
        Start.connectWifi(app);
        seedDevice("DLO-501", "NEW", "p5");
        seedDevice("DLO-502", "ENROLLED", "p5");
        seedDevice("DLO-503", "NEW", "none"); // no tvconfig "devdlonone"
        // The id is environment "dev", tenant "dlo" and policy "p5" joined, so it serves DLO-501
        // and DLO-502 but not DLO-503.
        db.collection("tvconfig").document("devdlop5").set(new HashMap<>(Map.of("apps", List.of())));
    }

    private RecyclerView open(Intent intent) {
        // setup() takes the activity through create, start and resume; idling the looper then lets
        // the posted query results reach the adapter.
        DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class, intent).setup().get();
        shadowOf(activity.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.list_of_devices);
        // Without a measure and layout pass the RecyclerView creates no child views; 1000 by 2000
        // leaves room for all three rows.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private RecyclerView.ViewHolder row(RecyclerView list, String serial) {
        // Only laid-out rows are searched, and a row is matched by the text in its device_id view.
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (serial.equals(((TextView) holder.itemView.findViewById(R.id.device_id)).getText().toString())) {
                return holder;
            }
        }
        throw new AssertionError("no row for " + serial);
    }

    @Test
    public void confirmingANewDeviceEnrollsItAndOpensTheLauncher() throws Exception {
        Intent intent = new Intent(app, DeviceListActivity.class).putExtra("school_code", "DLO500");
        RecyclerView list = open(intent);
        // Loading by school code lists every device of the school, whatever its status.
        assertEquals(3, list.getAdapter().getItemCount());

        RecyclerView.ViewHolder newRow = row(list, "DLO-501");
        newRow.itemView.findViewById(R.id.device_card).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.buttonYes).performClick();
        // The serial is cached at the moment of confirmation, before any asynchronous work
        // finishes.
        assertEquals("DLO-501", Cache.getRunVaule(app, Constants.SERIAL));

        // The launcher starts only after the config check and status write complete. peek polls
        // without consuming, and getNext then takes the intent.
        assertTrue(Start.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        assertEquals(LauncherActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("ENROLLED", db.collection("tvdevice").document("DLO-501").get().getResult().getString("device_status"));
        // The same row's status text changes in place to "Onboarded".
        assertEquals("Onboarded", ((TextView) newRow.itemView.findViewById(R.id.device_status)).getText().toString());
    }

    @Test
    public void enrolledDeviceOrMissingConfigOnlyToasts() throws Exception {
        RecyclerView list = open(new Intent(app, DeviceListActivity.class).putExtra("school_code", "DLO500"));
        // An enrolled device toasts at once, with no confirm dialog.
        row(list, "DLO-502").itemView.findViewById(R.id.device_card).performClick();
        assertEquals("This device is already onboarded.", ShadowToast.getTextOfLatestToast());

        row(list, "DLO-503").itemView.findViewById(R.id.device_card).performClick();
        // DLO-503 still asks for confirmation; the missing config then yields the toast, leaves
        // the status NEW and starts nothing.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.buttonYes).performClick();
        assertTrue(Start.waitFor(() -> "Configuration failed. Please contact admin.".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("NEW", db.collection("tvdevice").document("DLO-503").get().getResult().getString("device_status"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void withoutACodeListsTheCachedPhonesDevicesOrToastsNone() {
        // No school code is given, so the list comes from the cached phone, which all three
        // devices carry.
        Cache.saveRunValue(app, Constants.PHONE_NUMBER, "9000000501");
        assertEquals(3, open(new Intent(app, DeviceListActivity.class)).getAdapter().getItemCount());

        Cache.saveRunValue(app, Constants.PHONE_NUMBER, "9000000599");
        // An unknown phone gives an empty list and the "No devices found." toast.
        assertEquals(0, open(new Intent(app, DeviceListActivity.class)).getAdapter().getItemCount());
        assertEquals("No devices found.", ShadowToast.getTextOfLatestToast());
    }
}
