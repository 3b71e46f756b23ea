/*
 * Robolectric tests of the chat over XMPP against standIn. They cover creating a contact from the
 * side tab or the API, the chat screen's banners and input state, sending and receiving lines,
 * agent presence, encrypted lines, typing, receipts, minimize and close, and reconnecting after
 * the background. openChat fills the shared chat and cid fields. listen turns the host callbacks
 * into "callback:value" strings in heard, which waitHeard polls. shown and collect gather every
 * visible text for waitShown. closeChat destroys the screen after each test.
 */
package com.jalverex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleInitializer;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;

import com.jalverex.sdk.internal.JalverexChatActivity;
import com.jalverex.sdk.internal.JalverexChatAdapter;
import com.jalverex.sdk.internal.JalverexChatStorageManager;
import com.jalverex.sdk.internal.view.JalverexIconFont;
import com.jalverex.sdk.model.JalverexCustomAction;
import com.jalverex.sdk.model.JalverexTheme;
import com.jalverex.sdk.model.chat.JalverexAttachment;
import com.jalverex.sdk.model.chat.JalverexChatAck;
import com.jalverex.sdk.model.chat.JalverexChatObject;
import com.jalverex.sdk.model.chat.JalverexMessage;
import com.jalverex.sdk.model.chat.JalverexPresence;
import com.jalverex.standin.StandIn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Create a chat, the chat screen, send, receive, typing, receipts, minimize and close,
 * background and foreground: over XMPP with the stand-in, as the host and the user do it.
 */
