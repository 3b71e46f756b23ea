/*
 * Exercises what the SDK keeps once the app process ends: an open chat reopened from saved state,
 * a customer's chat found again through the customer token on a device with nothing saved, a chat
 * that ended while the app was dead, and when the visitor ID changes. killProcess tears down the
 * XMPP connection and the API manager's timers and calls newProcess. killAndRelaunch then clears
 * the recorded onPersistence calls and builds a new host activity, so each test restarts with
 * start() and waits for a fresh /config request. observe() is called after the relaunch to record
 * onPersistence, and shownRows and texts read what the chat list shows.
 */
package com.jalverex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalverex.sdk.internal.JalverexAPIManager;
import com.jalverex.sdk.internal.JalverexChatActivity;
import com.jalverex.sdk.internal.JalverexChatStorageManager;
import com.jalverex.sdk.internal.JalverexXMPPConnection;
import com.jalverex.sdk.model.JalverexConversation;
import com.jalverex.sdk.model.chat.JalverexAttachment;
import com.jalverex.sdk.model.chat.JalverexChatAck;
import com.jalverex.sdk.model.chat.JalverexMessage;
import com.jalverex.sdk.model.chat.JalverexPresence;
import com.jalverex.standin.StandIn;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Restore after an app kill, customer token and conversations, with onPersistence. */
public class PersistenceTest extends SdkTestCase {
    /** onPersistence calls: {conversation, contact, resumed}. */
    private final List<Object[]> persisted = new ArrayList<>();

    /**
     * Replaces the manager's callbacks with one that records only onPersistence. Tests call it
     * after the relaunch and before start, so the restored state is reported to it.
     */
    private void observe() {
        Jalverex.manager().setCallbacks(new Jalverex.JalverexCallbacks() {
            @Override
            public void onNewAgentData(boolean hasAgent, int queue, JSONObject agent) {
            }

            @Override
            public void onPersistence(JalverexConversation conversation, JalverexContact contact, boolean resumed) {
                // The array order, conversation, contact, resumed, is what the tests read back as
                // indexes 0, 1 and 2.
                persisted.add(new Object[] {conversation, contact, resumed});
            }
        });
    }

    /**
     * The app process ends: nothing of it runs any more (its XMPP socket and timers die with it), the
     * SDK's singletons are gone, the saved preferences stay.
     */
    static void killProcess(ActivityController<?>... open) {
        // Open activities are run to destroyed first, in the order given.
        for (ActivityController<?> a : open) a.pause().stop().destroy();
        JalverexXMPPConnection xmpp = JalverexXMPPConnection.currentConnection();
        // Both callbacks are cleared before the disconnect, so nothing the closing connection
        // reports reaches the dead process's listeners.
        xmpp.setConnectionCallbacks(null);
        xmpp.setMessageCallbacks(null);
        xmpp.stopPingTimer();
        xmpp.disconnect();
        JalverexAPIManager api = JalverexAPIManager.manager();
        // Stops each repeating task the API manager runs, so none keeps firing into the next
        // process.
        api.stopMediaFetcher();
        api.stopWidgetLogger();
        api.stopConversationChecker();
        newProcess();
    }

    /** The process ends and a new one opens the host activity. */
    private void killAndRelaunch(ActivityController<?>... open) {
        killProcess(open);
        // Calls from the old process are dropped, so the checks see only those made after the
        // relaunch.
        persisted.clear();
        // A new host activity through its full setup; the SDK itself is not started here.
        host = Robolectric.buildActivity(HostActivity.class).setup();
    }

    /** The texts of the chat screen's rows, as the list shows them. */
    static List<String> shownRows(JalverexChatActivity chat) {
        List<String> out = new ArrayList<>();
        ListView list = chat.findViewById(R.id.tableView);
        ListAdapter a = list.getAdapter();
        // Each row view is built from the adapter, and texts collects every visible, non-empty
        // TextView in it, depth first.
        for (int i = 0; a != null && i < a.getCount(); i++) texts(a.getView(i, null, list), out);
        return out;
    }

    static void texts(View v, List<String> out) {
        // Hidden or empty TextViews add nothing, so blank labels in a row do not show up among its
        // texts.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        // Recurses into every child of a ViewGroup; a plain View ends the recursion.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    /** A customer token as a host's back end would issue it: header.payload.signature, the payload naming the customer. */
    static String customerToken(String customerId) {
        // URL-safe Base64 without padding, as JWT segments use.
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // Only the payload varies, as {"id":customerId}; the header and the last segment are fixed
        // and their content is not checked here.
        return b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(UTF_8)) + "."
                + b64.encodeToString(("{\"id\":\"" + customerId + "\"}").getBytes(UTF_8)) + ".c2lnbmVkLWJ5LXRoZS1ob3N0";
    }

    private void start(JalverexOptions options) {
        // Counts the /config requests first, so the wait ends on this start's own request rather
        // than an earlier one.
        int configs = standIn.requests("/config").size();
        Jalverex.start(host.get(), "demo", "1", standIn.url(), options);
        waitFor("configuration", 15000, () -> standIn.requests("/config").size() > configs);
        // A short idle after the configuration lets work queued behind it run.
        idleFor(300);
    }

