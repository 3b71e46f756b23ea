/*
 * Robolectric tests of what the visitor sees and taps. They cover the order in which string
 * sources override each other, the theme set by the app and by the back end, the chat header
 * image, the contact colour, and the app's handler for tapped links. remoteCfg edits the standIn
 * campaign config before startSdk runs, so the SDK receives the change. text reads a TextView's
 * label, and balloon finds a chat row by its text through the list adapter.
 */
package com.jalverex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalverex.sdk.internal.JalverexChatActivity;
import com.jalverex.sdk.internal.JalverexLocalizationManager;
import com.jalverex.sdk.model.JalverexLocalization;
import com.jalverex.sdk.model.JalverexTheme;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Localization, theme, header image and contact colour, the link-tap handler. */
public class LookTest extends SdkTestCase {

    private JSONObject remoteCfg(String member) throws Exception {
        // Creates the member if it is missing and returns the live object, so later puts change
        // the campaign config itself.
        JSONObject cfg = standIn.campaign("demo", "1").config.getJSONObject("cfg");
        if (!cfg.has(member)) cfg.put(member, new JSONObject());
        return cfg.getJSONObject(member);
    }

    private static String text(ActivityController<?> a, int id) {
        return ((TextView) a.get().findViewById(id)).getText().toString();
    }

    @Test
    public void theBackEndsStringsBeatTheAppsWhichBeatTheBundledOnes() throws Exception {
        // A back-end Italian string for minimize; the app also supplies one, which must lose.
        remoteCfg("strings").put("it", new JSONObject().put("button_minimize", "Riduci a icona"));
        JalverexLocalization en = new JalverexLocalization("en");
        en.setTranslatedString("sidetab_text", "Talk to us");
        en.setTranslatedString("button_close", "Bye");
        JalverexLocalization it = new JalverexLocalization("it");
        it.setTranslatedString("button_minimize", "Nascondi");
        it.setTranslatedString("button_send", "Manda");
        Jalverex.addLocalization(en);
        Jalverex.addLocalization(it);

        standIn.console().online("demo", "1", "agent1", "Anna", null, false);
        startSdk();
        waitFor("side tab", 15000, () -> Jalverex.manager().isShowingSideTab());
        // The device speaks en_US: the app's "en" strings apply by the language's first two letters.
        assertEquals("Talk to us", text(host, R.id.right_middle));
        // The campaign's strings are keyed "en": they reach an en_US device too.
        assertEquals("An agent will be with you shortly", JalverexLocalizationManager.manager().getLocalizedString("agent_waiting_message"));
        // Switching to Italian updates the side tab; the app has no Italian sidetab_text, so the
        // bundled Italian text is shown.
        Jalverex.manager().overrideLanguage("it");
        idleFor(300);
        assertEquals("Aiuto", text(host, R.id.right_middle));

        Jalverex.createChat(null);
        ActivityController<JalverexChatActivity> chat = startedActivity(JalverexChatActivity.class);
        // The app's English "Bye" does not apply in Italian, so the bundled Italian text wins.
        assertEquals("Chiudi", text(chat, R.id.buttonTerminate));
        // The back end's string beats the app's "Nascondi".
        assertEquals("Riduci a icona", text(chat, R.id.buttonMinimize));
        // The send button carries other text before a space, so only the end is checked against
        // the app's "Manda".
        assertTrue(text(chat, R.id.buttonSend).endsWith(" Manda"));
        // No Italian for it: English; no string at all: the key.
        assertEquals("No agent available", JalverexLocalizationManager.manager().getLocalizedString("alert_contact_dissuasion_title"));
        assertEquals("no_such_string", JalverexLocalizationManager.manager().getLocalizedString("no_such_string"));
        chat.pause().stop().destroy();
    }