public class ChatTest extends SdkTestCase {
    /**
     * Set by openChat or by a test itself; closeChat destroys it after each test.
     */
    private ActivityController<JalverexChatActivity> chat;
    private String cid;
    /** What the host's contact-event and message callbacks heard, as "callback:value". */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());

    /** An agent online, the SDK started, Jalverex.createChat(null): the chat screen open and the visitor logged in over XMPP. */
    private void openChat() throws Exception {
        standIn.console().online("demo", "1", "agent1", "Anna", "https://localhost/anna.png", false);
        startSdk();
        // Callbacks are registered before createChat, so events from the very first login are
        // recorded.
        listen();
        Jalverex.createChat(null);
        chat = startedActivity(JalverexChatActivity.class);
        loggedIn();
    }

    /** The chat screen, stopped as the test leaves it (before the SDK stops). */
    @After
    public void closeChat() {
        // Stays null in tests that never open the screen, such as the failed creation and the
        // adapter test.
        if (chat != null) chat.pause().stop().destroy();
    }

    private void loggedIn() throws Exception {
        waitFor("new contact", 15000, () -> standIn.lastContact() != null);
        // cid comes from the last contact standIn created; the visitor's "online" then marks the
        // finished XMPP login.
        cid = standIn.lastContact().id;
        assertNotNull("XMPP login", standIn.console().awaitFromVisitor(cid, "online", 15000));
    }

    /** The agent joins; returns once the chat screen lets the visitor type. */
    private void join() {
        standIn.console().join(cid, "agent1");
        // The text field stays disabled until an agent has joined.
        waitFor("input enabled", 15000, () -> field().isEnabled());
    }

    private EditText field() {
        return chat.get().findViewById(R.id.textField);
    }

    /** Types the text and taps Send (performClick alone would tap a disabled button too). */
    private void send(String text) {
        field().setText(text);
        View button = chat.get().findViewById(R.id.buttonSend);
        assertTrue("Send enabled", button.isEnabled());
        button.performClick();
    }

    /** Every text the chat screen shows now (banners, bubbles, status rows, buttons). */
    private List<String> shown() {
        List<String> out = new ArrayList<>();
        collect(chat.get().getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // A hidden view's whole subtree is skipped, so invisible or gone banners and rows add no
        // text.
        if (v.getVisibility() != View.VISIBLE) return;
        // Buttons and EditText extend TextView, so their labels and the field's content are
        // collected too.
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    private void waitShown(String text) {
        // Matches substrings, so a text inside a longer bubble or banner also counts.
        waitFor("'" + text + "' shown", 15000, () -> shown().stream().anyMatch(t -> t.contains(text)));
    }

    private StandIn.FromVisitor awaitFromVisitor(String kind, String text) throws InterruptedException {
        // A null text matches any text of that kind.
        StandIn.FromVisitor v = standIn.console().awaitFromVisitor(cid, f -> f.kind.equals(kind) && (text == null || text.equals(f.text)), 15000);
        assertNotNull(kind + " " + text + " at the agent", v);
        return v;
    }

    /** The host's callbacks (setContactEventCallbacks, setMessageCallbacks) record what they hear in {@link #heard}. */
    private void listen() {
        Jalverex.manager().setContactEventCallbacks(new JalverexContact.JalverexContactEventCallbacks() {
            // The raw presence type is recorded; the tests expect 1 after a join and 2 after a
            // leave.
            public void onAgentPresence(JalverexPresence p) { heard.add("presence:" + p.type + ":" + (p.agent != null ? p.agent.name : null)); }
            public void onMessageReceived(JalverexMessage m) { heard.add("received:" + m.messageText); }
            public void onChatAckReceived(JalverexChatAck a) { heard.add("ackReceived:" + a.type + ":" + a.messageId); }
            public void onMessageSent(JalverexMessage m) { heard.add("sent:" + m.messageText); }
            public void onChatAckSent(JalverexChatAck a) { heard.add("ackSent:" + a.type + ":" + a.messageId); }
            // Events no test checks are left empty.
            public void onCustomActionSent(JalverexCustomAction a) { }
            public void onAgentTyping(boolean typing) { heard.add("typing:" + typing); }
            public void onUserDidTerminatedChatView(String id) { heard.add("userTerminated:" + id); }
            public void onChatViewMinimized() { heard.add("minimized"); }
            public void onCloseFromOtherPeer(String id) { }
            public void onTerminate(String id) { heard.add("terminate:" + id); }
            public void onTransferred(String from, String to) { }
            public void onScreenshotSessionChanged(boolean started) { }
        });
        Jalverex.manager().setMessageCallbacks(new JalverexChatStorageManager.JalverexChatMessageCallback() {
            public void onNewMessage(JalverexMessage m) { heard.add("newMessage:" + m.messageText); }
            public void onNewPresence(JalverexPresence p) { heard.add("newPresence:" + p.type); }
            public void onAckReceived(JalverexChatAck a) { }
            public void onAttachment(JalverexAttachment a) { }
            public void onSendMessage(JalverexMessage m) { }
            public void onIsTypingEvent(boolean typing) { heard.add("isTyping:" + typing); }
        });
    }

    private void waitHeard(String what) {
        // Needs an exact string, for example "typing:true".
        waitFor(what + " heard", 15000, () -> heard.contains(what));
    }

    @Test
    public void aTapOnTheSideTabCreatesTheChatAndOpensItsScreen() throws Exception {
        standIn.console().online("demo", "1", "agent1", "Anna", null, false);
        startSdk();
        waitFor("side tab", 15000, () -> host.get().findViewById(R.id.right_middle) != null);
        ((View) host.get().findViewById(R.id.right_middle).getParent()).performClick(); // the tab around its label
        chat = startedActivity(JalverexChatActivity.class);
        loggedIn();
        assertEquals("chat", standIn.contact(cid).type);
        assertEquals(cid, Jalverex.getContact().contactID);
        // Right after login the SDK asks the agent side for its capabilities.
        assertNotNull(standIn.console().awaitFromVisitor(cid, v -> "vvcreq".equals(v.code), 5000));
    }

    @Test
    public void aFailedCreationShowsTheFailureAlert() {
        startSdk();
        listen();
        boolean[] failed = {false};
        // Registered before createChat so the failure reaches this callback.
        Jalverex.manager().setContactCreationCallback(new Jalverex.JalverexContactCreationCallback() {
            public void onCreationSuccess(JalverexContact c) { }
            public void onCreationFailure() { failed[0] = true; }
        });
        standIn.campaign("demo", "1").openingHours = new JSONObject(); // the service closes: new_contact answers 412
        Jalverex.createChat(null);
        waitFor("failure", 15000, () -> failed[0]);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("There was an error establishing the contact. Please try again later.",
                shadowOf(alert).getMessage().toString());
        // After the failure there is no contact and no screen has been started.
        assertNull(Jalverex.getContact());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // The app went to the background before the failure: no alert, no crash.
        failed[0] = false;
        // Clears the latest dialog, so a null afterwards proves that no new alert was shown.
        ShadowAlertDialog.reset();
        host.pause();
        Jalverex.createChat(null);
        waitFor("failure in the background", 15000, () -> failed[0]);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The host is resumed again, as later code and the test base expect.
        host.resume();
    }

    @Test
    public void theChatScreenConnectsShowsItsBannersAndClosesThroughHideView() throws Exception {
        startSdk();
        listen();
        JalverexContact[] made = {null};
        Jalverex.createChat(null, new Jalverex.JalverexContactCreationCallback() {
            public void onCreationSuccess(JalverexContact c) { made[0] = c; }
            public void onCreationFailure() { }
        });
        waitFor("contact", 15000, () -> made[0] != null);
        // With a callback the SDK only hands the contact over: no login, no screen.
        assertNull(standIn.console().awaitFromVisitor(made[0].contactID, "online", 500));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // showView starts the chat screen. Its intent is taken from the application and built
        // here, so the test can attach a listener before the screen starts.
        made[0].showView(true);
        // The chat screen as Android opens it, with every banner it shows recorded.
        Intent[] started = {null};
        waitFor("chat screen started", 15000, () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // Only create runs first, so the hierarchy listener is in place before start adds the
        // first banner.
        chat = Robolectric.buildActivity(JalverexChatActivity.class, started[0]).create();
        List<String> banners = Collections.synchronizedList(new ArrayList<>());
        ((ViewGroup) chat.get().findViewById(R.id.bannerContainer)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            // Each banner's visible texts are collected when it is added, even if it is removed
            // later.
            public void onChildViewAdded(View parent, View banner) { collect(banner, banners); }
            public void onChildViewRemoved(View parent, View banner) { }
        });
        chat.start().postCreate(null).resume().visible();
        // The first banner to be added is "Connecting...".
        assertEquals("Connecting...", banners.get(0));
        loggedIn(); // the screen connects the contact itself
        waitShown("An agent will be with you shortly"); // the campaign's cfg.strings.en
        // Once connected, the connecting banner is gone and the waiting text from the campaign
        // strings is shown.
        assertFalse(shown().contains("Connecting..."));
        assertFalse(field().isEnabled());
        // With no agent yet, the minimize button is invisible.
        assertEquals(View.INVISIBLE, chat.get().findViewById(R.id.buttonMinimize).getVisibility());

        // hideView closes the screen and fires onChatViewMinimized, but keeps the contact
        // connected.
        made[0].hideView(true);
        waitFor("screen closed", 15000, () -> chat.get().isFinishing());
        waitHeard("minimized");
        assertTrue(made[0].isConnected());
    }

    @Test
    public void whatTheVisitorTypesAndSendsReachesTheAgent() throws Exception {
        openChat();
        join();
        send("I need help");
        StandIn.FromVisitor line = awaitFromVisitor("message", "I need help");
        assertEquals("chat", line.type);
        waitShown("I need help");
        // A successful send clears the field.
        assertEquals("", field().getText().toString());
        waitHeard("sent:I need help");

        // Whitespace only: the button is enabled, but nothing is sent. The count of two messages
        // below proves it.
        send("   ");
        // sendMessage returns the id the stanza carries; its type and JSON data travel with it.
        String id = Jalverex.getContact().sendMessage("Option A", "postback", "{\"choice\":1}");
        StandIn.FromVisitor postback = awaitFromVisitor("message", "Option A");
        assertEquals(id, postback.id);
        assertEquals("postback", postback.type);
        assertEquals(1, ((JSONObject) postback.data).getInt("choice"));
        assertEquals("blank text is not sent", 2, standIn.console().fromVisitor(cid).stream().filter(v -> v.kind.equals("message")).count());
    }

    @Test
    public void theAgentJoinsSpeaksPlainAndEncryptedAndLeaves() throws Exception {
        standIn.campaign("demo", "1").encrypt = true; // new contacts get a key; the agent's lines are encrypted with it
        openChat();
        // Because the campaign encrypts, the new contact has a key.
        assertNotNull(standIn.contact(cid).key);
        assertFalse(field().isEnabled());
        assertFalse(chat.get().findViewById(R.id.buttonSend).isEnabled());
        join();
        waitShown("Agent Anna is online");
        waitHeard("presence:1:Anna");
        assertEquals("Anna", Jalverex.getContact().getAgent().name);
        assertEquals("https://localhost/anna.png", Jalverex.getContact().getAgent().getAvatarURL());

        standIn.console().say(cid, "Hello, how can I help?");
        // The false argument sends this line without encryption, so both kinds are shown and
        // reported.
        standIn.console().say(cid, "A plain line", false);
        waitShown("Hello, how can I help?");
        waitShown("A plain line");
        waitHeard("received:Hello, how can I help?");
        waitHeard("newMessage:Hello, how can I help?");
        waitHeard("received:A plain line");

        // When the agent leaves, input is disabled again and presence type 2 is reported.
        standIn.console().leave(cid);
        waitFor("input disabled", 15000, () -> !field().isEnabled());
        waitShown("Agent Anna is offline");
        waitHeard("presence:2:Anna");
    }

    @Test
    public void typingGoesBothWays() throws Exception {
        openChat();
        join();
        standIn.console().typing(cid, true);
        waitHeard("typing:true");
        waitHeard("isTyping:true");
        // The typing bubble shows this icon-font glyph; it disappears once the agent's line
        // arrives.
        waitShown(JalverexIconFont.JalverexFontValues.IconTyping);
        standIn.console().say(cid, "Here I am");
        waitShown("Here I am");
        waitFor("typing bubble gone", 5000, () -> !shown().contains(JalverexIconFont.JalverexFontValues.IconTyping));

        // Each setText fires the field's text watcher, but after the first "composing" neither
        // more typing nor clearing sends another chat state within 300 ms.
        field().setText("H");
        assertEquals("composing", awaitFromVisitor("typing", null).text);
        field().setText("He");
        field().setText("");
        idleFor(300);
        assertEquals("one composing, no other chat state", 1,
                standIn.console().fromVisitor(cid).stream().filter(v -> v.kind.equals("typing")).count());
    }

    @Test
    public void receiptsGoBothWaysAndTickTheVisitorsBubbles() throws Exception {
        // The app's theme turns on both delivery and read ticks; the next test does the same
        // through the campaign's theme instead.
        JalverexTheme theme = new JalverexTheme();
        theme.showReceiptsOnChatBubble = JalverexTheme.ENABLED;
        theme.showReadReceiptOnChatBubble = JalverexTheme.ENABLED;
        Jalverex.setTheme(theme);
        receiptsTick();
    }

    @Test
    public void theCampaignsThemeSwitchesTheTicksOn() throws Exception {
        standIn.campaign("demo", "1").config.getJSONObject("cfg").getJSONObject("theme")
                .put("chat_balloon_receipts_enabled", "true").put("chat_balloon_read_receipts_enabled", "true");
        receiptsTick();
    }

    private void receiptsTick() throws Exception {
        try {
            openChat();
            join();
            send("My order is late");
            String id = awaitFromVisitor("message", "My order is late").id;
            // The tick advances from sent to received to read as the agent acks: false for
            // delivered, true for read.
            waitFor("sent tick", 15000, () -> tick() == R.drawable.tick_sent);
            standIn.console().ack(cid, id, false);
            waitFor("delivered tick", 15000, () -> tick() == R.drawable.tick_received);
            waitHeard("ackReceived:RECEIVED:" + id);
            standIn.console().ack(cid, id, true);
            waitFor("read tick", 15000, () -> tick() == R.drawable.tick_read);

            String line = standIn.console().say(cid, "Let me check");
            waitShown("Let me check");
            // The visitor acks the agent's line twice, received and then displayed, each with the
            // id that say returned.
            assertEquals(line, awaitFromVisitor("received", null).id);
            assertEquals(line, awaitFromVisitor("displayed", null).id); // the screen shows it: read
            waitHeard("ackSent:READ:" + line);
        } finally {
            // Runs even when an assertion fails, so this theme does not leak into later tests.
            JalverexTheme.resetMergedTheme();
        }
    }

    @Test
    public void minimizeKeepsTheChatAndCloseEndsItWithTheCloseEvent() throws Exception {
        openChat();
        join();
        standIn.console().say(cid, "Anything else?");
        waitShown("Anything else?");
        chat.get().findViewById(R.id.buttonMinimize).performClick();
        waitFor("screen closed", 15000, () -> chat.get().isFinishing());
        waitHeard("minimized");
        // The minimized screen is destroyed before the host comes back to the front.
        chat.pause().stop().destroy();
        host.pause().resume(); // the host is in front again, with the side tab
        waitFor("side tab", 15000, () -> host.get().findViewById(R.id.right_middle) != null);
        // Minimizing leaves the contact logged in, and no "offline" stanza has been sent.
        assertTrue(Jalverex.getContact().isConnectedAndAuthenticated());
        assertTrue(standIn.console().fromVisitor(cid).stream().noneMatch(v -> v.kind.equals("offline")));

        ((View) host.get().findViewById(R.id.right_middle).getParent()).performClick();
        chat = startedActivity(JalverexChatActivity.class);
        waitShown("Anything else?"); // the same chat goes on
        // Terminate sends a close event with a reason and a non-negative duration, fires both
        // termination callbacks, clears the contact and ends the XMPP session.
        chat.get().findViewById(R.id.buttonTerminate).performClick();
        StandIn.FromVisitor close = standIn.console().awaitFromVisitor(cid, v -> "close".equals(v.name), 15000);
        assertNotNull("close event at the agent", close);
        assertEquals("set", close.type);
        assertEquals("close", ((JSONObject) close.data).getString("reason"));
        assertTrue(((JSONObject) close.data).getLong("duration") >= 0);
        waitHeard("terminate:" + cid);
        waitHeard("userTerminated:" + cid);
        waitFor("screen closed", 15000, () -> chat.get().isFinishing());
        assertNull(Jalverex.getContact());
        assertTrue(standIn.contact(cid).closed);
        assertNotNull("XMPP session ended", standIn.console().awaitFromVisitor(cid, "offline", 15000));
    }

    @Test
    public void inTheBackgroundTheChatDisconnectsAndBackInFrontItGoesOn() throws Exception {
        // The app starts anew with androidx.startup's InitializationProvider run first, as Android does (Robolectric
        // runs no providers; ProcessLifecycleOwner outlives each test's app), so the owner follows the host's activities.
        host.pause().stop().destroy();
        Application app = RuntimeEnvironment.getApplication();
        // If the initializer is eager, running InitializationProvider creates it. Otherwise it is
        // created directly on the application.
        if (!AppInitializer.getInstance(app).isEagerlyInitialized(ProcessLifecycleInitializer.class)) {
            Robolectric.setupContentProvider(InitializationProvider.class);
        } else {
            new ProcessLifecycleInitializer().create(app);
        }
        host = Robolectric.buildActivity(HostActivity.class).setup();
        openChat();
        join();

        chat.pause().stop(); // home: the chat screen and the host behind it stop
        host.pause().stop();
        idleFor(1000); // ProcessLifecycleOwner reports ON_STOP 700 ms after the last activity stops
        StandIn.FromVisitor background = standIn.console().awaitFromVisitor(cid, v -> "background".equals(v.name), 15000);
        assertNotNull("background event", background);
        assertEquals("set", background.type);
        assertNotNull("disconnected", standIn.console().awaitFromVisitor(cid, "offline", 15000));
        // The SDK contact reports being disconnected after the background event and "offline".
        waitFor("disconnected", 15000, () -> !Jalverex.getContact().isConnected());

        chat.start().resume(); // back to the app: it reconnects with the same contact
        // A second "online" for the same cid shows that the visitor logged in again with the same
        // contact.
        waitFor("logged in again", 15000, () -> standIn.console().fromVisitor(cid).stream().filter(v -> v.kind.equals("online")).count() == 2);
        waitFor("connected", 15000, () -> Jalverex.getContact().isConnectedAndAuthenticated());
        standIn.console().say(cid, "Welcome back");
        waitShown("Welcome back");
        send("Thanks");
        awaitFromVisitor("message", "Thanks");
        host.start().resume(); // behind the chat screen again, as the test base closes it
    }

    @Test
    public void theChatListShowsARepeatedMessageOnce() {
        // The adapter gets one object twice and must count it once.
        JalverexMessage line = new JalverexMessage("Hi", true, "chat");
        List<JalverexChatObject> twice = new ArrayList<>(List.of(line, line));
        assertEquals(1, new JalverexChatAdapter(host.get(), R.layout.jalverex_chat_cell, R.id.baloonTextView, twice).getCount());
    }

    /** The drawable resource of the receipt tick on the visitor's last bubble; 0 when none shows. */
    private int tick() {
        // Collects visible ticks depth first, so the last one is the lowest row in the list's
        // tree.
        List<ImageView> ticks = new ArrayList<>();
        collectTicks(chat.get().findViewById(R.id.tableView), ticks);
        if (ticks.isEmpty()) return 0;
        // getCreatedFromResId gives the drawable's resource id, which the waits compare with
        // tick_sent, tick_received and tick_read.
        return shadowOf(ticks.get(ticks.size() - 1).getDrawable()).getCreatedFromResId();
    }

    private static void collectTicks(View v, List<ImageView> out) {
        // Only visible tick views count, so a row with a hidden tick adds nothing.
        if (v.getId() == R.id.baloonReceipts && v.getVisibility() == View.VISIBLE) out.add((ImageView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTicks(((ViewGroup) v).getChildAt(i), out);
    }
}
