/*
 * Receives GCM push messages and turns them into local work. An "aps" payload marks favorites
 * dirty and then either loads updates at once, when setFront has flagged the app as in front, or
 * posts a status-bar notification. An "xc" payload is rebroadcast locally when the cache manager
 * exists; otherwise its "fupd" part names a folder and files whose stored entries are removed
 * through the folder and file list handlers. Registration hands the new id to the update handler,
 * which is created on demand.
 */
package com.qualerel.android.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gcm.GCMBaseIntentService;
import com.qualerel.android.App;
import com.qualerel.android.Core;
import com.qualerel.android.R;
import com.qualerel.android.handlers.FileListHandler;
import com.qualerel.android.handlers.FolderHandler;
import com.qualerel.android.handlers.UpdateHandler;
import com.qualerel.android.helpers.LogHelper;

import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {
    private NotificationManager gcmNotificationManager;
    /**
     * Used both by startForeground and by notify, so a later post with this id replaces the
     * notification shown earlier under it.
     */
    private final int NOTIFICATION_ID = 2;
    private Notification gcmNotification = null;
    public static final String ACTION_TOGGLE_INFRONT = "com.qualerel.android.services.gcmintentservice.setinFront";
    public static final String ACTION_TOGGLE_INFRONTOFF = "com.qualerel.android.services.gcmintentservice.setinFrontOff";
    /**
     * The local broadcast a hot update ("xc") is handed to the running app with.
     */
    public static final String ACTION_PUSH_EVENT = "cloudme-push-event";
    /**
     * Static so the value set through setFront is seen by any instance; onMessage reads it to
     * choose between loading updates and notifying.
     */
    private static boolean inFront = false;

    public static void setFront(boolean value) {
        inFront = value;
    }

    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    protected void onRegistered(Context context, String regId) {
        LogHelper.d("onRegistered gcm");
        // Creates the handler when none exists yet, so register always has a target.
        if (App.updateHandler == null)
            App.updateHandler = new UpdateHandler();

        App.updateHandler.register(regId);
    }

    /**
     * Unregistration is ignored; the update handler is not told.
     */
    @Override
    protected void onUnregistered(Context context, String regId) {
    }

    @Override
    public void onMessage(Context context, Intent intent) {
        LogHelper.d("recieved GCM message from server");
        // Messages without extras carry no payload to read, so they are dropped.
        if (intent == null || intent.getExtras() == null) {
            return;
        }
        
        if (gcmNotificationManager == null)
            gcmNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // "aps" takes precedence: "xc" is only handled when "aps" is absent.
        String message = intent.getExtras().getString("aps");
        String xios = intent.getExtras().getString("xc");
        LogHelper.d("gcm information " + intent.getExtras() + " \nfurther\n" + intent.getAction());
        if (message != null) {
            LogHelper.d("GCM using json parse " + parse_json_add(message, "alert") + parse_json_add(message, "badge"));
            String title = parse_json_add(message, "alert");
            String update = parse_json_add(message, "badge");
            
            // The badge becomes the count in the notification text: a missing badge gives "You
            // have updates", a badge of 150 gives "99+ updates", and 7 gives "7 updates".
            if (update == null)
                update = "You have";
            else if (Integer.valueOf(update) > 99)
                update = "99+";
            
            LogHelper.d("original GCM message from server " + intent.getAction() + update + " "
                    + intent.getExtras().size() + " " + intent.getExtras());
            LogHelper.d("sending GCM message from server" + title + " " + inFront);

            // Flags the favorite handler, if one exists, as dirty before either branch runs.
            if (App.favoriteHandler != null)
                App.favoriteHandler.dirty = true;

            // With the app in front no notification is posted; updates are loaded directly
            // instead.
            if (inFront)
                App.updateHandler.loadUpdatesNew(null);
            else
                notify(title, update);
        } else if (xios != null) {
            // With a cache manager present the raw "xc" string is handed to in-process receivers
            // through a local broadcast; without one, the stored entries are updated here.
            if (App.cacheMng != null) {
                sendIntent(intent.getExtras());
            } else {
                // Nested values come back as JSON text and are parsed again, e.g. xc
                // {"fupd":{"fid":5,"cfid":7}} gives update {"fid":5,"cfid":7}, folder "5" and
                // updateFolder "7", while the missing "did" gives null.
                String update = parse_json_add(xios, "fupd");
                LogHelper.d("hot update information " + update);

                if (update != null) {
                    parse_json_add(update, "a");
                    String folder = parse_json_add(update, "fid");
                    String updateFolder = parse_json_add(update, "cfid");
                    String updateFile = parse_json_add(update, "did");
                    parse_json_add(update, "n");

                    // Only entries named in the message are touched: cfid removes that folder's
                    // record, and a present did clears the files of folder fid.
                    if (updateFolder != null)
                        FolderHandler.removeFolderFromDB(Long.valueOf(updateFolder).longValue());

                    if (updateFile != null)
                        FileListHandler.removeFilesFromFolder(Long.valueOf(folder));
                }
            }
        }
    }

    /**
     * Forwards only the "xc" string and no other extras; LocalBroadcastManager delivers it only
     * inside this app's process.
     */
    private void sendIntent(Bundle extras) {
        LogHelper.d("sender", "Broadcasting message");
        Intent intent = new Intent(ACTION_PUSH_EVENT);
        // You can also include some extra data.
        intent.putExtra("xc", extras.getString("xc"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Returns the named top-level value as a string, or null when the input is null, is not a JSON
     * object or lacks the key; parse failures are only logged.
     */
    private String parse_json_add(String json_string, String name) {
        String result = null;
        if (json_string == null) {
            return result;
        }
        try {
            JSONObject jObject = new JSONObject(json_string);
            result = jObject.get(name).toString();
        } catch (Exception e) {
            LogHelper.d("Exception reading JSon " + e);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Errors are only logged; nothing is retried here.
     */
    @Override
    public void onError(Context con, String error) {
        LogHelper.d("GCM error: " + error);
    }

    /**
     * Pending intent with request code 1 and no flags that reopens Core; used as the content
     * intent of the foreground notification.
     */
    PendingIntent createPendingIntent() {
        Intent intent = createNotification();
        return PendingIntent.getActivity(getApplicationContext(), 1, intent, 0);
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing Core instance to the top and reuses it instead
     * of stacking a new one.
     */
    Intent createNotification() {
        Intent intent = new Intent(getApplicationContext(), Core.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        LogHelper.d("generating GCM notification ");
        return intent;
    }

    @SuppressWarnings("deprecation")
    void startNotification(String title) {
        Intent intent = createNotification();
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(getApplicationContext())
                .setAutoCancel(false).setTicker(title).setContentTitle("CloudMe")
                .setSmallIcon(R.drawable.cloudme_start).setContentIntent(createPendingIntent()).setOngoing(true)
                .setNumber(0);
        builder.build();

        gcmNotification = builder.getNotification();
        gcmNotification.flags |= Notification.FLAG_ONGOING_EVENT;

        LogHelper.d("starting notification GCM " + getApplicationContext() + " " + title + " " + pendingIntent);
        startForeground(NOTIFICATION_ID, gcmNotification);
    }

    @SuppressWarnings("deprecation")
    private void notify(String title, String update) {
       
        // Exits without posting anything when UpdateHandler.getNotificationCached returns false.
        if (!UpdateHandler.getNotificationCached())
            return;
        
        // setOnlyAlertOnce keeps a repeated post under the same id from alerting again, and
        // setAutoCancel removes the notification when tapped.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.cloudme_start).setContentTitle(title)
                        .setContentText(update + " updates").setOnlyAlertOnce(true).setAutoCancel(true);
        // Creates an explicit intent for an Activity in your app

        Intent resultIntent = new Intent(getApplicationContext(), Core.class);
        resultIntent.setAction(Intent.ACTION_MAIN);
        // The task stack builder gives the opened Core activity a back stack; FLAG_UPDATE_CURRENT
        // updates an existing matching pending intent instead of creating another.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        // DEFAULT_ALL turns on the default sound, vibration and lights.
        mBuilder.setDefaults(Notification.DEFAULT_ALL);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification noti = mBuilder.build();
        mNotificationManager.notify(NOTIFICATION_ID, noti);

        LogHelper.d("Should have pushed a notification");
    }

}