    @Test
    public void anOpenChatComesBackAfterTheAppIsKilled() throws Exception {
        standIn.console().online("demo", "1", "agent1", "Anna", null, false);
        startSdk();
        ActivityController<JalverexChatActivity> chat = createChatAndLogIn();
        String cid = standIn.lastContact().id;
        standIn.console().join(cid, "agent1");
        standIn.console().say(cid, "Hello, how can I help?");
        // The agent's line must be on screen before the kill, so afterwards it can only come back
        // from history.
        waitFor("agent line shown", 15000, () -> shownRows(chat.get()).contains("Hello, how can I help?"));
        EditText field = chat.get().findViewById(R.id.textField);
        field.setText("My order is late");
        chat.get().findViewById(R.id.buttonSend).performClick();
        // Waits until the server has the visitor's line, so it is part of the history before the
        // process dies.
        standIn.console().awaitFromVisitor(cid, v -> "My order is late".equals(v.text), 10000);
        idleFor(300);

        // Both the chat screen and the host close, as they would when the process ends.
        killAndRelaunch(chat, host);
        observe();
        start(null);
        // Index 1 is the second /config request, the relaunch's, after startSdk's; it must carry
        // the saved contact ID as cid.
        assertEquals(cid, standIn.requests("/config").get(1).query.get("cid"));
        ActivityController<JalverexChatActivity> again = startedActivity(JalverexChatActivity.class);
        waitFor("history shown", 15000, () -> shownRows(again.get()).containsAll(List.of("Hello, how can I help?", "My order is late")));
        waitFor("onPersistence", 5000, () -> !persisted.isEmpty());
        assertEquals(cid, ((JalverexContact) persisted.get(0)[1]).contactID);
        // resumed is false here, where the contact came back from this device's saved state; in
        // the token test it is true.
        assertEquals(false, persisted.get(0)[2]);
        // Two "online" entries: the first login and the one after the relaunch.
        waitFor("XMPP login again", 15000, () -> standIn.console().fromVisitor(cid).stream().filter(v -> v.kind.equals("online")).count() == 2);
        standIn.console().say(cid, "Still there?");
        waitFor("live again", 15000, () -> shownRows(again.get()).contains("Still there?"));

        killAndRelaunch(again, host);
        // Called after the relaunch but before start: the contact must still be restored, yet no
        // chat screen may start.
        Jalverex.disableChatViewAutoRestoringOnAppKill();
        start(null);
        waitFor("contact restored", 15000, () -> Jalverex.getContact() != null);
        waitFor("side tab", 5000, () -> Jalverex.manager().isShowingSideTab());
        // No activity was started from the application, so the chat stays behind the side tab.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aCustomersChatFollowsThemToAnotherDevice() throws Exception {
        String token = customerToken("maria-7");
        standIn.console().online("demo", "1", "agent1", "Anna", null, false);
        // Set before start, so the first /conversations request can carry it as tok.
        Jalverex.setCustomerToken(token);
        startSdk();
        waitFor("conversations asked", 15000, () -> !standIn.requests("/conversations").isEmpty());
        assertEquals(token, standIn.requests("/conversations").get(0).query.get("tok"));
        ActivityController<JalverexChatActivity> chat = createChatAndLogIn();
        StandIn.Contact k = standIn.lastContact();
        assertEquals(token, k.customerToken);
        // The server takes the customer ID from the token's payload segment.
        assertEquals("maria-7", k.customerExtId);
        standIn.console().join(k.id, "agent1");
        standIn.console().say(k.id, "Hi Maria");
        waitFor("agent line shown", 15000, () -> shownRows(chat.get()).contains("Hi Maria"));

        // Another device: nothing saved there, and the host starts before it has the token.
        killAndRelaunch(chat, host);
        // Clearing JalverexSharedPreferences removes everything the earlier run saved, as on a
        // fresh device.
        RuntimeEnvironment.getApplication().getSharedPreferences("JalverexSharedPreferences", 0).edit().clear().commit();
        observe();
        // Counts taken before start, to show below that nothing is requested until the token is
        // set.
        int asked = standIn.requests("/conversations").size(), polled = standIn.requests("/state").size();
        // WAIT_UNTIL_TOKEN_IS_SET under WAIT_FOR_TOKEN must hold back conversation lookups and
        // state polling until setCustomerToken.
        start(new JalverexOptions.Builder().putNumber(JalverexOptions.Keys.WAIT_FOR_TOKEN, JalverexOptions.WAIT_UNTIL_TOKEN_IS_SET).build());
        // Half a second with no new /conversations or /state request shows the SDK is waiting.
        idleFor(500);
        assertEquals(asked, standIn.requests("/conversations").size());
        assertEquals(polled, standIn.requests("/state").size());

        // Setting the token ends the wait; with nothing saved, the conversation can only be found
        // through the token.
        Jalverex.setCustomerToken(token);
        waitFor("onPersistence", 15000, () -> !persisted.isEmpty());
        assertEquals(k.conversationId, ((JalverexConversation) persisted.get(0)[0]).conversationID);
        assertEquals(k.id, ((JalverexContact) persisted.get(0)[1]).contactID);
        // resumed is true when the contact came through the customer's conversation on the server.
        assertEquals(true, persisted.get(0)[2]);
        // The contact's transcript was fetched, which is how the agent's earlier line can show on
        // this device.
        assertFalse(standIn.requests("/transcript/" + k.id).isEmpty());
        waitFor("XMPP login from the other device", 15000,
                () -> standIn.console().fromVisitor(k.id).stream().filter(v -> v.kind.equals("online")).count() == 2);
        waitFor("side tab", 5000, () -> Jalverex.manager().isShowingSideTab());
        ((View) host.get().findViewById(R.id.right_middle).getParent()).performClick();
        ActivityController<JalverexChatActivity> there = startedActivity(JalverexChatActivity.class);
        waitFor("history shown", 15000, () -> shownRows(there.get()).contains("Hi Maria"));
        there.pause().stop().destroy();
    }