    @Test
    public void theChatWearsTheAppsThemeUnderTheBackEndsOne() throws Exception {
        remoteCfg("theme").put("chat_input_top_view_background_color", "#654321");
        JalverexTheme theme = new JalverexTheme();
        // These side and position values put the side tab in the left_top view asserted below.
        theme.sideButtonSide = 4;
        theme.sideButtonPosition = 1;
        theme.chatBackgroundColor = "#FFEEDD";
        // The app's top-view colour loses to the back end's #654321.
        theme.chatTopViewBackgroundColor = "#123456";
        Jalverex.setTheme(theme);
        Jalverex.setChatViewHeaderImage(R.drawable.tick_read);
        Jalverex.setContactColor("green");

        standIn.console().online("demo", "1", "agent1", "Anna", null, false);
        startSdk();
        waitFor("side tab", 15000, () -> Jalverex.manager().isShowingSideTab());
        assertNotNull(host.get().findViewById(R.id.left_top));
        Jalverex.createChat(null);
        ActivityController<JalverexChatActivity> chat = startedActivity(JalverexChatActivity.class);
        waitFor("new contact", 15000, () -> standIn.lastContact() != null);
        assertEquals("green", standIn.lastContact().contactColor);
        // The six-digit colour is read as opaque, so #FFEEDD becomes 0xFFFFEEDD.
        assertEquals(0xFFFFEEDD, ((ColorDrawable) chat.get().findViewById(R.id.chatLayout).getBackground()).getColor());
        assertEquals(0xFF654321, ((ColorDrawable) chat.get().findViewById(R.id.topView).getBackground()).getColor());
        Bitmap header = ((BitmapDrawable) ((ImageView) chat.get().findViewById(R.id.titleImageView)).getDrawable()).getBitmap();
        // The header image is built from the tick_read drawable and must be 24 by 24.
        assertEquals(24, header.getWidth());
        assertEquals(24, header.getHeight());

        JalverexTheme other = new JalverexTheme();
        other.chatBackgroundColor = "#000000";
        // A theme set after the SDK has started is ignored: getTheme still returns the first one.
        Jalverex.setTheme(other);
        assertSame(theme, Jalverex.getTheme());
        chat.pause().stop().destroy();
    }

    @Test
    public void aTappedLinkGoesToTheAppFirst() throws Exception {
        List<String> tapped = new ArrayList<>();
        boolean[] handled = {true};
        // add always returns true, so the handler's answer is the handled flag; true keeps the SDK
        // from opening the link.
        Jalverex.setTappedURLHandler(url -> tapped.add(url) && handled[0]);
        standIn.console().online("demo", "1", "agent1", "Anna", null, false);
        startSdk();
        ActivityController<JalverexChatActivity> chat = createChatAndLogIn();
        String cid = standIn.lastContact().id;
        standIn.console().join(cid, "agent1");
        standIn.console().say(cid, "Track it at https://shop.example.com/track/42");
        waitFor("agent line shown", 15000, () -> balloon(chat, "Track it at https://shop.example.com/track/42") != null);
        TextView line = balloon(chat, "Track it at https://shop.example.com/track/42");
        URLSpan link = ((Spanned) line.getText()).getSpans(0, line.length(), URLSpan.class)[0];

        // The span's onClick is called directly, as a tap on the link would.
        link.onClick(line);
        assertEquals(List.of("https://shop.example.com/track/42"), tapped);
        assertNull(shadowOf(chat.get()).getNextStartedActivity());
        handled[0] = false;
        // Once the handler declines, the link opens as an ACTION_VIEW intent.
        link.onClick(line);
        Intent opened = shadowOf(chat.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://shop.example.com/track/42", opened.getDataString());
        standIn.console().say(cid, "Or at www.shop.example.com/track");
        waitFor("agent line shown", 15000, () -> balloon(chat, "Or at www.shop.example.com/track") != null);
        line = balloon(chat, "Or at www.shop.example.com/track");
        // A bare www host gets an http scheme in its URLSpan.
        assertEquals("http://www.shop.example.com/track", ((Spanned) line.getText()).getSpans(0, line.length(), URLSpan.class)[0].getURL());
        chat.pause().stop().destroy();
    }

    /** The row's balloon showing this text, as the chat list builds it. */
    private static TextView balloon(ActivityController<JalverexChatActivity> chat, String text) {
        ListView list = chat.get().findViewById(R.id.tableView);
        ListAdapter a = list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            // Each row is built fresh with a null convertView, so the search also covers rows that
            // are not on screen. It returns null while there is no adapter or no row matches.
            TextView t = a.getView(i, null, list).findViewById(R.id.baloonTextView);
            if (t != null && text.equals(t.getText().toString())) return t;
        }
        return null;
    }
}
