/*
 * Robolectric tests for phone-number registration with a one-time code. seed() stores device
 * MOR-401 with the known phone number. register() types a number, taps Get OTP and returns
 * whatever activity was started. The generated OTP is read from the run cache and from the
 * user_validation collection. typeOtp() fills the six single-digit boxes of the verification
 * screen. Tests cover the happy path, a wrong code, an unknown number, resend, and going back.
 */
package com.lanbera.cdpcapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.lanbera.cdpcapp.activities.DeviceListActivity;
import com.lanbera.cdpcapp.activities.MobileRegistrationActivity;
import com.lanbera.cdpcapp.activities.OTPVerificationActivity;
import com.lanbera.cdpcapp.core.Cache;
import com.lanbera.cdpcapp.core.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** Job 4: phone registration with OTP: send, verify, wrong OTP, resend, "not my number". */
@RunWith(RobolectricTestRunner.class)
public class MobileOtpRegistrationTest {

    /**
     * Must equal the phone_number seeded below, or registration is treated as an unknown user.
     */
    private static final String PHONE = "9000000401";
    private final Application app = RuntimeEnvironment.getApplication();
    private final FirebaseFirestore db = FirebaseFirestore.getInstance();

    @Before
    public void seed() {
        Start.connectWifi(app);
        Map<String, Object> device = new HashMap<>();
        device.put("serial", "MOR-401");
        device.put("phone_number", PHONE);
        // The document id is the serial; the resend test reads user_validation under the same id.
        db.collection("tvdevice").document("MOR-401").set(device);
    }

    /**
     * The looper is drained so the click's posted work runs. The result is null when nothing was
     * started, as for an unknown number.
     */
    private Intent register(String phone) {
        MobileRegistrationActivity activity = Robolectric.buildActivity(MobileRegistrationActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editTextPhoneNumber)).setText(phone);
        activity.findViewById(R.id.buttonGetOTP).performClick();
        shadowOf(activity.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * No submit button is clicked: the toast and the next activity are asserted right after
     * typing, so filling the boxes alone triggers the check. otp must have at least six characters
     * or substring throws.
     */
    private void typeOtp(Activity activity, String otp) {
        int[] boxes = {R.id.editTextOTP1, R.id.editTextOTP2, R.id.editTextOTP3, R.id.editTextOTP4, R.id.editTextOTP5, R.id.editTextOTP6};
        for (int i = 0; i < boxes.length; i++) {
            ((EditText) activity.findViewById(boxes[i])).setText(otp.substring(i, i + 1));
        }
    }

    /**
     * Throws NullPointerException for a null intent or one without a component.
     */
    private static String className(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void knownNumberGetsAnOtpThatOpensTheDeviceList() {
        Intent toOtp = register(PHONE);
        assertEquals(OTPVerificationActivity.class.getName(), className(toOtp));
        String otp = Cache.getRunVaule(app, Constants.OTP);
        // The code must exist in user_validation for this phone, matched on both fields.
        assertFalse(db.collection("user_validation").whereEqualTo("phone", PHONE).whereEqualTo("otp", otp)
                .get().getResult().isEmpty());

        Activity verify = Robolectric.buildActivity(OTPVerificationActivity.class, toOtp).setup().get();
        // Picks a code guaranteed to differ from the real one: "654321" if the real one is
        // "123456", otherwise "123456".
        String wrong = otp.equals("123456") ? "654321" : "123456";
        typeOtp(verify, wrong);
        assertEquals("Invalid OTP", ShadowToast.getTextOfLatestToast());
        typeOtp(verify, otp);
        assertEquals(DeviceListActivity.class.getName(), className(shadowOf(app).getNextStartedActivity()));
    }

    @Test
    public void unknownNumberIsAnInvalidUser() {
        // This number is not on any seeded device.
        register("9000000499");
        assertEquals("Invalid User.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resendWorksOnTheFirstTryAndNotMyNumberGoesBack() {
        Intent toOtp = register(PHONE);
        Activity verify = Robolectric.buildActivity(OTPVerificationActivity.class, toOtp).setup().get();

        verify.findViewById(R.id.resendOTP).performClick();
        shadowOf(verify.getMainLooper()).idle();
        assertEquals("OTP sent successfully", ShadowToast.getTextOfLatestToast());
        // Resending starts the verification screen again.
        assertEquals(OTPVerificationActivity.class.getName(), className(shadowOf(app).getNextStartedActivity()));
        // The resent code is stored under the device serial and must match the cached one and
        // carry the phone.
        DocumentSnapshot resent = db.collection("user_validation").document("MOR-401").get().getResult();
        assertNotNull(resent.getString("otp"));
        assertEquals(Cache.getRunVaule(app, Constants.OTP), resent.getString("otp"));
        assertEquals(PHONE, resent.getString("phone"));

        // "Not my number" returns to the phone entry screen.
        verify.findViewById(R.id.tv_notMyNumber).performClick();
        assertEquals(MobileRegistrationActivity.class.getName(), className(shadowOf(app).getNextStartedActivity()));
    }
}