    @Test
    public void aChatEndedWhileTheAppWasDeadStaysClosedAndItsUnreadLinesBadgeTheTab() throws Exception {
        String token = customerToken("luca-3");
        standIn.console().online("demo", "1", "agent1", "Anna", null, false);
        Jalverex.setCustomerToken(token);
        startSdk();
        List<String> received = new ArrayList<>();
        // Only onNewMessage records: the chat screen never opens in this test, so lines are seen
        // through this callback.
        Jalverex.manager().setMessageCallbacks(new JalverexChatStorageManager.JalverexChatMessageCallback() {
            public void onNewMessage(JalverexMessage message) { received.add(message.messageText); }
            public void onNewPresence(JalverexPresence presence) { }
            public void onAckReceived(JalverexChatAck ack) { }
            public void onAttachment(JalverexAttachment attachment) { }
            public void onSendMessage(JalverexMessage message) { }
            public void onIsTypingEvent(boolean isTyping) { }
        });
        Jalverex.createChat(null, new Jalverex.JalverexContactCreationCallback() {
            // connect() logs the contact in to the chat server without any chat screen.
            public void onCreationSuccess(JalverexContact contact) { contact.connect(); }
            public void onCreationFailure() { }
        });
        waitFor("XMPP login", 15000, () -> standIn.lastContact() != null
                && standIn.console().fromVisitor(standIn.lastContact().id).stream().anyMatch(v -> v.kind.equals("online")));
        String cid = standIn.lastContact().id;
        standIn.console().join(cid, "agent1");
        standIn.console().say(cid, "Your refund is on its way");
        waitFor("line received", 15000, () -> received.contains("Your refund is on its way"));

        // The host is the only activity open.
        killAndRelaunch(host);
        // The agent leaves while no app is running, so the chat ends with no one connected on the
        // visitor's side.
        standIn.console().leave(cid);
        // Set again in the new process, before start.
        Jalverex.setCustomerToken(token);
        observe();
        start(null);
        // The saved contact ID still goes out with the relaunch's /config request.
        assertEquals(cid, standIn.requests("/config").get(1).query.get("cid"));
        waitFor("onPersistence", 15000, () -> !persisted.isEmpty());
        // A null contact beside a conversation: the conversation is restored but its chat has
        // ended.
        assertNull(persisted.get(0)[1]);
        assertEquals(standIn.contact(cid).conversationId, ((JalverexConversation) persisted.get(0)[0]).conversationID);
        waitFor("side tab", 5000, () -> Jalverex.manager().isShowingSideTab());
        idleFor(300);
        // No current contact, so the ended chat is not reopened.
        assertNull(Jalverex.getContact());
        // The badge is the tab's second child, beside its label.
        TextView badge = (TextView) ((ViewGroup) host.get().findViewById(R.id.right_middle).getParent()).getChildAt(1);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The unread count shows as text, here exactly one.
        assertEquals("1", badge.getText().toString());

        String visitor = Jalverex.getVVCU();
        // Dropping the customer token must give a new visitor ID.
        Jalverex.unsetCustomerToken();
        assertNotEquals(visitor, Jalverex.getVVCU());
    }

    @Test
    public void onlyAnotherCustomerGetsNewVisitorIds() {
        startSdk();
        // The visitor ID before any customer token is set.
        String visitor = Jalverex.getVVCU();
        Jalverex.setCustomerToken(customerToken("anna-1"));
        // The same customer's token set twice, and going from no token to this first customer,
        // both keep the visitor ID.
        Jalverex.setCustomerToken(customerToken("anna-1"));
        assertEquals(visitor, Jalverex.getVVCU());
        // Only a token naming another customer gives a new visitor ID.
        Jalverex.setCustomerToken(customerToken("bruno-2"));
        assertNotEquals(visitor, Jalverex.getVVCU());
    }
}
