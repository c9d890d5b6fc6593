/*
 * Runs the main launcher screen. On creation it records the device as enrolled, schedules a
 * repeating capture of its own window to PNG files, and builds a three-tab pager. The pager setup
 * finishes only once a config is available, either from the cache or from a background fetch that
 * re-enters the setup on the UI thread. The loaded config feeds the update dialog, which compares
 * the version listed for this package with the installed one and can download and install a new
 * build on a worker thread. A refresh icon clears the cached config and device data, refetches,
 * and relaunches the activity, and EventBus notifications switch the network icon.
 */
package com.lanbera.cdpcapp.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.lanbera.cdpcapp.App;
import com.lanbera.cdpcapp.R;
import com.lanbera.cdpcapp.adaptor.MyPagerAdapter;
import com.lanbera.cdpcapp.core.Cache;
import com.lanbera.cdpcapp.core.Constants;
import com.lanbera.cdpcapp.core.Id;
import com.lanbera.cdpcapp.manager.PackageInstallManager;
import com.lanbera.cdpcapp.model.FirestoreNotification;
import com.lanbera.cdpcapp.model.MyJson;
import com.lanbera.cdpcapp.server.ConfigDB;
import com.lanbera.cdpcapp.utils.AppInstallUtil;
import com.lanbera.cdpcapp.utils.AppUtil;
import com.lanbera.cdpcapp.utils.DialogueUtil;
import com.lanbera.cdpcapp.utils.PackageUtil;
import com.lanbera.cdpcapp.utils.WifiUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class LauncherActivity extends AppCompatActivity {
    private static final int REQUEST_CODE_SCREEN_CAPTURE = 1;
    /**
     * Main-looper handler that owns the screenshot schedule; onDestroy removes the pending
     * runnable from it.
     */
    private Handler handler;
    private Runnable screenshotRunnable;
    private ViewPager2 viewPager2;
    private TabLayout tabLayout;
    private ProgressBar idProgressBar_in_new_launcher_activity;
    private ScrollView notificationScrollView;
    private TextView noNotificationsMessage;
    private DrawerLayout drawerLayout;
    /**
     * Config last loaded from the cache or the server; the fetches write it from worker threads
     * and the update dialog reads it, so it stays null until one of them succeeds.
     */
    private MyJson config;
    /**
     * Set by the first back press and cleared BACK_PRESS_DELAY ms later; only a second press while
     * it is still true exits.
     */
    private boolean doubleBackToExitPressedOnce = false;
    private static final int BACK_PRESS_DELAY = 2000; // 2 seconds

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_launcher_activity);
        getSupportActionBar().hide();
        // Registered here and unregistered in onDestroy, so onMessageReceived gets
        // FirestoreNotification events only while the activity exists.
        EventBus.getDefault().register(this);
        // Initialize handler
        handler = new Handler(Looper.getMainLooper());

        // Define runnable to take screenshots
        screenshotRunnable = new Runnable() {
            @Override
            public void run() {
                // Take screenshot
                captureScreenshot();

                // Schedule the next screenshot after 15 minutes
                handler.postDelayed(this, 15 * 60 * 1000); // 15 minutes * 60 seconds * 1000 milliseconds
            }
        };

        // Start the initial screenshot runnable
        handler.postDelayed(screenshotRunnable, 15 * 60 * 1000); // 15 minutes * 60 seconds * 1000 milliseconds
        // Stored on every creation and before the network check, so the ENROLLED status is saved
        // even when setup stops early.
        Cache.saveRunValue(getApplicationContext(), Constants.DEVICE_STATUS,"ENROLLED");
        startedWithTV();
    }

    /**
     * Copies the decor view's drawing cache into a new bitmap and writes it as a full-quality PNG
     * under Screenshots/<yyyy-MM-dd>/ in external storage, with files named screenshot_<epoch
     * millis>.png; I/O failures are printed and the capture is skipped.
     */
    private void captureScreenshot() {
        // Get the root view of the current activity
        View rootView = getWindow().getDecorView().getRootView();

        // Create a bitmap of the root view
        rootView.setDrawingCacheEnabled(true);
        // The copy is taken while the cache is still enabled, because disabling it releases the
        // cached bitmap that the copy reads from.
        Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
        rootView.setDrawingCacheEnabled(false);

        // Get the screenshots folder in external storage
        File externalDir = new File(Environment.getExternalStorageDirectory(), "Screenshots");
        if (!externalDir.exists()) {
            externalDir.mkdirs();
        }

        // Create a folder for today's date
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        File todayFolder = new File(externalDir, today);
        if (!todayFolder.exists()) {
            todayFolder.mkdirs();
        }

        // Create a screenshot file
        File screenshotFile = new File(todayFolder, "screenshot_" + System.currentTimeMillis() + ".png");

        // Save the bitmap to the screenshot file
        try (FileOutputStream outputStream = new FileOutputStream(screenshotFile)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Binds the views, wires the pager and tabs, and then needs a config. With none cached it
     * submits a one-off fetch and returns. The fetch re-runs this method on the UI thread only
     * when ConfigDB returns a config, so a null result leaves the tabs without selection handling,
     * the serial unsent and the icons unwired. On re-entry the adapter and mediator are created
     * again over the same views.
     */
    private void startedWithTV() {
        drawerLayout = findViewById(R.id.drawer_layout);
        viewPager2 = findViewById(R.id.view_pager);
        tabLayout = findViewById(R.id.tab_layout);
        idProgressBar_in_new_launcher_activity = findViewById(R.id.idProgressBar_in_new_launcher_activity);
        // Without a network nothing past the view lookups is set up, including the refresh and
        // options icons.
        if(WifiUtil.isNetworkConnected(this)==false){
            Toast.makeText(this, "No network connection.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Set up ViewPager2 with PagerAdapter
        MyPagerAdapter pagerAdapter = new MyPagerAdapter(this);
        viewPager2.setAdapter(pagerAdapter);

        // Set up custom tabs using TabLayoutMediator
        String[] tabTitles = {"Home", "Teachers", "Files"};
        // The mediator creates one tab per adapter page and indexes tabTitles by position, so the
        // adapter must not report more than three pages.
        new TabLayoutMediator(tabLayout, viewPager2, (tab, position) -> {
            tab.setCustomView(R.layout.custom_tab); // Set custom layout for the tab
            setTabContent(tab, tabTitles[position]); // Set the content for the tab
        }).attach();

        // Use the cached config, or fetch it in the background and stop here: once fetched it is
        // cached, and this setup runs again on the UI thread to finish (App.init included)
        config =Cache.getConfig(getApplicationContext(), Constants.CONFIG);
        if(config==null){
            ExecutorService fetchConfig= Executors.newSingleThreadExecutor();
            // ConfigDB.get runs off the main thread; shutdown right after submit lets this single
            // task finish and then stops the thread.
            fetchConfig.submit(()->{
                config=ConfigDB.get(getApplicationContext());
                if(config==null){
                    return;
                }else{
                    runOnUiThread(this::startedWithTV);
                    return;
                }

            });
            fetchConfig.shutdown();
            return;
        }else{
            // Reached only when Cache.getConfig returns a config; the re-entry after a fetch reads
            // the cache again rather than using the fetched value directly.
            App.init(getApplicationContext());
        }

        // Default selected tab
        TabLayout.Tab firstTab = tabLayout.getTabAt(0);
        if (firstTab != null) {
            firstTab.select();
            setTabColors(firstTab, Color.BLUE); // Highlight the default tab
        }

        // Handle tab selection changes
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                setTabColors(tab, Color.BLUE); // Highlight selected tab
                setTabContent(tab, tabTitles[tab.getPosition()]); // Refresh the tab text
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                setTabColors(tab, Color.GRAY); // Dim non-selected tabs
                setTabContent(tab, tabTitles[tab.getPosition()]); // Refresh the tab text
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Do nothing for reselect
            }
        });
        // Sent only after a config has been loaded, once for each setup pass that gets this far.
        sendSerialNumberInBroadCast(getApplicationContext());
        // Handle icon clicks
        ImageView optionsMenu = findViewById(R.id.ic_options);
        ImageView refresh = findViewById(R.id.refresh_in_new_laucnher_new);

        optionsMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOptionsMenu();
            }
        });

        // The refresh icon clears and refetches the config; bringNewConfig also relaunches the
        // activity on success.
        refresh.setOnClickListener(v -> bringNewConfig(getApplicationContext()));
    }

    // Helper method to set the tab's text
    private void setTabContent(TabLayout.Tab tab, String text) {
        // Tabs without a custom view are left unchanged; the mediator sets custom_tab on every
        // tab, and the lookup expects a tab_text view in that layout.
        if (tab.getCustomView() != null) {
            TextView tabText = tab.getCustomView().findViewById(R.id.tab_text);
            tabText.setText(text); // Update text content
        }
    }


    // Helper method to set tab colors
    private void setTabColors(TabLayout.Tab tab, int color) {
        if (tab.getCustomView() != null) {
            TextView tabText = tab.getCustomView().findViewById(R.id.tab_text);
            tabText.setTextColor(color); // Set text color
        }
    }

    /**
     * Sends an implicit broadcast with action android.intent.action.ACTION_DEVICE_INSTALLED
     * carrying the serial in the "serial" extra. Nothing is sent when Id.getSerial returns null,
     * and any exception is logged instead of thrown.
     */
    private void sendSerialNumberInBroadCast(Context context) {
        try{
            String serial= Id.getSerial(context);
            if(serial==null){
                return;
            }else{
                Intent intent = new Intent("android.intent.action.ACTION_DEVICE_INSTALLED");
                intent.putExtra("serial", serial);
                sendBroadcast(intent);
            }


        }catch(Exception e){
            Log.e("LauncherActivity", "Exception in sendSerialNumberInBroadCast : " + e.getMessage());
        }
    }
    private void openDrawer() {
        drawerLayout.openDrawer(Gravity.END);  // Opens drawer from the right side
    }

    // Close the Drawer
    public void closeDrawer(View view) {
        drawerLayout.closeDrawer(Gravity.END);
    }

    private void populateNotifications() {
        notificationScrollView.setVisibility(View.VISIBLE);
        noNotificationsMessage.setVisibility(View.VISIBLE);
    }

    /**
     * Inflates menu_options into a popup anchored to the options icon; each handled item returns
     * true to consume the click, and any other item returns false.
     */
    private void showOptionsMenu() {
        // Create a PopupMenu, setting the anchor view to the ImageView
        PopupMenu popupMenu = new PopupMenu(this, findViewById(R.id.ic_options));
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_options, popupMenu.getMenu());

        // Set a listener for menu item clicks
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.device_information) {
                    // Handle device information click
                    Intent intent = new Intent(LauncherActivity.this, DeviceInfoActivity.class); // Create the intent to open DeviceInfoActivity
                    startActivity(intent); // Start the DeviceInfoActivity
                    return true;
                } else if (item.getItemId() == R.id.exit_launcher) {
                    // Handle exit launcher click
                    AlertDialog.Builder builder = new AlertDialog.Builder(LauncherActivity.this);
                    builder.setMessage("Are you sure you want to exit?")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // finishAffinity closes this activity and every activity below
                                    // it in the task that shares its affinity.
                                    finishAffinity();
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
                    return true;
                }else if(item.getItemId() == R.id.menu_check_update){
                    try{
                        // showUpdateDialog catches and prints its own exceptions, so this catch
                        // only guards the call itself; either way the click counts as handled.
                        showUpdateDialog(LauncherActivity.this,config);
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
     * Shows the no-Wi-Fi dialog and stops when offline. Otherwise it shows the progress bar, then
     * clears the cached config and device entries on a worker thread and refetches. On success it
     * hides the bar, toasts and starts a new LauncherActivity without finishing this one.
     */
    private void bringNewConfig(Context context){
        try{
            if(WifiUtil.isNetworkConnected(this)==false){
                DialogueUtil.noWifiDialogue(this);
                return;
            }
            idProgressBar_in_new_launcher_activity.setVisibility(View.VISIBLE);
            ExecutorService fetchConfig= Executors.newSingleThreadExecutor();
            fetchConfig.submit(()->{
                // Clearing happens before the fetch, so a null result leaves no cached config
                // behind.
                Cache.clearCache(context,Constants.CONFIG);
                Cache.clearCache(context,Constants.DEVICE);
                config=ConfigDB.get(context);
                if(config==null){
                    // Retry until a config is received
                    bringNewConfig(context);
                    return;
                }else{
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            idProgressBar_in_new_launcher_activity.setVisibility(View.GONE);
                            Toast.makeText(context, "Successfully updated", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(LauncherActivity.this, LauncherActivity.class);
                            startActivity(intent);
                        }
                    });

                }
            });
            fetchConfig.shutdown();
        }catch(Exception e){
            Log.e("NewLauncher","Exception in bringNewConfig : "+ e.getMessage());
        }
    }


    /**
     * Builds dialog_update and walks the config's apps JSON array, acting on the entry whose
     * packageName matches this app's package, ignoring case. If the listed version differs from
     * the installed version code as floats, in either direction, it shows the listed version and
     * an update button; for example, a listed 5 against installed 4 shows "Version 5.0". If they
     * are equal, it shows the installed version with a green up-to-date status and hides both
     * buttons. Any exception, including a missing key or a null config, is printed.
     */
    public static void showUpdateDialog(Context context,MyJson config){
        try{
            Dialog dialog = new Dialog(context);
            dialog.setContentView(R.layout.dialog_update);
            dialog.setCancelable(true);

            ImageView cancelIcon = dialog.findViewById(R.id.cancel_icon);

            TextView launcherAppName = dialog.findViewById(R.id.launcher_app_name);
            TextView launcherVersion = dialog.findViewById(R.id.launcher_version);
            TextView status = dialog.findViewById(R.id.launcher_status);

            Button updateLauncher = dialog.findViewById(R.id.update_launcher);
            Button updateLater = dialog.findViewById(R.id.buttonUpdateLater);
            cancelIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            JSONArray apps=new JSONArray(config.get("apps"));
            for(int i=0;i<apps.length();i++){
                JSONObject app=apps.getJSONObject(i);
                String packageName=app.get("packageName").toString();
                String name=app.getString("appName");
                if(packageName.equalsIgnoreCase(context.getPackageName())){
                    String apkUrl=app.get("apkUrl").toString();
                    // Float.parseFloat accepts both "5" and "5.0", and the label built from the
                    // float reads "Version 5.0" for either.
                    float version=Float.parseFloat(app.get("version").toString());
                    float currentAppVersionCode=PackageUtil.getVersionCode(context,context.getPackageName());
                    System.out.println("");
                    if (version!=currentAppVersionCode){
                        status.setVisibility(View.GONE);
                        // Set launcher app details
                        updateLauncher.setVisibility(View.VISIBLE);
                        launcherVersion.setText("Version "+version);
                        // Downloading and installing run on a one-off single-thread executor,
                        // whose shutdown lets the one submitted task finish; toasts from that
                        // thread go through AppUtil.handlerToast.
                        updateLauncher.setOnClickListener(v ->{
                            ExecutorService downloadAndInstall=Executors.newSingleThreadExecutor();
                            downloadAndInstall.submit(()->{
                                dialog.dismiss();
                                AppUtil.handlerToast(context,"Launcher download started.");
                                boolean downloaded=PackageInstallManager.downloadPack(context,packageName,apkUrl,name);
                                System.out.println("");
                                if(downloaded){
                                    // When Build.BRAND matches Constants.BRAND_VIEW_SONIC the
                                    // package is only downloaded and the user is told to install
                                    // it from the downloads folder; other brands install through
                                    // AppInstallUtil.
                                    if(Build.BRAND.equalsIgnoreCase(Constants.BRAND_VIEW_SONIC)){
                                        AppUtil.handlerToast(context,"Please go to downloads folder and install manually.");
                                    }else{
                                        AppInstallUtil.installApp(context,packageName, apkUrl, name);
                                    }
                                }
                            });
                            downloadAndInstall.shutdown();
                        });

                    }else{
                        launcherVersion.setText("Version "+currentAppVersionCode);
                        status.setVisibility(View.VISIBLE);
                        status.setTextColor(Color.GREEN);
                        status.setText("Launcher is up-to-date");
                        updateLauncher.setVisibility(View.GONE);
                        updateLater.setVisibility(View.GONE);
                    }
                }

                launcherAppName.setText(PackageUtil.getAppName(context,context.getPackageName()));
                updateLater.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }

        }catch(Exception e){
            System.out.println("Exception in mabdjhbdk : "+ e.getMessage());
        }
    }
    @Override
    protected void onDestroy() {
        // Removing the callback stops the repeating capture, which would otherwise keep re-posting
        // itself on the main looper after the activity is gone.
        handler.removeCallbacks(screenshotRunnable);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            // super.onBackPressed finishes this activity, and finishAffinity then also closes the
            // activities below it in the task.
            super.onBackPressed();
            finishAffinity(); // This will close the app
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

        // new Handler() binds to the calling thread's looper, which is the main thread here. After
        // 2000 ms the flag resets, so a second press after that only shows the toast again.
        new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, BACK_PRESS_DELAY);
    }
    /**
     * Writes the view's drawing cache as a full-quality JPEG at the root of external storage,
     * named by the local yyyy-MM-dd_HH:mm:ss timestamp. Any Throwable, such as an I/O or
     * permission failure, is printed and swallowed.
     */
    public static void takeScreenshot(View view) {
        Date now = new Date();
        java.text.DateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss", Locale.getDefault());
        try {
            String mPath = Environment.getExternalStorageDirectory().toString() + "/" + df.format(now) + ".jpg";
            view.setDrawingCacheEnabled(true);
            Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
            view.setDrawingCacheEnabled(false);

            File imageFile = new File(mPath);
            try (FileOutputStream outputStream = new FileOutputStream(imageFile)) {
                int quality = 100;
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
                outputStream.flush();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    /**
     * Delivered on the main thread because it changes an ImageView. Results other than the two
     * handled strings leave the icon unchanged, and exceptions such as a null result or a missing
     * view are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageReceived(FirestoreNotification notification)
    {
        try{
            ImageView dynamicIcon = findViewById(R.id.wifi_con);
            switch (notification.getResult()) {
                case "internet_connected":
                    dynamicIcon.setImageResource(R.drawable.wifi_connected);
                    break;
                case "internet_disconnected":
                    dynamicIcon.setImageResource(R.drawable.wifi_off);
                    break;
            }
        }catch(Exception e){}

    }
}
