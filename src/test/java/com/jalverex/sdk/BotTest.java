/*
 * Covers bot messages in the chat screen. chatWithBot brings a bot online, starts the SDK, opens
 * and logs in a chat and has the bot join. The console then pushes card and quick-reply JSON, and
 * the tests find the rendered views by their text, tap them and read back what the visitor sent.
 * The static find, a depth-first view search, is also used by AttachmentTest. The second test
 * repeats a quick reply in a campaign that encrypts: the parsed payload must be readable while the
 * raw XML must not contain it.
 */
package com.jalverex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalverex.sdk.internal.JalverexChatActivity;
import com.jalverex.standin.StandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Bot messages (cards, buttons, quick replies) in the chat screen, and the host's link-tap handler. */
public class BotTest extends SdkTestCase {

    /** The first view under root (depth first) matching p, or null. */
    static View find(View root, Predicate<View> p) {
        // Pre-order: the root is tested before its children, and children are searched left to
        // right, so the first match in that order wins. A leaf that does not match gives null.
        if (p.test(root)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), p);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The shown view whose text is this, waiting for the chat list to show it. */
    View shown(ActivityController<JalverexChatActivity> chat, String text) {
        View[] view = new View[1];
        // Only shown views whose whole text equals this one match. The one-element array carries
        // the match out of the lambda.
        waitFor("'" + text + "' shown", 15000, () -> (view[0] = find(chat.get().getWindow().getDecorView(),
                v -> v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString()))) != null);
        return view[0];
    }

    /** Opens a chat of the campaign's service with a bot in it; returns the chat screen. */
    ActivityController<JalverexChatActivity> chatWithBot(String service) {
        // The bot is put online with the last flag true, where the agent tests pass false. The
        // test waits for the /config request before createChatAndLogIn and returns once the
        // contact reports an agent.
        standIn.console().online("demo", service, "bot1", "Botty", null, true);
        Jalverex.start(host.get(), "demo", service, standIn.url());
        waitFor("configuration", 15000, () -> !standIn.requests("/config").isEmpty());
        ActivityController<JalverexChatActivity> chat = createChatAndLogIn();
        // The contact id comes from standIn.lastContact(), the contact the server created last.
        standIn.console().join(standIn.lastContact().id, "bot1");
        waitFor("bot joined", 15000, () -> Jalverex.getContact().getAgent() != null);
        return chat;
    }

    /** What the visitor sent with this text, waiting (the main looper running) for it to reach the agent. */
    StandIn.FromVisitor sent(String cid, String text) {
        // Only message events whose text equals the title are considered. If a title were sent
        // twice, the earliest event would be returned.
        Predicate<StandIn.FromVisitor> p = m -> m.kind.equals("message") && text.equals(m.text);
        waitFor("'" + text + "' at the agent", 15000, () -> standIn.console().fromVisitor(cid).stream().anyMatch(p));
        return standIn.console().fromVisitor(cid).stream().filter(p).findFirst().get();
    }

    @Test
    public void cardsAndQuickRepliesRenderAndTheirButtonsAnswerTheBot() throws Exception {
        ActivityController<JalverexChatActivity> chat = chatWithBot("1");
        String cid = Jalverex.getContact().contactID;
        List<String> tapped = new ArrayList<>();
        // ArrayList.add returns true, so the && false makes the handler return false. The
        // ACTION_VIEW check below confirms that false leaves the URL to the system.
        Jalverex.setTappedURLHandler(url -> tapped.add(url) && false); // seen, then left to the system

        // A generic template with one element and three button kinds (text, postback, web_url),
        // followed by a message with two quick replies.
        standIn.console().bot(cid, new JSONObject("{\"body\": \"Our shoes\", \"template\": {\"type\": \"generic\", \"elements\": [{"
                + "\"title\": \"Red shoes\", \"subtitle\": \"Size 40\", \"image_url\": \"https://" + standIn.url() + "/files/red\","
                + "\"buttons\": [{\"type\": \"text\", \"title\": \"Buy red\", \"payload\": \"BUY_RED\"},"
                + "{\"type\": \"postback\", \"title\": \"Details\", \"payload\": \"DETAILS_RED\"},"
                + "{\"type\": \"web_url\", \"title\": \"Open shop\", \"url\": \"https://shop.example.com/red\"}]}]}}"));
        standIn.console().bot(cid, new JSONObject("{\"body\": \"Anything else?\", \"quick_replies\": ["
                + "{\"content_type\": \"text\", \"title\": \"Yes\", \"payload\": \"YES\"}, {\"content_type\": \"text\", \"title\": \"No\", \"payload\": \"NO\"}]}"));

        // The title's parent is the card, which is searched for a shown bot image.
        View card = (View) shown(chat, "Red shoes").getParent();
        assertNotNull(find(card, v -> v.getId() == R.id.botImageView && v.isShown()));
        shown(chat, "Size 40");
        shown(chat, "Anything else?"); // a quick replies' text stays a message of its own
        shown(chat, "No");
        assertNull("a card's text is not shown apart", find(chat.get().getWindow().getDecorView(),
                v -> v instanceof TextView && "Our shoes".contentEquals(((TextView) v).getText())));

        // A web_url button first passes its URL to the handler, then opens it as ACTION_VIEW.
        shown(chat, "Open shop").performClick();
        idleFor(200);
        assertEquals(List.of("https://shop.example.com/red"), tapped);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://shop.example.com/red", opened.getDataString());

        // A text button sends its title as a chat message whose data is the payload. A postback
        // button does the same with type postback.
        shown(chat, "Buy red").performClick();
        StandIn.FromVisitor buy = sent(cid, "Buy red");
        assertEquals("chat", buy.type);
        assertEquals("BUY_RED", buy.data);

        shown(chat, "Details").performClick();
        StandIn.FromVisitor details = sent(cid, "Details");
        assertEquals("postback", details.type);
        assertEquals("DETAILS_RED", details.data);

        // A quick reply sends its title with its payload as data.
        shown(chat, "Yes").performClick();
        assertEquals("YES", sent(cid, "Yes").data);

        chat.pause().stop().destroy();
    }

    @Test
    public void anEncryptedBotMessageIsShownDecryptedAndTheReplyGoesBackEncrypted() throws Exception {
        ActivityController<JalverexChatActivity> chat = chatWithBot("2"); // campaign 2 gives its contacts a key
        String cid = Jalverex.getContact().contactID;
        standIn.console().bot(cid, new JSONObject("{\"body\": \"Anything else?\", \"quick_replies\": [{\"content_type\": \"text\", \"title\": \"Yes\", \"payload\": \"YES\"}]}"));
        shown(chat, "Anything else?");
        shown(chat, "Yes").performClick();
        StandIn.FromVisitor yes = sent(cid, "Yes");
        assertEquals("YES", yes.data);
        // The parsed data holds the payload while the raw XML does not contain it, so the reply
        // went out encrypted.
        assertFalse(yes.xml.contains("YES"));
        chat.pause().stop().destroy();
    }
}
