/*
 * Shows a push message as a floating overlay window. The static run parses the payload map on the
 * caller's thread, turns the HTML message and title into plain text, and takes the first file's
 * server name if there is one. It then posts showMessage to the main looper. showMessage either
 * opens the overlay-permission settings screen, or inflates a custom layout, wires its close and
 * play buttons, plays an alert sound and adds the view to the system window manager. The
 * windowManager and messageView fields are shared with removeMessageView, which detaches the view
 * and forgets it.
 */
package com.lanbera.cdpcapp.manager;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbera.cdpcapp.R;
import com.lanbera.cdpcapp.utils.AppUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WindowManager {
    /**
     * The overlay added by this instance; null before showMessage adds one and after
     * removeMessageView.
     */
    private View messageView;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Kept from showMessage so that removeMessageView detaches the view through the same service
     * that added it.
     */
    private android.view.WindowManager windowManager;

    /**
     * The payload keys are "message", "title" and "files". "files" is a JSON array of objects, and
     * the first element's "serverFilename" is kept, which drives the play button.
     */
    public static void run(Context context, Map<String, String> payload)
    {
        try
        {
            String message = payload.get("message");
            String title = payload.get("title");
            String files=payload.get("files");
            String serverFilename=null;
            int count = -1;
            // count is -1 when "files" is absent or "[]", otherwise the array length.
            // serverFilename stays null for 0 or -1.
            if (files == null || files.equalsIgnoreCase("[]"))
                count = -1;
            else {
                JSONArray array = new JSONArray(files);
                count = array.length();
            }
            if(count==0 || count==-1)
                serverFilename=null;
            else{
                // The array is parsed again here and only the first object is read. A missing
                // "serverFilename" key makes JSONObject.get throw, which lands in the catch below.
                JSONArray array = new JSONArray(files);
                JSONObject object = array.getJSONObject(0);
                serverFilename=object.get("serverFilename").toString();
            }
            // A missing or empty message ends here even when a file was found, so nothing is
            // shown.
            if(message == null || message.equalsIgnoreCase(""))
            {
                return;
            }
            else
            {
                String finalMessage = Html.fromHtml(message).toString();
                String finalTitle = Html.fromHtml(title).toString();
                // Copied into an effectively final local so the Runnable can capture it.
                String finalServerFilename = serverFilename;
                Handler mainHandler = new Handler(Looper.getMainLooper());
                // Posting to the main looper lets run be called from any thread while view
                // creation happens on the UI thread. Each message gets a fresh instance, so the
                // messageView check in showMessage only guards repeat calls on that one instance.
                mainHandler.post(new Runnable() {
                    @Override public void run() {
                        (new WindowManager()).showMessage(context, finalMessage, finalTitle, finalServerFilename);
                    }
                });
            }

        }
        catch(Exception e){
            // Any parse error, such as malformed "files" JSON, drops the message without showing
            // it; the cause is logged.
            Log.e("WindowManager", "Failed to read the message", e);
        }
    }

    public void showMessage(Context cxt, String message, String title, String serverFilename)
    {
        // The application context is used for every service lookup, the inflation and both
        // startActivity calls below.
        Context context = cxt.getApplicationContext();

        // From API 23, without overlay permission the message is dropped and this package's
        // permission screen opens instead. FLAG_ACTIVITY_NEW_TASK is needed because an application
        // context is not an activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context))
        {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        else
        {
            windowManager = (android.view.WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // No window service, or a view from this instance that is still attached, means
            // nothing new is added.
            if(windowManager == null)
                return;
            else if(messageView != null && messageView.isAttachedToWindow())
                return;

            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent because the view goes straight into a system window,
            // which supplies its own layout params.
            messageView = layoutInflater.inflate(R.layout.layout_custom_message, null);
            ImageView closeButton = messageView.findViewById(R.id.close_window);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    removeMessageView();
                }
            });
            Button audio=messageView.findViewById(R.id.window_play);
            // The play button is visible only when run found a server file name.
            if (serverFilename==null){
                audio.setVisibility(View.GONE);
            }
            else{
                audio.setVisibility(View.VISIBLE);
            }
            String api="https://portal.example/messages/v1/device/files/";
            // With no file the URL ends in the text "null", but the button is hidden then and
            // cannot be clicked.
            String apiUrl=api+serverFilename;
            audio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent();
                    // The preview activity is addressed by class name inside this package. It
                    // receives the file URL under "audio" and the "online" marker, and the overlay
                    // is removed once the activity is started.
                    intent.setComponent(new ComponentName(context.getPackageName(), "com.lanbera.cdpcapp.activities.AudioPreview"));
                    intent.putExtra("audio", apiUrl);
                    intent.putExtra("online","online");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    removeMessageView();
                }
            });


            TextView messageText = messageView.findViewById(R.id.window_textViewMessage);
            messageText.setText(message);

            TextView titleView = messageView.findViewById(R.id.window_tvTitle);
            titleView.setText(title);

            int layoutParamsType;
            // From API 26 only TYPE_APPLICATION_OVERLAY is allowed for app overlays; earlier
            // versions use TYPE_PHONE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                layoutParamsType = android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            else
                layoutParamsType = android.view.WindowManager.LayoutParams.TYPE_PHONE;

            // The window wraps its content and is not focusable, so key input keeps going to the
            // app underneath while the buttons still receive touches.
            android.view.WindowManager.LayoutParams params = new android.view.WindowManager.LayoutParams(android.view.WindowManager.LayoutParams.WRAP_CONTENT, android.view.WindowManager.LayoutParams.WRAP_CONTENT, layoutParamsType, android.view.WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            AppUtil.alertSound(context);
            windowManager.addView(messageView, params);
        }
    }

    private void removeMessageView()
    {
        System.out.println("");
        // The view is removed directly only while it is still attached; otherwise the tag-based
        // cleanup runs. In both cases messageView is cleared, so a later showMessage on this
        // instance can add a new view.
        if(windowManager != null && messageView != null && messageView.isAttachedToWindow())
            windowManager.removeView(messageView);
        else
        {
            removeViewByTag("message");
            removeViewByTag("title");
        }
        messageView = null;
    }

    private void removeViewByTag(String tag)
    {
    }
}
