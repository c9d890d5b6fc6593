/*
 * Reads a school code, then queries the Firestore tvdevice collection for any document whose
 * school_code field matches it. On a match it caches the code and opens DeviceListActivity with
 * the code as an extra, clearing the task. Network is checked when the screen is created and again
 * on each click, and a slow-connection check skips the query. The loading spinner is shown on
 * click and hidden on each outcome.
 */
package com.lanbera.cdpcapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.lanbera.cdpcapp.R;
import com.lanbera.cdpcapp.core.Cache;
import com.lanbera.cdpcapp.core.Constants;
import com.lanbera.cdpcapp.utils.AppUtil;
import com.lanbera.cdpcapp.utils.DialogueUtil;
import com.lanbera.cdpcapp.utils.WifiUtil;

/**
 * Activity to look up a school code in Firestore.
 * If the school code is found, it is cached and the device list is opened.
 */
public class SchoolCodeActivity extends AppCompatActivity {

    private FirebaseAuth mAuth;
    /**
     * The Firestore instance is taken when the activity object is built, before onCreate runs.
     */
    private FirebaseFirestore db = FirebaseFirestore.getInstance();
    private static final String TAG = "SchoolCodeActivity";
    private String mVerificationId;
    /**
     * Updated on each click with the trimmed input; the query callback uses the method parameter
     * of the same name.
     */
    String schoolCode;
    private PhoneAuthProvider.ForceResendingToken mResendToken;
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;
    ProgressBar loadingCircle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_code);
        getSupportActionBar().hide();
        loadingCircle = findViewById(R.id.loadingCircle_schoolcode);

        // Returning here leaves the button without a click listener for this instance of the
        // screen.
        if (!WifiUtil.isNetworkConnected(this)) {
            DialogueUtil.noWifiDialogue(this);
            return;
        }

        Button buttonGetDevices = findViewById(R.id.buttonGetDevices);
        EditText editTextSchoolCode = findViewById(R.id.editTextSchoolCode);
        // Plain single-line text input.
        editTextSchoolCode.setInputType(InputType.TYPE_CLASS_TEXT);

        buttonGetDevices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked again on each click because the connection can drop after the screen
                // opened.
                if (!WifiUtil.isNetworkConnected(getApplicationContext())) {
                    DialogueUtil.noWifiDialogue(SchoolCodeActivity.this);
                    return;
                }
                onGetDevicesClick(v);
            }
        });

    }

    /**
     * Handles the button click.
     * Reads the entered school code and checks it in Firestore.
     */
    private void onGetDevicesClick(View v) {
        // Shown before the query starts; each branch below hides it again.
        loadingCircle.setVisibility(View.VISIBLE);
        EditText editTextSchoolCode = findViewById(R.id.editTextSchoolCode);
        // Whitespace is trimmed so stray spaces do not cause a mismatch against the stored value.
        schoolCode = editTextSchoolCode.getText().toString().trim();
        checkSchoolCodeInFirestore(schoolCode);
    }

    /**
     * Checks Firestore to see if the school code exists in tvdevice.
     * If found, opens the device list for that school.
     */
    private void checkSchoolCodeInFirestore(String schoolCode) {
        // When AppUtil reports a slow connection, no query is sent and only a toast is shown.
        if (!AppUtil.isInternetSpeedLow(getApplicationContext())) {
            Log.d(TAG, "Checking school code in Firestore: " + schoolCode);
            // whereEqualTo needs an exact match on school_code; one or more matching documents
            // count as found.
            db.collection("tvdevice")
                    .whereEqualTo("school_code", schoolCode)
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {
                                if (!task.getResult().isEmpty()) {
                                    // The code is cached before navigating.
                                    Cache.saveRunValue(SchoolCodeActivity.this, Constants.SCHOOL_CODE, schoolCode);
                                    Toast.makeText(SchoolCodeActivity.this, "School found successfully", Toast.LENGTH_SHORT).show();
                                    loadingCircle.setVisibility(View.GONE);
                                    Intent i = new Intent(SchoolCodeActivity.this, DeviceListActivity.class);
                                    i.putExtra("school_code", schoolCode);
                                    // Clearing the task and calling finish() removes this screen,
                                    // so Back does not return to it.
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(i);
                                    finish();
                                } else {
                                    Log.d(TAG, "School Code not found in Firestore");
                                    loadingCircle.setVisibility(View.GONE);
                                    Toast.makeText(SchoolCodeActivity.this, "No School Found with this ID", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // The query failed, as opposed to returning no documents; the
                                // exception is logged.
                                loadingCircle.setVisibility(View.GONE);
                                Toast.makeText(SchoolCodeActivity.this, "Unable to send OTP at the moment.", Toast.LENGTH_SHORT).show();
                                Log.e(TAG, "Error checking phone number in Firestore", task.getException());
                            }
                        }
                    });
        } else {
            Toast.makeText(getApplicationContext(), "Internet speed is slow!!", Toast.LENGTH_SHORT).show();
            loadingCircle.setVisibility(View.GONE);
        }
    }

}
