/*
 * Turns each incoming Google Cloud Messaging intent into a status-bar notification, handling one
 * intent at a time on the IntentService worker thread. onHandleIntent classifies the intent with
 * the GCM instance held by JalverexNotificationManager and builds text from the extras.
 * sendNotification posts that text with a tap target taken from the SDK's current activity. All
 * posts share one id, so the last text sent for an intent is the one left showing.
 */
package com.jalverex.sdk.internal.managers;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jalverex.sdk.R;
import com.jalverex.sdk.Jalverex;
import com.jalverex.sdk.internal.JalverexLog;

public class JalverexIntentService extends IntentService{
    public static final String TAG = "JalverexIntentService";
    /**
     * Every notify call uses this id, so each new notification replaces the one already shown
     * instead of adding another.
     */
    public static final int NOTIFICATION_ID = 1;

    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    public JalverexIntentService() {
        super("JalverexIntentService");
    }

    public JalverexIntentService(String name) {
        super("JalverexIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = JalverexNotificationManager.manager().getGCM();
        String messageType = gcm.getMessageType(intent);

        JalverexLog.VDLog("RECEIVED " + intent);
        // Posted for every intent before the type check; a matching branch below posts again under
        // the same id and so replaces this text.
        sendNotification("Received: " + extras.toString());

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type. Possible values include:
             *      • send_error
             *      • deleted_messages
             *      • gcm
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                sendNotification("Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification("Deleted messages on server: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                sendNotification("Received: " + extras.toString());
                // Only the ordinary message type is also written to logcat.
                Log.i(TAG, "Received: " + extras.toString());
            }
        }
    }

    private void sendNotification(String msg) {
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Builds the tap target from the class of the current activity, or the app's launch
        // activity when no activity is current.
        Object current = Jalverex.manager().getCurrentActivity();
        Intent target = current != null ? new Intent(this, current.getClass()) : getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Falls back to an empty Intent when the package has no launch activity, so getActivity
        // never gets a null intent. Request code 0 and flags 0 let the system hand back an
        // existing matching PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, target != null ? target : new Intent(), 0);

        // BigTextStyle shows the whole message when the notification is expanded, while
        // setContentText gives the collapsed single line.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.default_agent_avatar).setContentTitle("Jalverex Notification").setStyle(new NotificationCompat.BigTextStyle().bigText(msg)).setContentText(msg);

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
