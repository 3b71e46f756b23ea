/*
 * Checks push handling end to end. When the app process is gone, the agent's next line reaches the
 * registered token as a push. JalverexPushUtils.onMessageReceived turns the SDK's push data into a
 * notification and refuses other data. Tapping the notification relaunches the host, whose start
 * reopens the chat with the line in it. The second test covers a campaign that never sends the
 * token, the nick fallback, encrypted text without a saved key, and denied notification
 * permission. Both tests read posted notifications from Robolectric's shadow NotificationManager.
 */
package com.jalverex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.jalverex.sdk.internal.JalverexChatActivity;
import com.jalverex.sdk.push.JalverexPushUtils;
import com.jalverex.standin.StandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Push notifications. */
public class PushTest extends SdkTestCase {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Lists every notification posted through the shadow manager in this test, so the size checks
     * below count only what onMessageReceived posted here.
     */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The host app as its manifest declares it: a launcher activity; the user allowed notifications. */
    private void installHost() {
        // Without POST_NOTIFICATIONS nothing is shown, as pushRules proves by denying it.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Registering HostActivity as the MAIN/LAUNCHER activity lets the package manager resolve
        // the app's launcher, which the relaunch from a tapped notification needs.
        ComponentName launcher = new ComponentName(app, HostActivity.class);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
    }

    @Test
    public void anAgentLineWhileTheAppIsDeadComesAsAPushThatReopensTheChat() throws Exception {
        installHost();
        // Push is switched on per campaign through its config. pushRules uses the same campaign
        // without this entry and sees no token sent.
        standIn.campaign("demo", "2").config.put("push_notifications", true);
        standIn.console().online("demo", "2", "agent1", "Anna", null, false);
        Jalverex.start(host.get(), "demo", "2", standIn.url());
        Jalverex.setPushRegistrationID("fcm-token-1");
        // The back end keys tokens by the visitor id that getVVCU returns.
        waitFor("token at the back end", 15000, () -> "fcm-token-1".equals(standIn.pushTokens.get(Jalverex.getVVCU())));
        ActivityController<JalverexChatActivity> chat = createChatAndLogIn();
        String cid = standIn.lastContact().id;
        standIn.console().join(cid, "agent1");
        waitFor("agent online", 15000, () -> Jalverex.getContact().getAgent() != null);
        idleFor(300);
        chat.get().findViewById(R.id.buttonMinimize).performClick();
        // Minimizing finishes the chat activity itself, which is what the wait checks.
        waitFor("minimized", 5000, () -> chat.get().isFinishing());

        PersistenceTest.killProcess(chat, host);
        // Waiting until the back end has the visitor offline makes the agent's next line take the
        // push path instead of the live connection.
        waitFor("visitor away", 15000, () -> standIn.console().fromVisitor(cid).stream().anyMatch(v -> v.kind.equals("offline")));
        standIn.console().say(cid, "Your parcel has left");
        // Read with no wait after say, so the test relies on the push being recorded by the time
        // say returns.
        StandIn.Push push = standIn.pushes.get(0);
        assertEquals("fcm-token-1", push.token);
        // The push does not carry the line as plain text. The notification text below shows it
        // turned back into the line and prefixed with the agent's nick.
        assertNotEquals("Your parcel has left", push.data.get("message"));
        // Data without the SDK's marker is left to the host: the call returns false and no
        // notification is posted.
        assertFalse(JalverexPushUtils.onMessageReceived(app, Map.of("from", "shop", "message", "Sale")));
        assertTrue(notifications().isEmpty());
        // A true result means the push was the SDK's. The notification is posted within the call,
        // so the size check needs no wait.
        assertTrue(JalverexPushUtils.onMessageReceived(app, push.data));
        assertEquals(1, notifications().size());
        Notification shown = notifications().get(0);
        assertEquals("Anna: Your parcel has left", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The user taps it: the SDK relaunches the host, whose start restores the chat and opens it.
        Robolectric.buildActivity(JalverexChatActivity.class, shadowOf(shown.contentIntent).getSavedIntent()).setup().pause().stop().destroy();
        // The relaunch asks Android to start the host, and startedActivity picks up that request.
        host = startedActivity(HostActivity.class);
        Jalverex.start(host.get(), "demo", "2", standIn.url());
        ActivityController<JalverexChatActivity> reopened = startedActivity(JalverexChatActivity.class);
        waitFor("the line in the chat", 15000, () -> PersistenceTest.shownRows(reopened.get()).contains("Your parcel has left"));

        // Clearing the registration ID removes the token at the back end as well.
        Jalverex.setPushRegistrationID(null);
        waitFor("token cleared", 15000, () -> standIn.pushTokens.isEmpty());
        reopened.pause().stop().destroy();
    }

    @Test
    public void pushRules() {
        // Campaign 2 does not enable push: the token stays on the device.
        Jalverex.start(host.get(), "demo", "2", standIn.url());
        Jalverex.setPushRegistrationID("fcm-token-2");
        waitFor("configuration", 15000, () -> !standIn.requests("/config").isEmpty());
        // Gives a /set_token request time to appear. None must, since this campaign never enabled
        // push.
        idleFor(500);
        assertTrue(standIn.requests("/set_token").isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // No nick: the localized "agent"; encrypted but no contact key saved: the text as it came.
        assertTrue(JalverexPushUtils.onMessageReceived(app, Map.of("vvc", "TRUE", "message", "Hello")));
        assertTrue(JalverexPushUtils.onMessageReceived(app, Map.of("vvc", "true", "message", "c2VjcmV0", "encrypted", "1", "nick", "Anna")));
        List<String> texts = new ArrayList<>();
        for (Notification n : notifications()) texts.add(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Compared as sets, so the order in which the two notifications are listed does not
        // matter.
        assertEquals(Set.of("Agent: Hello", "c2VjcmV0"), Set.copyOf(texts));
        // Notifications not allowed: nothing shown, the push is still the SDK's.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(JalverexPushUtils.onMessageReceived(app, Map.of("vvc", "true", "message", "Hi")));
        // Still the two from before: denied permission suppresses the notification, yet
        // onMessageReceived still claims the push.
        assertEquals(2, notifications().size());
    }
}
