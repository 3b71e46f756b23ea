package com.jalverex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.jalverex.sdk.internal.JalverexChatActivity;
import com.jalverex.sdk.internal.JalverexConfigurationManager;
import com.jalverex.sdk.internal.JalverexLocalizationManager;
import com.jalverex.sdk.model.JalverexCustomAction;
import com.jalverex.sdk.model.JalverexEvent;
import com.jalverex.sdk.model.chat.JalverexChatAck;
import com.jalverex.sdk.model.chat.JalverexMessage;
import com.jalverex.sdk.model.chat.JalverexPresence;
import com.jalverex.standin.StandIn;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Canned questions, custom actions and events, transfer: what the agent asks during a chat. */
public class AgentRequestsTest extends SdkTestCase {

    /** A chat opened from the host as a user would, with agent1 (Anna) joined. */
    static ActivityController<JalverexChatActivity> openChat(SdkTestCase t) throws Exception {
        t.standIn.console().online("demo", "1", "agent1", "Anna", null, false);
        t.startSdk();
        ActivityController<JalverexChatActivity> chat = t.createChatAndLogIn();
        t.standIn.console().join(t.standIn.lastContact().id, "agent1");
        // Joining is asynchronous; the contact's agent being set shows the SDK has seen the join.
        t.waitFor("agent joined", 15000, () -> Jalverex.getContact().getAgent() != null);
        return chat;
    }

    /** The visitor's first event with this name and IQ id (or code, for "custom"; null = any), waited for. */
    static StandIn.FromVisitor event(SdkTestCase t, String cid, String name, String idOrCode) {
        // A one-element array lets the waiting lambda store the match, which a plain local
        // variable could not.
        StandIn.FromVisitor[] found = new StandIn.FromVisitor[1];
        t.waitFor(name + " event at the agent", 15000, () -> {
            for (StandIn.FromVisitor v : t.standIn.console().fromVisitor(cid))
                if (found[0] == null && v.kind.equals("event") && name.equals(v.name)
                        && (idOrCode == null || idOrCode.equals(name.equals("custom") ? v.code : v.id))) found[0] = v;
            return found[0] != null;
        });
        return found[0];
    }

