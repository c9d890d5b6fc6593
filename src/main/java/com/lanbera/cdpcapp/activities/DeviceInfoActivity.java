/*
 * Builds a fixed list of label and value rows covering the device, its enrollment, its Wi-Fi and
 * its storage, and shows it through CustomListAdapter. Every value is read once in onCreate, so
 * the screen shows the values as they were when it opened and does not refresh while it stays
 * open.
 */
package com.lanbera.cdpcapp.activities;

import android.content.Context;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanbera.cdpcapp.R;
import com.lanbera.cdpcapp.adaptor.CustomListAdapter;
import com.lanbera.cdpcapp.core.Id;
import com.lanbera.cdpcapp.model.ListItem;
import com.lanbera.cdpcapp.utils.PackageUtil;
import com.lanbera.cdpcapp.utils.StorageUtils;
import com.lanbera.cdpcapp.utils.WifiUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Device information, opened from the launcher's options menu.
 */
public class DeviceInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_info_fields);
        getSupportActionBar().hide();
        // The back icon only closes this screen, which returns to whatever opened it.
        findViewById(R.id.device_info_back).setOnClickListener(v -> finish());

        // The readers get the application context; only the adapter gets the activity itself.
        Context context = getApplicationContext();
        // The order of the adds is the order of the rows on screen, and each description is shown
        // exactly as its reader returns it.
        List<ListItem> items = new ArrayList<>();
        items.add(new ListItem("Serial number", Id.getSerial(context)));
        items.add(new ListItem("Model", Id.getMOdel(context)));
        items.add(new ListItem("Brand", Id.getBrand(context)));
        items.add(new ListItem("Manufacturer", Id.getManufacture(context)));
        items.add(new ListItem("Android version", Id.getRelease(context)));
        // Asks for the version of this app's own package.
        items.add(new ListItem("App version", PackageUtil.getVersionName(context, getPackageName())));
        items.add(new ListItem("School", Id.getSchoolName(context)));
        items.add(new ListItem("Environment", Id.getEnvironment(context)));
        items.add(new ListItem("Tenant", Id.getTenant(context)));
        items.add(new ListItem("Policy", Id.getPolicy(context)));
        items.add(new ListItem("Group", Id.getGroup(context)));
        items.add(new ListItem("Wi-Fi", WifiUtil.getName(context)));
        items.add(new ListItem("Internal storage", StorageUtils.getTotalInternalStorage(context)));
        items.add(new ListItem("Available storage", StorageUtils.getTotalAvailableInternalStrorage(context)));

        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(new CustomListAdapter(this, items));
    }
}
