/*
 * Checks how a chat that never got an agent is ended. createdChat makes a contact through
 * Jalverex.createChat and blocks until the callback hands it over. The first test backdates the
 * contact's start and terminates it, then reads the reason in the "clear" record the visitor sent.
 * The second test shortens the campaign timeout, opens the chat screen and waits for the
 * dissuasion timer. That timer should close the screen, send "close" to the agent and show an
 * alert in the host.
 */
package com.jalverex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.jalverex.sdk.internal.JalverexChatActivity;
import com.jalverex.standin.StandIn;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The reason a chat without an agent ends with, and the dissuasion timer. */
public class TerminateTest extends SdkTestCase {

    private JalverexContact createdChat() {
        // A one-element array lets the anonymous callback store its result in a local of this
        // method.
        JalverexContact[] made = {null};
        Jalverex.createChat(null, new Jalverex.JalverexContactCreationCallback() {
            public void onCreationSuccess(JalverexContact c) { made[0] = c; }
            public void onCreationFailure() { }
        });
        waitFor("contact", 15000, () -> made[0] != null);
        return made[0];
    }

    /** Not connected, so the end goes over HTTPS (clear); the reason follows the wait (config timeout 120 s). */
    @Test
    public void withoutAnAgentTheReasonFollowsTheTimeWaited() throws Exception {
        startSdk();
        List<String> reasons = new ArrayList<>();
        // Against the 120 s timeout, waits of 5, 30 and 200 s are expected to give "cancel",
        // "abandon" and "dissuasion"; only 200 exceeds the timeout.
        for (int waited : new int[] {5, 30, 200}) {
            JalverexContact contact = createdChat();
            // Backdates the start by the wait, e.g. 30 gives now minus 30000 ms. The 1000L keeps
            // the product a long, like the milliseconds it is subtracted from.
            contact.startDate = new Date(System.currentTimeMillis() - waited * 1000L);
            contact.terminate();
            StandIn.FromVisitor clear = standIn.console().awaitFromVisitor(contact.contactID, "clear", 15000);
            assertNotNull("clear after " + waited + " s", clear);
            reasons.add(clear.text);
            assertTrue(standIn.contact(contact.contactID).closed);
            // The previous contact must be cleared before the next createChat in the loop.
            waitFor("contact gone", 5000, () -> Jalverex.getContact() == null);
        }
        assertEquals(List.of("cancel", "abandon", "dissuasion"), reasons);
    }

    @Test
    public void theDissuasionTimerEndsAChatNoAgentTookWithItsAlert() throws Exception {
        // A timeout of 1 instead of 120 makes the dissuasion timer fire within the test's waits.
        standIn.campaign("demo", "1").config.put("timeout", 1);
        startSdk();
        JalverexContact contact = createdChat();
        contact.showView(true); // the screen connects the contact, which starts the timer
        ActivityController<JalverexChatActivity> chat = startedActivity(JalverexChatActivity.class);
        String cid = standIn.lastContact().id;
        // The "online" record shows the XMPP login happened, after which the timer runs.
        assertNotNull("XMPP login", standIn.console().awaitFromVisitor(cid, "online", 15000));

        // The timer ending the chat finishes the chat screen.
        waitFor("screen closed", 15000, () -> chat.get().isFinishing());
        chat.pause().stop().destroy();
        host.pause().resume(); // the host is in front again
        // Matches on the record's name "close", not on its kind.
        StandIn.FromVisitor close = standIn.console().awaitFromVisitor(cid, v -> "close".equals(v.name), 15000);
        assertNotNull("close event at the agent", close);
        assertTrue(standIn.contact(cid).closed);
        waitFor("alert", 5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No agent available", shadowOf(alert).getTitle().toString());
        assertEquals("Sorry, no agent could answer your request. Please try again later.", shadowOf(alert).getMessage().toString());
        // After the timer the SDK holds no current contact.
        assertNull(Jalverex.getContact());
    }
}
