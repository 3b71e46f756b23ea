package com.jalverex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.jalverex.sdk.internal.JalverexChatActivity;
import com.jalverex.standin.StandIn;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** J6 create a chat, J11 the chat screen, J12 send, J13 receive, over XMPP with the stand-in. */
public class ChatTest extends SdkTestCase {

    @Test
    public void aChatIsCreatedOpenedAndTalkedIn() throws Exception {
        standIn.console().online("demo", "1", "agent1", "Anna", null, false);
        startSdk();
        Jalverex.createChat(null);
        ActivityController<JalverexChatActivity> chat = startedActivity(JalverexChatActivity.class);
        waitFor("new contact", 15000, () -> standIn.lastContact() != null);
        String cid = standIn.lastContact().id;
        waitFor("XMPP login", 15000, () -> !standIn.console().fromVisitor(cid).stream().noneMatch(v -> v.kind.equals("online")));

        standIn.console().join(cid, "agent1");
        standIn.console().say(cid, "Hello, how can I help?");
        waitFor("agent line shown", 15000, () -> Jalverex.getContact().getAgent() != null);
        idleFor(500);

        EditText field = chat.get().findViewById(R.id.textField);
        field.setText("I need help");
        chat.get().findViewById(R.id.buttonSend).performClick();
        StandIn.FromVisitor sent = standIn.console().awaitFromVisitor(cid, v -> v.kind.equals("message"), 1);
        waitFor("message at the agent", 15000, () -> standIn.console().fromVisitor(cid).stream()
                .anyMatch(v -> v.kind.equals("message") && "I need help".equals(v.text)));
        chat.pause().stop().destroy();
    }
}
