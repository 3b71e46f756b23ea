/*
 * Turns a push broadcast into a status bar notification that opens the chat screen. onReceive
 * first acknowledges and drops broadcasts that JalverexUtils does not recognise or that carry no
 * extras. It then reads the message, encrypted and nick extras, and decrypts the message with the
 * configured contact key when the encrypted extra is present. The resulting text goes to
 * showNotification, which gets a builder from createNotification and posts it under
 * NOTIFICATION_ID.
 */
package com.jalverex.sdk.push;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.JalverexChatActivity;
import com.jalverex.sdk.internal.managers.JalverexConfigurationManager;
import com.jalverex.sdk.internal.managers.JalverexLocalizationManager;

public class JalverexNotificationBroadcastReceiver extends BroadcastReceiver {

    /**
     * With one fixed id, each new notification replaces the one already shown instead of stacking
     * beside it.
     */
    public static int NOTIFICATION_ID = 882;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Non-Jalverex broadcasts are acknowledged and ignored so other receivers can handle them.
        boolean isJalverex = JalverexUtils.isJalverexIntent(intent);
        if (!isJalverex) {
            setResultCode(Activity.RESULT_OK);
            return;
        }

        String nick, thisMsg;

        if (intent == null || (intent.getExtras() == null)) {
            setResultCode(Activity.RESULT_OK);
            return;
        }


        String msg = intent.getExtras().getString("message");
        String encrypted = intent.getExtras().getString("encrypted");
        nick = intent.getExtras().getString("nick");

        if (nick == null) {
            // When the broadcast names no sender, the localized agent label is used instead.
            nick = JalverexLocalizationManager.manager().getLocalizedString("agent");
        }
        String agentMsg = msg;
        // Any non-null encrypted extra marks the message as encrypted, whatever its value. Without
        // a contact key, agentMsg becomes null.
        if (encrypted != null) {
            String contactKey = JalverexConfigurationManager.manager().getContactKey();
            if (contactKey != null) {
                agentMsg = JalverexUtils.decryptMessage(msg, contactKey);
            } else {
                agentMsg = null;
            }
        }
        if (agentMsg != null) {
            // Example: nick "Support" and decrypted text "Hi" give "Support: Hi".
            thisMsg = nick + ": " + agentMsg;

            showNotification(context, thisMsg);
        } else {
            // The text is shown as received, without the nick prefix, when decryption had no
            // contact key or returned null.
            showNotification(context, msg);
        }

        setResult(Activity.RESULT_OK, null, null);
    }

    private void showNotification(Context self, String msg) {
        NotificationManager mNotificationManager = (NotificationManager) self.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = createNotification(self, msg);

        if (builder != null) {
            mNotificationManager.notify(NOTIFICATION_ID, builder.build());
        }
    }

    public NotificationCompat.Builder createNotification(Context self, String msg) {
        if (self != null) {
            Intent intent = new Intent(self, JalverexChatActivity.class);
            intent.putExtra("jalverex_OpenFromNotif", true);

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 and flags 0 make every notification reuse the same PendingIntent for
            // an equal intent.
            PendingIntent contentIntent = PendingIntent.getActivity(self, 0, intent, 0);

            String appName = JalverexUtils.getApplicationLabel(self);

            // A fixed title is used when the application label cannot be read.
            if (appName == null) {
                appName = "Jalverex Chat";
            }
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(self);
            mBuilder.setSmallIcon(self.getApplicationInfo().icon);
            mBuilder.setContentTitle(appName);
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
            mBuilder.setContentText(msg);
            // Tapping dismisses the notification and opens the chat activity with the
            // jalverex_OpenFromNotif extra set.
            mBuilder.setAutoCancel(true);
            mBuilder.setContentIntent(contentIntent);

            return mBuilder;
        }

        // Without a context no builder is returned.
        return null;
    }
}
