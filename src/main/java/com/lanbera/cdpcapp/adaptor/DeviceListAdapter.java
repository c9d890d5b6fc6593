/*
 * Lists devices as cards showing class, section, school and serial, and colours each card by
 * whether its status is ENROLLED. Tapping a card that is not enrolled opens a confirmation dialog.
 * Confirming caches the device's serial, phone, mandal name and user name, then calls
 * updateEnrollmentStatus. That method finds the Firestore "tvdevice" document with the matching
 * serial and checks ConfigDB on a background thread. It then writes the enrolled status, a server
 * timestamp and source "TV", and on success marks the card onboarded and starts LauncherActivity.
 */
package com.lanbera.cdpcapp.adaptor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.lanbera.cdpcapp.R;
import com.lanbera.cdpcapp.activities.LauncherActivity;
import com.lanbera.cdpcapp.core.Cache;
import com.lanbera.cdpcapp.core.Constants;
import com.lanbera.cdpcapp.model.DeviceModel;
import com.lanbera.cdpcapp.server.ConfigDB;
import com.lanbera.cdpcapp.server.DeviceDB;
import com.lanbera.cdpcapp.utils.AppUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Binds DeviceModel rows. The list and context are fixed at construction, while the two contact
 * TextViews sit outside the list and are shared by every row.
 */