    static AlertDialog dialog(SdkTestCase t, String what) {
        // Waits until the newest AlertDialog Robolectric recorded is showing; an older, dismissed
        // dialog does not count.
        t.waitFor(what + " dialog", 15000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void cannedQuestionIsAskedAndAnswered() throws Exception {
        ActivityController<JalverexChatActivity> chat = openChat(this);
        String cid = standIn.lastContact().id;
        // The question has one editable text field plus the vvc_answer checkbox, whose ok and
        // cancel labels become the dialog's buttons.
        JSONObject question = new JSONObject("{\"name\":\"acct\",\"label\":\"Your account?\",\"data\":["
                + "{\"name\":\"number\",\"type\":\"text\",\"desc\":\"Account number\",\"edit\":true},"
                + "{\"name\":\"vvc_answer\",\"type\":\"checkbox\",\"ok_label\":\"Send\",\"cancel_label\":\"Skip\"}]}");

        // Returns the IQ id that the SDK's answer has to carry.
        String id = standIn.console().event(cid, "question", null, null, question);
        AlertDialog d = dialog(this, "question");
        assertEquals("Your account?", shadowOf(d).getMessage().toString());
        assertEquals("Send", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Skip", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        LinearLayout fields = (LinearLayout) shadowOf(d).getView();
        // Only the text field becomes a view in the dialog; the checkbox is represented by the
        // buttons.
        assertEquals(1, fields.getChildCount());
        ((EditText) fields.getChildAt(0)).setText("12345");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The answer lists the fields in question order: first the typed number, then vvc_answer,
        // which is true for the positive button.
        JSONArray answer = ((JSONObject) event(this, cid, "answer", id).data).getJSONArray("data");
        assertEquals("12345", answer.getJSONObject(0).getString("value"));
        assertTrue(answer.getJSONObject(1).getBoolean("value"));
        // Besides the answer event, the SDK also acknowledges the question IQ with a result
        // carrying the same id.
        assertTrue(standIn.console().fromVisitor(cid).stream().anyMatch(v -> "result".equals(v.type) && id.equals(v.id)));

        String id2 = standIn.console().event(cid, "question", null, null, question);
        // Until the second dialog appears, the latest dialog is still the first, dismissed one,
        // which dialog() on its own could return.
        waitFor("second dialog", 15000, () -> ShadowAlertDialog.getLatestAlertDialog() != d);
        AlertDialog d2 = dialog(this, "second question");
        d2.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        JSONArray cancelled = ((JSONObject) event(this, cid, "answer", id2).data).getJSONArray("data");
        // The negative button still sends an answer, with vvc_answer false.
        assertEquals(false, cancelled.getJSONObject(1).getBoolean("value"));

        // With the feature off, a third question must neither show a dialog nor get an answer;
        // reset clears the dialog Robolectric remembers, so assertNull sees only new dialogs.
        Jalverex.disableCannedQuestionFeature();
        ShadowAlertDialog.reset();
        String id3 = standIn.console().event(cid, "question", null, null, question);
        // There is nothing to wait for here, so a fixed idle gives the SDK time to react if it
        // were going to.
        idleFor(1000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(standIn.console().fromVisitor(cid).stream().noneMatch(v -> "answer".equals(v.name) && id3.equals(v.id)));
        chat.pause().stop().destroy();
    }

    @Test
    public void customActionsAndEventsGoBothWays() throws Exception {
        ActivityController<JalverexChatActivity> chat = openChat(this);
        String cid = standIn.lastContact().id;
        List<JalverexCustomAction> received = new ArrayList<>();
        // Only actions with this name reach the callback.
        Jalverex.manager().bindCustomAction("showOffer", received::add);

        // An action with no binding must not reach received; it is sent before the bound one.
        standIn.console().event(cid, "custom", "unbound", null, new JSONObject("{\"x\":1}"));
        String id = standIn.console().event(cid, "custom", "showOffer", null, new JSONObject("{\"sku\":\"A1\"}"));
        waitFor("bound action called", 15000, () -> !received.isEmpty());
        // Extra idling after the first call lets any stray second call show up before the count is
        // checked.
        idleFor(300);
        assertEquals(1, received.size());
        assertEquals("showOffer", received.get(0).actionName);
        // The action id is the IQ id that the console returned.
        assertEquals(id, received.get(0).actionID);
        assertEquals("A1", ((JSONObject) received.get(0).actionData).getString("sku"));

        List<JalverexCustomAction> sent = new ArrayList<>();
        Jalverex.getContact().setContactEventCallbacks(new ContactEvents() {
            @Override
            public void onCustomActionSent(JalverexCustomAction action) {
                sent.add(action);
            }
        });
        // The id is passed as null; the name is sent as the event's code.
        Jalverex.getContact().sendAction(new JalverexCustomAction(null, "addToCart", new JSONObject("{\"sku\":\"B2\"}")));
        StandIn.FromVisitor action = event(this, cid, "custom", "addToCart");
        assertEquals("addToCart", action.code);
        assertEquals("B2", ((JSONObject) action.data).getString("sku"));
        waitFor("onCustomActionSent", 15000, () -> !sent.isEmpty());
        assertEquals("addToCart", sent.get(0).actionName);
        // The ampersand and angle bracket must come through unchanged.
        Jalverex.getContact().sendAction(new JalverexCustomAction(null, "note", new JSONObject("{\"text\":\"Tom & Jerry <3\"}")));
        assertEquals("Tom & Jerry <3", ((JSONObject) event(this, cid, "custom", "note").data).getString("text"));

        JalverexEvent page = new JalverexEvent();
        page.eventName = "pageview";
        page.eventData = new JSONObject("{\"page\":\"checkout\"}");
        // A plain event is sent under its own name, and is matched here with any id.
        Jalverex.getContact().sendEvent(page);
        assertEquals("checkout", ((JSONObject) event(this, cid, "pageview", null).data).getString("page"));
        chat.pause().stop().destroy();
    }

    @Test
    public void transferMovesTheChatToTheNewAgentOrEndsItWithoutOne() throws Exception {
        // A short transferFailureTimeout for this campaign, which the later 2500 idle outlasts.
        standIn.campaign("demo", "1").config.put("transferFailureTimeout", 2);
        ActivityController<JalverexChatActivity> chat = openChat(this);
        host.pause(); // covered by the chat screen, as on a device
        String cid = standIn.lastContact().id;
        // agent2 has to be online before the contact created by the first transfer can be joined.
        standIn.console().online("demo", "1", "agent2", "Bruno", null, false);
        standIn.console().say(cid, "Passing you to billing");
        // The history is stored under the first id before the transfer, so its move to the new id
        // can be checked.
        waitFor("agent line stored", 15000, () -> storedHistory(cid).contains("Passing you to billing"));
        List<String> transfers = new ArrayList<>();
        Jalverex.getContact().setContactEventCallbacks(new ContactEvents() {
            @Override
            public void onTransferred(String oldId, String newId) {
                transfers.add(oldId + ">" + newId);
            }
        });

        // The console returns the id of the new contact that replaces the old one.
        String cid2 = standIn.console().transfer(cid);
        waitFor("onTransferred", 15000, () -> !transfers.isEmpty());
        assertEquals(cid + ">" + cid2, transfers.get(0));
        // The SDK's contact takes on the new id.
        assertEquals(cid2, Jalverex.getContact().contactID);
        waitFor("history stored under the new id", 15000, () -> storedHistory(cid2).contains("Passing you to billing"));
        standIn.console().join(cid2, "agent2");
        waitFor("new agent", 15000, () -> Jalverex.getContact().getAgent() != null && "Bruno".equals(Jalverex.getContact().getAgent().name));
        ((EditText) chat.get().findViewById(R.id.textField)).setText("Thanks");
        chat.get().findViewById(R.id.buttonSend).performClick();
        waitFor("message to the new agent", 15000, () -> standIn.console().fromVisitor(cid2).stream()
                .anyMatch(v -> v.kind.equals("message") && "Thanks".equals(v.text)));
        idleFor(2500); // past transferFailureTimeout: the new agent joined in time, so the chat goes on
        assertTrue(Jalverex.getContact() != null && !standIn.contact(cid2).closed);

        String cid3 = standIn.console().transfer(cid2); // nobody joins this time
        // With nobody joining, the SDK closes the new contact itself, giving the reason
        // dissuasion.
        StandIn.FromVisitor close = event(this, cid3, "close", null);
        assertEquals("dissuasion", ((JSONObject) close.data).getString("reason"));
        waitFor("chat screen closed", 15000, () -> chat.get().isFinishing());
        // Pausing the chat and resuming the host mirrors the chat screen going away; the
        // dissuasion alert then shows over the host.
        chat.pause();
        host.resume();
        AlertDialog d = dialog(this, "dissuasion");
        assertEquals(JalverexLocalizationManager.manager().getLocalizedString("alert_contact_dissuasion_message"), shadowOf(d).getMessage().toString());
        chat.stop().destroy();
    }

    /** The chat history the SDK keeps for this contact id (for a resume after an app kill), as JSON text. */
    private static String storedHistory(String cid) {
        // The whole history is one JSON object, stored in configuration under chatHistory and
        // keyed by contact id.
        JSONObject all = JalverexUtils.jsonObjectFromString(JalverexConfigurationManager.manager().getString("chatHistory", "{}"));
        // A missing history or id gives the text "null", which contains no message.
        return String.valueOf(all == null ? null : all.optJSONArray(cid));
    }

    /** Contact event callbacks that do nothing unless overridden. */
    static class ContactEvents implements JalverexContact.JalverexContactEventCallbacks {
        @Override public void onAgentPresence(JalverexPresence p) {}
        @Override public void onMessageReceived(JalverexMessage m) {}
        @Override public void onChatAckReceived(JalverexChatAck a) {}
        @Override public void onMessageSent(JalverexMessage m) {}
        @Override public void onChatAckSent(JalverexChatAck a) {}
        @Override public void onCustomActionSent(JalverexCustomAction a) {}
        @Override public void onAgentTyping(boolean typing) {}
        @Override public void onUserDidTerminatedChatView(String type) {}
        @Override public void onChatViewMinimized() {}
        @Override public void onCloseFromOtherPeer(String type) {}
        @Override public void onTerminate(String cid) {}
        @Override public void onTransferred(String oldId, String newId) {}
        @Override public void onScreenshotSessionChanged(boolean started) {}
    }
}
