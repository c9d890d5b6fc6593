/*
 * Lets a user ask for a login code by phone number. A ten-digit number enables the button, and a
 * click checks the network. The number is then looked up in the Firestore "tvdevice" collection.
 * If it is found, a six-digit code is generated and cached together with the number through Cache,
 * and OTPVerificationActivity opens in a fresh task. The code is then written to a new
 * "user_validation" document. The phoneNumber field is set in onGetOtpClick before the lookup and
 * read later by updateFirestoreUserValidation, so that order must hold.
 */
package com.lanbera.cdpcapp.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.lanbera.cdpcapp.R;
import com.lanbera.cdpcapp.core.Cache;
import com.lanbera.cdpcapp.core.Constants;
import com.lanbera.cdpcapp.utils.AppUtil;
import com.lanbera.cdpcapp.utils.DialogueUtil;
import com.lanbera.cdpcapp.utils.WifiUtil;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class MobileRegistrationActivity  extends  AppCompatActivity {
    private FirebaseAuth mAuth;
    /**
     * Built when the activity is constructed, so it exists even if onCreate returns early on no
     * network.
     */
    private FirebaseFirestore db = FirebaseFirestore.getInstance();
    /**
     * Holds the raw digits typed by the user, with no country code; updateFirestoreUserValidation
     * stores it as the "phone" field.
     */
    String phoneNumber;
    private String mVerificationId;
    private PhoneAuthProvider.ForceResendingToken mResendToken;
    private static final String TAG = "MobileRegisterActivity";

    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;
    ProgressBar loadingCircle;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_mobile);
        ActionBar actionBar=getSupportActionBar();
        actionBar.hide();
        loadingCircle = findViewById(R.id.loadingCircle);

        // Returning here leaves the text watcher and click listener unattached, so the screen
        // stays inert until it is reopened with a connection.
        if(!WifiUtil.isNetworkConnected(this)){
            DialogueUtil.noWifiDialogue(this);
            return;
        }

        mAuth = FirebaseAuth.getInstance();

        mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                // Auto-retrieval succeeded for phone number verification.
                // Move to OTPVerificationActivity
                Intent intent = new Intent(MobileRegistrationActivity.this, OTPVerificationActivity.class);
                startActivity(intent);
                finish();
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
            }
        };

        EditText editTextPhoneNumber = findViewById(R.id.editTextPhoneNumber);
        // Number-only input plus a 10-character length filter means the watcher's length check of
        // 10 can only pass for a full number.
        editTextPhoneNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
        editTextPhoneNumber.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});

        Button buttonGetOTP = findViewById(R.id.buttonGetOTP);
        // Stays disabled until exactly ten digits are present, so onGetOtpClick never sees a
        // shorter number.
        buttonGetOTP.setEnabled(false);


        editTextPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // s is the field's whole current text, so deleting a digit from a full number
                // drops it to 9 and disables the button again. Typing the tenth digit of
                // 9876543210 enables the button and hides the keyboard.
                if (s.length() == 10) { // Assuming 10 digits for the phone number
                    buttonGetOTP.setEnabled(true);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editTextPhoneNumber.getWindowToken(), 0);
                } else {
                    buttonGetOTP.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        buttonGetOTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked again at click time because connectivity can change after onCreate ran
                // its own check.
                if(!WifiUtil.isNetworkConnected(getApplicationContext())){
                    DialogueUtil.noWifiDialogue(MobileRegistrationActivity.this);
                    return;
                }
                onGetOtpClick(v);
            }
        });


    }

    /**
     * handles get otp click
     */
    private void onGetOtpClick (View view) 
    {
        // Every branch of checkPhoneNumberInFirestore hides this spinner again: slow network,
        // found, not found and query failure.
        loadingCircle.setVisibility(View.VISIBLE);
        // Get the phone number entered by the user
        EditText editTextPhoneNumber = findViewById(R.id.editTextPhoneNumber);
        phoneNumber = editTextPhoneNumber.getText().toString().trim();

        // Check if the phone number exists in the Firestore collection
        checkPhoneNumberInFirestore(phoneNumber);
    }

    /**
     * check mobile number in DB
     */
    private void checkPhoneNumberInFirestore(final String phoneNumber) {
        // When the speed check reports a slow link, the lookup is skipped entirely, so nothing is
        // cached or written.
        if(AppUtil.isInternetSpeedLow(getApplicationContext())){
            Toast.makeText(getApplicationContext(),"Internet speed is slow!!",Toast.LENGTH_SHORT).show();
            loadingCircle.setVisibility(View.GONE);
            return;
        }
        Log.d(TAG, "Checking phone number in Firestore: " + phoneNumber);
        // Matching is by exact string equality on "phone_number", so stored values must use the
        // same ten-digit form, without a country code.
        db.collection("tvdevice")
                .whereEqualTo("phone_number", phoneNumber)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            // One or more matching documents counts as a registered number; their
                            // contents are not read here.
                            if (!task.getResult().isEmpty()) {
                                // Phone number exists in Firestore
                                String otp = generateRandomOTP();
                                // Save the OTP to your application's cache
                                Cache.saveRunValue(MobileRegistrationActivity.this, Constants.OTP, otp);
                                // OTPVerificationActivity reads this cached number for its
                                // display, and compares its input with the cached code.
                                Cache.saveRunValue(MobileRegistrationActivity.this, Constants.PHONE_NUMBER, phoneNumber);

                                Toast.makeText(MobileRegistrationActivity.this, "OTP sent successfully", Toast.LENGTH_SHORT).show();
                                loadingCircle.setVisibility(View.GONE);
                                // Move to OTPverificationActivity
                                Intent intent = new Intent(MobileRegistrationActivity.this, OTPVerificationActivity.class);
                                intent.putExtra("phone", phoneNumber);
                                // NEW_TASK with CLEAR_TASK, plus finish(), removes this screen
                                // from the back stack, so back does not return to number entry.
                                intent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();

                                // Update the OTP in Firestore
                                updateFirestoreUserValidation(otp);
                            } else {
                                // Phone number does not exist in Firestore
                                Log.d(TAG, "Phone number not found in Firestore");
                                loadingCircle.setVisibility(View.GONE);
                                Toast.makeText(MobileRegistrationActivity.this, "Invalid User.", Toast.LENGTH_SHORT).show();

                            }
                        } else {
                            // Error checking phone number in Firestore
                            loadingCircle.setVisibility(View.GONE);
                            Toast.makeText(MobileRegistrationActivity.this, "Unable to send OTP at the moment.", Toast.LENGTH_SHORT).show();
                            Log.e(TAG, "Error checking phone number in Firestore", task.getException());
                        }
                    }
                });
    }

    /**
     * generate OTP
     */
    private String generateRandomOTP() {
        SecureRandom random = new SecureRandom();
        int max = 999999;
        int min = 100000;
        // nextInt(999999 - 100000 + 1) returns 0 to 899999, and adding 100000 gives 100000 to
        // 999999. The code is therefore always six digits, matching the six input boxes: 0 gives
        // "100000" and 899999 gives "999999".
        int otp = random.nextInt((max - min) + 1) + min;
        return String.valueOf(otp);
    }

    /**
     * update firestore
     */
    private void updateFirestoreUserValidation(final String otp) {
        // The map holds three string fields: the code, the phone number, and the status "NEW".
        Map<String, Object> data = new HashMap<>();
        data.put("otp", otp);
        data.put("phone", phoneNumber);
        data.put("status", "NEW");

        // document() with no id creates a new auto-ID document, so each request adds a record
        // rather than replacing an earlier one.
        db.collection("user_validation")
                .document()
                .set(data)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "OTP and phone_number updated in Firestore");
                            // Hides the spinner a second time; the found branch has already hidden
                            // it before navigating.
                            loadingCircle.setVisibility(View.GONE);

                        } else {
                            loadingCircle.setVisibility(View.GONE);
                            Toast.makeText(MobileRegistrationActivity.this, "Failed to update OTP in Firestore.", Toast.LENGTH_SHORT).show();
                            Log.e(TAG, "Error updating OTP in Firestore", task.getException());

                        }
                    }
                });
    }
}
