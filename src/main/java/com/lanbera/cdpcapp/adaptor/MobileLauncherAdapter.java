/*
 * Shows a launcher grid from a JSON array of apps. Each row takes its label and icon from the
 * installed package when there is one, and from the JSON otherwise. A tap hands the row's JSON
 * object, progress bar and item view to CheckingAppUpdates.openApp.
 */
package com.lanbera.cdpcapp.adaptor;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanbera.cdpcapp.R;
import com.lanbera.cdpcapp.utils.CheckingAppUpdates;
import com.lanbera.cdpcapp.utils.PackageUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class MobileLauncherAdapter extends RecyclerView.Adapter<MobileLauncherAdapter.ViewHolder>{
    private Context context;

    /**
     * One JSON object per tile; each needs packageName and apkUrl, and appName when the package is
     * not installed.
     */
    private JSONArray apps;
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mobile_app_icon__items, parent, false);
        return new ViewHolder(view);
    }

    public MobileLauncherAdapter(Context context, JSONArray apps) {
        this.context = context;
        this.apps = apps;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        try {
            JSONObject obj = apps.getJSONObject(position);
            String packageName = obj.getString("packageName");
            // getString throws when apkUrl is missing, so such an entry goes to the catch before
            // its label, icon or tap handler is set.
            obj.getString("apkUrl");

            Drawable icon = PackageUtil.getAppIcon(context, packageName);
            String appName = PackageUtil.getAppName(context, packageName);
            // A null name from PackageUtil falls back to the name stored in the JSON.
            if (appName == null) {
                appName = obj.getString("appName");
            }
            holder.appName.setText(appName);
            if (icon != null) {
                holder.appIcon.setImageDrawable(icon);
            } else {
                holder.appIcon.setImageResource(R.drawable.android_app_logo);
            }
            // The tap handler captures this row's JSON object, so the row's own entry is passed on
            // each tap.
            holder.appIcon.setOnClickListener(view -> {
                CheckingAppUpdates.openApp(context, obj, holder.mobile_idProgressBar_while_downloading_apps, holder.itemView);
            });

        } catch (Exception ex) {
            Log.e("MobileLauncherAdapter", "Exception in ObBindView : " + ex.getMessage());
        }
    }

    @Override
    public int getItemCount() {
        return apps.length();
    }
    /**
     * Declared as an inner class, so each holder also keeps a reference to its adapter.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView appIcon;
        TextView appName;
        ProgressBar mobile_idProgressBar_while_downloading_apps;
        public ViewHolder(View itemView) {
            super(itemView);
            appIcon = itemView.findViewById(R.id.appIcon);
            appName = itemView.findViewById(R.id.appName);
            mobile_idProgressBar_while_downloading_apps = itemView.findViewById(R.id.mobile_idProgressBar_while_downloading_apps);

        }
    }

}
