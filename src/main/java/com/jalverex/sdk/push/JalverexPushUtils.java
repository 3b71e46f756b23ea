/*
 * Turns incoming push data into a system notification that opens the chat screen.
 * onMessageReceived filters for Jalverex payloads, sets the shared application if missing and
 * checks that notifications may be posted. On API 26+ it creates the channel once, then builds the
 * text with getMessageFromPushPayload and posts it through showNotification and
 * createNotification. The static channelCreated flag is set after the channel is created and
 * cleared by dismissJalverexNotifications after the channel is deleted, so the next message
 * creates the channel again. onNewToken hands a new push token to JalverexCore.
 */
package com.jalverex.sdk.push;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.JalverexChatActivity;
import com.jalverex.sdk.internal.JalverexConfigurationManager;
import com.jalverex.sdk.internal.JalverexCore;
import com.jalverex.sdk.internal.JalverexLocalizationManager;
import com.jalverex.sdk.internal.JalverexLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class JalverexPushUtils {
    /**
     * Fixed id shared by showNotification below API 26 and by the cancel in
     * dismissJalverexNotifications.
     */
    private static final int NOTIFICATION_ID = 882;
    /**
     * Static, so it lasts for the process; a new process starts with false and calls
     * createNotificationChannel again.
     */
    private static boolean channelCreated = false;

    @SuppressLint("NewApi")
    public static boolean onMessageReceived(Context appContext,
                                            Map<String, String> remoteMessageData) {
        JalverexLog.VDLog("onMessageReceived" + remoteMessageData);
        // Returns false for non-Jalverex payloads, so the caller can route them elsewhere.
        if (! JalverexUtils.isJalverexPushData(remoteMessageData)) {
            return false;
        }
        // A push can start the process before the host starts the SDK; the saved contact key and
        // the strings are read through the shared application.
        if (JalverexConfigurationManager.manager().getSharedApplication() == null) {
            JalverexConfigurationManager.manager().setSharedApplication((Application) appContext.getApplicationContext());
        }
        if (!canPostNotifications(appContext)) {
            // Jalverex data is present, but notifications can't be shown:
            // report the message as handled and skip displaying anything.
            JalverexLog.VDLog("JalverexPush: notifications are disabled or permission is missing; skipping notification.");
            // Returns true so the caller treats the Jalverex message as consumed even though
            // nothing is shown.
            return true;
        }
        // The channel id comes from getChannelId, the same id createNotification passes to the
        // builder, so posted notifications land on this channel.
        if (JalverexUtils.isApiLevelAtLeast(26) && !channelCreated) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            //NotificationChannel initialization
            NotificationChannel mChannel = new NotificationChannel(getChannelId(appContext), "Chat", importance);
            NotificationManager mNotificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(mChannel);
            channelCreated = true;
        }

        JalverexLog.VDLog("onMessageReceived is Jalverex!" + remoteMessageData);
        // The text is built before posting; for an encrypted payload it needs the contact key read
        // through the shared application set above.
        String msg = getMessageFromPushPayload(remoteMessageData);
        showNotification(appContext, msg);
        return true;
    }

    /**
     * Returns whether the app is allowed to post notifications: notifications must be enabled
     * and, on API 33 and above, the {@code POST_NOTIFICATIONS} permission must be granted.
     */
    public static boolean canPostNotifications(Context context) {
        try {
            boolean areNotificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
            if (!areNotificationsEnabled) {
                return false;
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                return true;
            }

            return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
        }
        catch (Throwable t){

        }
        // If any of the checks above throws, the empty catch falls through and the method reports
        // true.
        return true;
    }

    /**
     * Flattens the JSON into string pairs through JalverexUtils.getJSONString, dropping keys whose
     * value comes back null, then uses the Map overload.
     */
    public static String getMessageFromPushPayload(JSONObject remoteMessageData) {
        HashMap<String, String> outData = new HashMap<>();
        Iterator<String> iter = remoteMessageData.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            String val = JalverexUtils.getJSONString(remoteMessageData, key);
            if (key != null && val != null) {
                outData.put(key, val);
            }
        }
        return getMessageFromPushPayload(outData);
    }

    /**
     * Builds "nick: text", for example {"message":"Hi","nick":"Bot"} gives "Bot: Hi"; a payload
     * with no usable decrypted text returns the raw message without a nick, which is null if
     * "message" is absent.
     */
    public static String getMessageFromPushPayload(Map<String, String> remoteMessageData) {
        String message = remoteMessageData.get("message");
        String encrypted = remoteMessageData.get("encrypted");
        String nick = remoteMessageData.get("nick");
        // Without a nick, the localized "agent" string is used, and "Agent" if that lookup throws.
        if (nick == null) {
            try {
                nick = JalverexLocalizationManager.manager().getLocalizedString("agent");
            } catch (Exception e) {
                nick = "Agent";
            }
        }

        String decryptedMessage = message;
        // Any value under "encrypted" marks the message as encrypted; it is decrypted with the
        // saved contact key, and with no key the text is treated as unavailable.
        if (encrypted!=null) {
            String contactKey = JalverexConfigurationManager.manager().getContactKey();
            if (contactKey != null) {
                decryptedMessage = JalverexUtils.decryptString(message, contactKey);
            } else {
                decryptedMessage = null;
            }
        }

        if (decryptedMessage!=null) {
            return nick + ": " + decryptedMessage;
        }
        else {
            return message;
        }
    }




    /**
     * Logs the token and hands it to JalverexCore as the push registration id.
     */
    public static void onNewToken(String s) {
        JalverexLog.VDLog("onNewToken " + s);
        JalverexCore.setPushRegistrationID(s);
    }

    private static void showNotification(Context ctx, String msg) {
        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = createNotification(ctx, msg);
        int notifId = NOTIFICATION_ID;
        if (JalverexUtils.isApiLevelAtLeast(26)) {
            // On API 26+ each notification gets a random id so it doesn't replace earlier ones.
            // Below 26 the fixed id keeps only the latest, which the cancel in
            // dismissJalverexNotifications relies on.
            notifId = new Random().nextInt();
        }
        mNotificationManager.notify(notifId, mBuilder.build());
    }

    @SuppressLint("InlinedApi")
    private static NotificationCompat.Builder createNotification(Context ctx, String msg) {
        Intent resultIntent = new Intent(ctx, JalverexChatActivity.class);
        resultIntent.putExtra("jalverex_OpenFromNotif", true);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Below API 31 no flags are passed, giving a PendingIntent with default flags.
        int pendingIntentFlags = 0;

        if (JalverexUtils.isApiLevelAtLeast(31)) {
            // This is required as of API 31 (S)
            pendingIntentFlags = PendingIntent.FLAG_IMMUTABLE;
        }

        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, resultIntent, pendingIntentFlags);
        String appName = JalverexUtils.getApplicationLabel(ctx);
        if (appName == null) {
            appName = "Jalverex Chat";
        }
        NotificationCompat.Builder mBuilder;
        // Only API 26+ gets the channel id; older versions use the builder without a channel.
        if (JalverexUtils.isApiLevelAtLeast(26)) {
            mBuilder = new NotificationCompat.Builder(ctx, getChannelId(ctx));
        }
		else {
            mBuilder = new NotificationCompat.Builder(ctx);
        }
        // Uses the application's own icon as the small icon.
        mBuilder.setSmallIcon(ctx.getApplicationInfo().icon);
        mBuilder.setContentTitle(appName);
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
        mBuilder.setContentText(msg);
        // Auto-cancel removes the notification once the user taps it.
        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(contentIntent);
        return mBuilder;
    }

    /**
     * Builds a per-app id, for example "com.jalverex.push.channel.id.com.example.app" for the
     * package com.example.app.
     */
    private static String getChannelId(Context context) {
        return "com.jalverex.push.channel.id." + JalverexUtils.applicationBundleName(context);
    }

    @SuppressLint("NewApi")
    public static void dismissJalverexNotifications(Context context) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (JalverexUtils.isApiLevelAtLeast(26)) {
            // Deleting the channel also removes the notifications posted on it
            mNotificationManager.deleteNotificationChannel(getChannelId(context));
            // Cleared so the next onMessageReceived creates the deleted channel again.
            channelCreated = false;
        } else {
            mNotificationManager.cancel(NOTIFICATION_ID);
        }
    }
}
