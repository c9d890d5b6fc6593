/*
 * Loads tvdevice documents from Firestore for one school or one phone number and shows them in a
 * RecyclerView through DeviceListAdapter. onCreate checks the network first; with no network it
 * shows the no-Wi-Fi dialogue and stops, and the list stays empty. The query runs asynchronously.
 * Its completion listener hides the progress bar, maps each document to a DeviceModel and passes
 * the list to the adapter, together with the contact name and user number views.
 */
package com.lanbera.cdpcapp.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.lanbera.cdpcapp.R;
import com.lanbera.cdpcapp.adaptor.DeviceListAdapter;
import com.lanbera.cdpcapp.core.Cache;
import com.lanbera.cdpcapp.core.Constants;
import com.lanbera.cdpcapp.model.DeviceModel;
import com.lanbera.cdpcapp.utils.DialogueUtil;
import com.lanbera.cdpcapp.utils.WifiUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the devices of the school whose code came in the "school_code" extra, or, from the OTP
 * path, the devices of the cached phone number. Tapping one onboards it (DeviceListAdapter).
 */
public class DeviceListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        getSupportActionBar().hide();

        RecyclerView devicesView = findViewById(R.id.list_of_devices);
        TextView contactName = findViewById(R.id.contact_name_on_devilist);
        TextView userNumber = findViewById(R.id.tv_userNumber);
        ProgressBar progressBar = findViewById(R.id.progress_bar_device_list);
        devicesView.setLayoutManager(new LinearLayoutManager(this));

        // With no network nothing is queried and the progress bar is never shown.
        if (!WifiUtil.isNetworkConnected(this)) {
            DialogueUtil.noWifiDialogue(this);
            return;
        }

        // A school code takes priority; the phone number in the run cache is used only when this
        // extra is missing.
        String schoolCode = getIntent().getStringExtra("school_code");
        // Both branches filter the same collection on one field by equality, so every document
        // returned matches that one value.
        Query query = schoolCode != null
                ? FirebaseFirestore.getInstance().collection("tvdevice").whereEqualTo("school_code", schoolCode)
                : FirebaseFirestore.getInstance().collection("tvdevice")
                        .whereEqualTo("phone_number", Cache.getRunVaule(this, Constants.PHONE_NUMBER));

        progressBar.setVisibility(View.VISIBLE);
        query.get().addOnCompleteListener(task -> {
            // Hidden on success and on failure alike, before either outcome is handled.
            progressBar.setVisibility(View.GONE);
            // On failure no adapter is set, so the list stays empty behind the toast.
            if (!task.isSuccessful()) {
                Toast.makeText(this, "Unable to load the devices. Please try again.", Toast.LENGTH_SHORT).show();
                return;
            }
            List<DeviceModel> devices = new ArrayList<>();
            for (DocumentSnapshot document : task.getResult().getDocuments()) {
                // toObject fills DeviceModel's public fields by matching the document's field
                // names.
                devices.add(document.toObject(DeviceModel.class));
            }
            // An empty result still gets an adapter, so the list shows no rows along with the
            // toast.
            if (devices.isEmpty()) {
                Toast.makeText(this, "No devices found.", Toast.LENGTH_SHORT).show();
            }
            devicesView.setAdapter(new DeviceListAdapter(this, devices, contactName, userNumber));
        });
    }
}
