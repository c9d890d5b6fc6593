/*
 * Checks a six-digit code typed into six boxes against the code cached under Constants.OTP. On a
 * match, it opens DeviceListActivity in a cleared task; otherwise it shows a toast and empties the
 * boxes. Focus moves forward box by box, and one character in the last box triggers verification
 * automatically. Resend reads the "serial" and "phone" extras, repeats the "tvdevice" lookup,
 * caches a new code, and relaunches this activity. It then writes the code to the
 * "user_validation" document named by the serial. The "not my number" link returns to
 * MobileRegistrationActivity.
 */
package com.lanbera.cdpcapp.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.lanbera.cdpcapp.R;
import com.lanbera.cdpcapp.core.Cache;
import com.lanbera.cdpcapp.core.Constants;
import com.lanbera.cdpcapp.utils.WifiUtil;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class OTPVerificationActivity extends Activity {
    private FirebaseAuth mAuth;
    private FirebaseFirestore db = FirebaseFirestore.getInstance();
    private static final String TAG = "OTPVerificationActivity";
    private EditText[] otpEditTexts = new EditText[6];
    private TextView tv_goToRegisterButton;
    private TextView tv_verifiedMobile, tv_resendOTP;
    String serialNumber, phoneNumber;
    private TextView confirmButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verify_otp);
        db = FirebaseFirestore.getInstance();

        // An early return here leaves the boxes, confirm button and links without listeners.
        if(!WifiUtil.isNetworkConnected(this)){
            Toast.makeText(this,"No network connection.",Toast.LENGTH_SHORT).show();
            return;
        }

        // The number comes from the cache written by the registration or resend lookup, not from
        // an intent extra, and "+91" is added only for display.
        String lastSubmittedPhoneNumber = Cache.getRunVaule(getApplicationContext(), Constants.PHONE_NUMBER);
        String displayNumber = "+91" + lastSubmittedPhoneNumber;


        tv_verifiedMobile = findViewById(R.id.tv_verifiedmobile);
        tv_verifiedMobile.setText(displayNumber);
        tv_resendOTP = findViewById(R.id.resendOTP);
        tv_goToRegisterButton = findViewById(R.id.tv_notMyNumber);

        mAuth = FirebaseAuth.getInstance();

        otpEditTexts[0] = findViewById(R.id.editTextOTP1);
        otpEditTexts[1] = findViewById(R.id.editTextOTP2);
        otpEditTexts[2] = findViewById(R.id.editTextOTP3);
        otpEditTexts[3] = findViewById(R.id.editTextOTP4);
        otpEditTexts[4] = findViewById(R.id.editTextOTP5);
        otpEditTexts[5] = findViewById(R.id.editTextOTP6);

        // Covers boxes 0 to 4 only; the sixth box gets the verification listener instead of a
        // focus-advance one.
        for (int i = 0; i < otpEditTexts.length - 1; i++) {
            setEditTextFocusListener(i);
        }
        setLastEditTextVerificationListener();

        Button buttonConfirm = findViewById(R.id.buttonConfirm);
        buttonConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verifyOTP();
            }
        });

        hideKeyboard();
        // Underlines the full text of both links; this span is applied to the register link
        // further down, after the resend link is set up.
        SpannableString goToRegister = new SpannableString(tv_goToRegisterButton.getText());
        goToRegister.setSpan(new UnderlineSpan(), 0, goToRegister.length(), 0);

        SpannableString onResendOTP = new SpannableString(tv_resendOTP.getText());
        onResendOTP.setSpan(new UnderlineSpan(), 0, onResendOTP.length(), 0);
        tv_resendOTP.setText(onResendOTP);
        tv_resendOTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendOTP();
            }
        });

        tv_goToRegisterButton.setText(goToRegister);
        tv_goToRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Intent to redirect to Register Page
                Intent intent = new Intent(OTPVerificationActivity.this, MobileRegistrationActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    // Method to set focus listeners for EditText fields
    private void setEditTextFocusListener(final int index) {
        otpEditTexts[index].addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Focus moves forward once a box holds one character; deleting does not move focus
                // back.
                if (s.length() == 1 && index < otpEditTexts.length - 1) {
                    otpEditTexts[index + 1].requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    // Method to set text change listener for the last EditText field
    private void setLastEditTextVerificationListener() {
        otpEditTexts[otpEditTexts.length - 1].addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // clearOTPEdits sets this box to empty, which fires this callback with length 0,
                // so clearing after a failed check does not re-verify in a loop.
                if (s.length() == 1) {
                    hideKeyboard();
                    verifyOTP();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * verify OTP
     */
    private void verifyOTP() {
        // Boxes are joined in order with no gap check. If box three is empty and the others hold
        // 1,2,4,5,6, the result is "12456", which can never equal a six-digit code.
        StringBuilder sb = new StringBuilder();
        for (EditText otpEditText : otpEditTexts) {
            sb.append(otpEditText.getText().toString());
        }
        String otpEnteredStr = sb.toString();
        String otpOnCloudValue = Cache.getRunVaule(getApplicationContext(), Constants.OTP);
        // A missing cached code takes the invalid branch instead of throwing.
        if (otpOnCloudValue != null && otpOnCloudValue.equals(otpEnteredStr)) {
            Intent intent = new Intent(OTPVerificationActivity.this, DeviceListActivity.class);
            // Clearing the task removes this screen and any registration screen, so back cannot
            // reach them from the device list.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else {
            Toast.makeText(OTPVerificationActivity.this, "Invalid OTP", Toast.LENGTH_SHORT).show();
            clearOTPEdits();
        }
    }

    /**
     * The boxes are cleared before the lookup. The phoneNumber field is set from the "phone" extra
     * here and later read by updateFirestoreUserValidation as the stored "phone" value.
     */
    private void resendOTP() {
        clearOTPEdits();
        Intent intent = getIntent();
        serialNumber = intent.getStringExtra("serial");
        phoneNumber = intent.getStringExtra("phone");

        checkPhoneNumberInFirestore(phoneNumber);
    }

    private void checkPhoneNumberInFirestore(final String phoneNumber) {
        Log.d(TAG, "Checking phone number in Firestore: " + phoneNumber);
        db.collection("tvdevice")
                .whereEqualTo("phone_number", phoneNumber)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            if (!task.getResult().isEmpty()) {
                                System.out.println("");
                                // Only the first matching document supplies the serial, even if
                                // several devices share the number.
                                DocumentSnapshot document = task.getResult().getDocuments().get(0);
                                String serialNumber = document.getString("serial");
                                String otp = generateRandomOTP();
                                Cache.saveRunValue(OTPVerificationActivity.this, Constants.OTP, otp);
                                Cache.saveRunValue(OTPVerificationActivity.this, Constants.PHONE_NUMBER, phoneNumber);
                                Toast.makeText(OTPVerificationActivity.this, "OTP sent successfully", Toast.LENGTH_SHORT).show();

                                // Relaunches this same screen in a cleared task with fresh extras,
                                // so the new instance displays the newly cached number and a later
                                // resend again finds "serial" and "phone".
                                Intent intent = new Intent(OTPVerificationActivity.this, OTPVerificationActivity.class);
                                intent.putExtra("serial", serialNumber);
                                intent.putExtra("phone", phoneNumber);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();

                                // Runs after finish() has been called, like the registration flow;
                                // finish only schedules the close.
                                updateFirestoreUserValidation(serialNumber, otp);
                            } else {
                                Log.d(TAG, "Phone number not found in Firestore");
                                // Reached when the number no longer matches any "tvdevice"
                                // document; nothing is cached or written.
                                Toast.makeText(OTPVerificationActivity.this, "Please try again after 30 seconds.", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(OTPVerificationActivity.this, "Unable to send OTP at the moment.", Toast.LENGTH_SHORT).show();
                            Log.e(TAG, "Error checking phone number in Firestore", task.getException());
                        }
                    }
                });
    }

    private void updateFirestoreUserValidation(final String serial, final String otp) {
        Map<String, Object> data = new HashMap<>();
        data.put("otp", otp);
        data.put("phone", phoneNumber);
        data.put("status", "NEW");

        // document(serial) names the record by device serial, so set replaces that document's
        // fields on each resend. This differs from the registration screen, which always creates a
        // new document.
        db.collection("user_validation")
                .document(serial)
                .set(data)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "OTP and phone_number updated in Firestore");
                        } else {
                            Toast.makeText(OTPVerificationActivity.this, "Failed to resend OTP", Toast.LENGTH_SHORT).show();
                            Log.e(TAG, "Error updating OTP in Firestore", task.getException());
                        }
                    }
                });
    }

    private String generateRandomOTP() {
        SecureRandom random = new SecureRandom();
        int max = 999999;
        int min = 100000;
        // Same range as the registration screen: 100000 to 999999, always six digits.
        int otp = random.nextInt((max - min) + 1) + min;
        return String.valueOf(otp);
    }

    private void clearOTPEdits() {
        for (EditText editText : otpEditTexts) {
            editText.setText("");
        }
    }

    /**
     * Does nothing when no view holds focus, since a window token is needed to hide the keyboard.
     */
    private void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
