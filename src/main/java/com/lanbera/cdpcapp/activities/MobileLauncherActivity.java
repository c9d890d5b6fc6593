/*
 * Runs a full-screen home-style launcher that shows the configured apps in a four-column grid,
 * leaving out this app, over a wallpaper read from a cached file path. onCreate initialises App,
 * wires the refresh and menu icons and applies the wallpaper, then fetches the config through
 * ConfigDB.get before drawing the grid. Refresh clears the cached config and device entries,
 * refetches on a worker thread and relaunches this activity. The menu offers the update dialog
 * shared with LauncherActivity, or an exit that opens the system home-app settings. Back
 * relaunches the activity, and losing window focus broadcasts a request to close system dialogs.
 */
package com.lanbera.cdpcapp.activities;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanbera.cdpcapp.App;
import com.lanbera.cdpcapp.R;
import com.lanbera.cdpcapp.adaptor.MobileLauncherAdapter;
import com.lanbera.cdpcapp.core.Cache;
import com.lanbera.cdpcapp.core.Constants;
import com.lanbera.cdpcapp.model.MyJson;
import com.lanbera.cdpcapp.receiver.MyDeviceAdminReceiver;
import com.lanbera.cdpcapp.server.ConfigDB;
import com.lanbera.cdpcapp.utils.DialogueUtil;
import com.lanbera.cdpcapp.utils.WifiUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MobileLauncherActivity extends AppCompatActivity {
    /**
     * Written by onCreate and by the refresh worker thread, and passed to the shared update
     * dialog.
     */
    private MyJson config;
    RecyclerView recyclerView;
    MobileLauncherAdapter adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.mobile_new_launcher_activity);
        getSupportActionBar().hide();
        App.init(getApplicationContext());
        startedWithMobile();
        setWallPaper();
        ImageView menu=findViewById(R.id.mobile_menu_option);
        menu.setOnClickListener(v->{
            mobileshowOptionsMenu();
        });


        // ConfigDB.get is called on the main thread here, unlike in bringNewConfig; when it
        // returns null the grid is not drawn.
        this.config=ConfigDB.get(getApplicationContext());
        if(config!=null){
            drawGrid(config);
        }
    }
    /**
     * Decodes the file whose path is stored under WALLPAPER_KEY_UI_UPDATION and uses it as the
     * root layout's background. With no stored path the layout keeps its own background, and
     * exceptions are logged.
     */
    private void setWallPaper(){
        try{
            RelativeLayout home_layout=findViewById(R.id.mobile_background_relative_layout);
            String wallpaperpath=Cache.getRunVaule(getApplicationContext(), Constants.WALLPAPER_KEY_UI_UPDATION);
            if(wallpaperpath==null){
                return;
            }else{
                Bitmap wallpaperBitmap = BitmapFactory.decodeFile(wallpaperpath);
                BitmapDrawable background = new BitmapDrawable(getResources(), wallpaperBitmap);
                home_layout.setBackground(background);
            }

        }catch(Exception e){
            Log.e("MobileActivity","Exception in setWallPaper : " + e.getMessage());
        }

    }

    /**
     * Parses the config's "apps" string as a JSON array, drops the entry for this package and
     * hands the rest to MobileLauncherAdapter. A parse error or missing key is logged and leaves
     * the recycler without an adapter.
     */
    private void drawGrid(MyJson config){
        try{
            recyclerView=findViewById(R.id.apps_recycler_view);
            String appsJsonArrayString=config.get("apps");
            JSONArray appsJsonArray=new JSONArray(appsJsonArrayString);
            // Leave this app itself out of the grid
            for(int i=0;i<appsJsonArray.length();i++){
                JSONObject jsonObject=appsJsonArray.getJSONObject(i);
                String packageName=jsonObject.get("packageName").toString();
                if(packageName.equalsIgnoreCase(getPackageName())){
                    appsJsonArray.remove(i);
                }
            }
            // Four columns per row; setHasFixedSize tells the RecyclerView that its own size does
            // not change with the adapter's content.
            GridLayoutManager gridLayoutManager=new GridLayoutManager(getApplicationContext(),4);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(gridLayoutManager);
            adapter=new MobileLauncherAdapter(this,appsJsonArray);
            recyclerView.setAdapter(adapter);
        }catch(Exception e){
            Log.e("MobileLaucnehr","Exception in drawGrid : "+e.getMessage());
        }
    }

    /**
     * Opens the home settings only when this package is not already the resolved default home
     * activity; exceptions are logged.
     */
    private void setAsHomeApp(Context context) {
        try{
            if(isAppHasHomeApp()){
                return;
            }else{
                openHomeIntent();
            }
        }catch(Exception e){
            Log.e("LauncherActivity","Exception in setAsHomeApp : "+ e.getMessage());
        }
    }

    private void openHomeIntent() {
        Intent homeIntent = new Intent(android.provider.Settings.ACTION_HOME_SETTINGS);
        startActivity(homeIntent);
    }
    /**
     * Resolves an ACTION_MAIN intent with CATEGORY_HOME and no flags, then compares the resolved
     * activity's package with this one, ignoring case.
     */
    private boolean isAppHasHomeApp(){
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);

        ResolveInfo defaultLauncher = getPackageManager().resolveActivity(homeIntent, 0);
        String currentHomePackage = defaultLauncher.activityInfo.packageName;

        if(getPackageName().equalsIgnoreCase(currentHomePackage)){
            return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only wires the refresh icon; onCreate wires the menu icon separately.
     */
    private void startedWithMobile(){
        ImageView refresh=findViewById(R.id.mobile_refresh_in_laucnher);
        refresh.setOnClickListener(v->{
            bringNewConfig(getApplicationContext());
        });
    }
    /**
     * Checks DevicePolicyManager.isDeviceOwnerApp for this package and reports the answer in a
     * toast; exceptions are logged.
     */
    private void rebootDevice(Context context){
        try{
            DevicePolicyManager devicePolicyManager =(DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName deviceAdminReceiver = new ComponentName(MobileLauncherActivity.this, MyDeviceAdminReceiver.class);
            if (devicePolicyManager.isDeviceOwnerApp(context.getPackageName())) {
                Toast.makeText(context, "Yes I am device owner", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "No I am device owner", Toast.LENGTH_SHORT).show();
            }
            System.out.println("sdf");
        }catch(Exception e){
            Log.e("MobileActivity","Exception in rebootdfdsdcfsds : "+ e.getMessage());
        }

    }
    /**
     * Follows the same flow as LauncherActivity.bringNewConfig but without retrying. A null config
     * hides the progress bar and shows a failure toast, while success starts
     * MobileLauncherActivity again.
     */
    private void bringNewConfig(Context context){
        try{
            final ProgressBar progressBar=findViewById(R.id.mobile_idProgressBar_in_mobile_launcher_activity);
            // The check runs before the bar is shown, so an offline tap only shows the no-Wi-Fi
            // dialog.
            if(WifiUtil.isNetworkConnected(this)==false){
                DialogueUtil.noWifiDialogue(this);
                return;
            }
            progressBar.setVisibility(View.VISIBLE);
            ExecutorService fetchConfig= Executors.newSingleThreadExecutor();
            fetchConfig.submit(()->{
                // Both entries are cleared before the fetch, whatever its result.
                Cache.clearCache(context,Constants.CONFIG);
                Cache.clearCache(context,Constants.DEVICE);
                config=ConfigDB.get(context);
                if(config==null){
                    runOnUiThread(() -> {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(context, "Configuration failed. Please contact admin.", Toast.LENGTH_SHORT).show();
                    });
                    return;
                }else{
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(context, "Successfully updated", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(MobileLauncherActivity.this, MobileLauncherActivity.class);
                            startActivity(intent);
                        }
                    });

                }
            });
            // shutdown lets the one submitted task finish and then frees the thread.
            fetchConfig.shutdown();
        }catch(Exception e){
            Log.e("NewLauncher","Exception in bringNewConfig : "+ e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this activity, and starting a fresh instance right after
        // keeps the launcher on screen.
        super.onBackPressed();
        Intent i=new Intent(this,MobileLauncherActivity.class);
        startActivity(i);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Whenever the window loses focus, ACTION_CLOSE_SYSTEM_DIALOGS asks the system to close
        // its open dialogs.
        if(!hasFocus) {
            Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            sendBroadcast(closeDialog);
        }
    }
    /**
     * Uses mobile_menu_main anchored to the menu icon. Exit shows a confirmation, and check-update
     * reuses LauncherActivity.showUpdateDialog with this activity's config.
     */
    private void mobileshowOptionsMenu() {
        // Create a PopupMenu, setting the anchor view to the ImageView
        PopupMenu popupMenu = new PopupMenu(this, findViewById(R.id.mobile_menu_option));
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mobile_menu_main, popupMenu.getMenu());


        // Set a listener for menu item clicks
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Handle exit launcher click
                if(item.getItemId() == R.id.mobile_exit_launcher){
                    popUp(MobileLauncherActivity.this);
                    return true;
                }else if(item.getItemId() == R.id.mobile_menu_check_update){
                    try{
                        LauncherActivity.showUpdateDialog(MobileLauncherActivity.this,config);
                        return true;
                    }catch(Exception e){
                        System.out.println("Exception in jfn : "+ e.getMessage());
                    }
                    return true;

                }
                return false;
            }
        });

        // Show the PopupMenu
        popupMenu.show();
    }
    /**
     * Confirming does not finish the activity; it opens the home settings screen, and Cancel only
     * dismisses the dialog.
     */
    private void popUp(Context context){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Are you sure you want to exit?")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openHomeIntent();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