public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.ViewHolder> {


    private final List<DeviceModel> deviceList;
    private final Context context;
    private TextView contact_name_on_devilist;
    private TextView tv_userNumber;

    public DeviceListAdapter(Context context, List<DeviceModel> deviceList, TextView contact_name_on_devilist, TextView tv_userNumber) {
        this.deviceList = deviceList;
        this.context = context;
        this.contact_name_on_devilist = contact_name_on_devilist;
        this.tv_userNumber = tv_userNumber;

    }

    @Override
    public DeviceListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.device_items_list, parent, false);
        return new DeviceListAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DeviceListAdapter.ViewHolder holder, int position) {
        DeviceModel data = deviceList.get(position);
        final String fullDeviceId = data.getSerial();
        String address = data.getMandal_name() + ", " + data.getDistrict_name();

        holder.class_id.setText(data.getStandard());
        holder.class_section.setText(data.getSection());
        holder.schoolCode.setText(data.getSchool_code());
        holder.schoolName.setText(data.getSchool_name());
        holder.schoolAddress.setText(address);
        holder.deviceId.setText(fullDeviceId);
        // These are written on every bind, so after scrolling they show the user name and phone of
        // the most recently bound row.
        contact_name_on_devilist.setText(data.getUser_name());
        tv_userNumber.setText(data.getPhone_number());


        // The comparison ignores case and needs getDevice_status to be non-null. Only "ENROLLED"
        // counts as onboarded, and any other value shows as yet to be onboarded.
        if (data.getDevice_status().equalsIgnoreCase("ENROLLED")) {
            holder.deviceStatus.setText("Onboarded");
            holder.deviceStatus.setTextColor(ContextCompat.getColor(context, R.color.green));
            holder.statusIcon.setImageResource(R.drawable.newcheckedlogo);
            // setOnClickListener below makes the card clickable again, so a tap on an enrolled
            // card still reaches the toast listener.
            holder.device_card.setClickable(false);
            holder.device_card.setCardBackgroundColor(ContextCompat.getColor(context, R.color.lite_green));


        } else {
            holder.deviceStatus.setText("Yet to be onboarded");
            holder.deviceStatus.setTextColor(ContextCompat.getColor(context, R.color.black));
            holder.statusIcon.setImageResource(R.drawable.rightarrow);
            holder.device_card.setClickable(true);
            holder.device_card.setCardBackgroundColor(ContextCompat.getColor(context, R.color.white));


        }

        // Both branches set a listener because holders are recycled, and each bind replaces the
        // listener left by the previous row.
        if (!data.getDevice_status().equalsIgnoreCase("ENROLLED")) {
            holder.device_card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog is built from the row view's context, which shadows the adapter
                    // field inside this listener.
                    Context context = holder.itemView.getContext();

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    // Inflated with no parent, and the dialog hosts the view through setView.
                    View dialogView = LayoutInflater.from(context).inflate(R.layout.confirmation_dialog, null);
                    builder.setView(dialogView);

                    AlertDialog dialog = builder.create();

                    TextView device_id_in_dialog = dialogView.findViewById(R.id.device_id_in_dialog);
                    device_id_in_dialog.setText(fullDeviceId);

                    Button yesButton = dialogView.findViewById(R.id.buttonYes);
                    Button noButton = dialogView.findViewById(R.id.buttonNo);

                    yesButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss(); // Close the dialog
                            // Values are cached before the Firestore work starts, so they stay
                            // stored even if the query or update later fails. SCHOOL_ADDRESS
                            // receives only the mandal name, not the mandal-and-district string
                            // shown on the card.
                            Cache.saveRunValue(context, Constants.SERIAL, data.getSerial());
                            Cache.saveRunValue(context, Constants.PHONE_NUMBER, data.getPhone_number());
                            Cache.saveRunValue(context, Constants.SCHOOL_ADDRESS, data.getMandal_name());
                            Cache.saveRunValue(context, Constants.USER_NAME, data.getUser_name());

                            // Passes the holder so the success callback can repaint this card.
                            updateEnrollmentStatus(data.getSerial(), holder);
                        }
                    });
                    noButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss(); // Close the dialog
                        }
                    });
                    dialog.show();
                }
            });
        } else {
            holder.device_card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(holder.itemView.getContext(), "This device is already onboarded.", Toast.LENGTH_SHORT).show();
                }
            });
        }


    }

    private void getConfig(Context context) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> {
            if (DeviceDB.get(context) == null) {
                AppUtil.handlerToast(context, "Your device is not found. Please contact admin.");
                return;
            }
            if (ConfigDB.get(context) == null) {
                AppUtil.handlerToast(context, "Configuration failed. Please contact admin.");
                return;
            }
            Intent intent = new Intent(context, LauncherActivity.class);
            intent.putExtra("message", " Device Successfully Onboarded!");
            context.startActivity(intent);
        });
        executor.shutdown();
    }

    /**
     * Looks up each view once when the holder is created, and onBindViewHolder only sets their
     * content.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        boolean cardClicked = false;
        TextView deviceId;
        TextView class_id;
        TextView class_section;
        TextView schoolName;
        TextView schoolCode;
        TextView schoolAddress;
        CardView device_card;
        ImageView statusIcon;
        TextView deviceStatus;

        public ViewHolder(View view) {
            super(view);
            deviceId = view.findViewById(R.id.device_id);
            class_id = view.findViewById(R.id.tv_class_id);
            class_section = view.findViewById(R.id.tv_class_section);
            schoolName = view.findViewById(R.id.school_name);
            schoolCode = view.findViewById(R.id.school_code);
            schoolAddress = view.findViewById(R.id.school_address);
            device_card = view.findViewById(R.id.device_card);
            statusIcon = view.findViewById(R.id.status_icon);
            deviceStatus = view.findViewById(R.id.device_status);
        }
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return deviceList != null ? deviceList.size() : 0;
    }

    /**
     * Starts the Firestore query asynchronously and returns at once. Every later step happens in
     * callbacks, and a failure at either the query or the update is only logged.
     */
    public void updateEnrollmentStatus(String serialId, final DeviceListAdapter.ViewHolder holder) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();

        db.collection("tvdevice")
                .whereEqualTo("serial", serialId)
                .get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                        // When several documents share the serial, only the first one returned is
                        // updated.
                        if (!queryDocumentSnapshots.isEmpty()) {
                            // There's a document with the given serial_id
                            DocumentSnapshot document = queryDocumentSnapshots.getDocuments().get(0);

                            // ConfigDB.get runs on a background thread. A null result shows a
                            // toast through AppUtil.handlerToast and skips the update, so the
                            // Firestore document stays unchanged.
                            ExecutorService executor = Executors.newSingleThreadExecutor();
                            executor.submit(() -> {
                                // Database or IO operations that might take time
                                if (ConfigDB.get(context) == null) {
                                    AppUtil.handlerToast(context, "Configuration failed. Please contact admin.");
                                    return;
                                }

                                Map<String, Object> enrollmentData = new HashMap<>();
                                // update changes only these three fields and keeps the document's
                                // others. enrolled_date takes the server's clock when the write is
                                // applied, not the device's clock.
                                enrollmentData.put("device_status", "ENROLLED");
                                enrollmentData.put("enrolled_date", FieldValue.serverTimestamp());
                                enrollmentData.put("source", "TV");


                                // Task listeners added without an executor run on the main thread.
                                // That lets the success callback change views and start an
                                // activity even though update was called from the executor thread.
                                document.getReference().update(enrollmentData)
                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                Log.d("Firestore", "Document updated successfully");
                                                // Repaints the card in place, and the DeviceModel in
                                                // deviceList is not modified.
                                                holder.deviceStatus.setText("Onboarded");
                                                holder.statusIcon.setImageResource(R.drawable.newcheckedlogo);
                                                holder.device_card.setCardBackgroundColor(ContextCompat.getColor(context, R.color.lite_green));
                                                // LauncherActivity receives the success text under
                                                // the "message" extra.
                                                Intent intent = new Intent(context, LauncherActivity.class);
                                                intent.putExtra("message", " Device Successfully Onboarded!");
                                                context.startActivity(intent);
                                            }
                                        })
                                        .addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception e) {
                                                Log.e("Firestore", "Error updating document", e);
                                            }
                                        });
                            });
                            // shutdown lets the submitted task finish and then releases the
                            // thread, and it does not cancel the task.
                            executor.shutdown();
                        } else {
                            // No documents found with the given serial_id
                            Log.d("Firestore", "No documents found with serial_id: " + serialId);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // A failed query is only logged, and no card or cache value is rolled
                        // back.
                        Log.e("Firestore", "Error querying document", e);
                    }
                });
    }


}
