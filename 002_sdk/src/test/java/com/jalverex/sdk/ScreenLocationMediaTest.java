package com.jalverex.sdk;

import static com.jalverex.sdk.AgentRequestsTest.dialog;
import static com.jalverex.sdk.AgentRequestsTest.event;
import static com.jalverex.sdk.AgentRequestsTest.openChat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.jalverex.sdk.internal.JalverexChatActivity;
import com.jalverex.sdk.internal.JalverexLocalizationManager;
import com.jalverex.standin.StandIn;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** J20 screen sharing, J21 location, J7/J35 video chat and media offers in this flavour without WebRTC. */
public class ScreenLocationMediaTest extends SdkTestCase {

    private static final String SHARING = "banner_media_screenshot_session_active_message";

    private static String localized(String key) {
        return JalverexLocalizationManager.manager().getLocalizedString(key);
    }

    @Test
    public void screenSharingAsksThenSendsTheScreenUntilStopped() throws Exception {
        ActivityController<JalverexChatActivity> chat = openChat(this);
        String cid = standIn.lastContact().id;
        List<Boolean> sessions = new ArrayList<>();
        Jalverex.getContact().setContactEventCallbacks(new AgentRequestsTest.ContactEvents() {
            @Override
            public void onScreenshotSessionChanged(boolean started) {
                sessions.add(started);
            }
        });

        String id = standIn.console().event(cid, "screenshot", null, null, null);
        AlertDialog ask = dialog(this, "screenshot request");
        assertEquals(localized("alert_screenshot_request_message"), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        JSONObject shot = (JSONObject) event(this, cid, "screenshot", id).data;
        String url = shot.getString("url");
        assertTrue(url.startsWith("data:image/jpeg;base64,"));
        BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(url.substring(url.indexOf(',') + 1))));
        DisplayMetrics m = chat.get().getResources().getDisplayMetrics();
        assertEquals((int) (m.widthPixels / m.scaledDensity), shot.getInt("width"));
        assertEquals(shot.getInt("width"), jpeg.getWidth());
        assertEquals(shot.getInt("height"), jpeg.getHeight());
        waitFor("screen-capture banner", 15000, () -> banner(chat.get(), SHARING) != null);

        String id2 = standIn.console().event(cid, "screenshot", null, null, null); // allowed: no question
        event(this, cid, "screenshot", id2);
        assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());

        standIn.console().event(cid, "screenshotended", null, null, null);
        waitFor("session ended by the agent", 15000, () -> !Jalverex.getContact().hasUserAuthorizedScreenshotSession());
        String id3 = standIn.console().event(cid, "screenshot", null, null, null); // asked again
        waitFor("second request", 15000, () -> ShadowAlertDialog.getLatestAlertDialog() != ask);
        dialog(this, "second screenshot request").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        event(this, cid, "screenshot", id3);
        waitFor("banner again", 15000, () -> banner(chat.get(), SHARING) != null);

        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        banner(chat.get(), SHARING).performClick(); // the user stops it from the chat screen
        waitFor("stop question", 15000, () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog stop = dialog(this, "stop");
        assertEquals(localized("alert_media_screenshot_session_deactive_message"), shadowOf(stop).getMessage().toString());
        stop.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        event(this, cid, "screenshotstop", null);
        waitFor("banner gone", 15000, () -> banner(chat.get(), SHARING) == null);
        assertEquals(List.of(true, false, true, false), sessions);

        String id4 = standIn.console().event(cid, "screenshot", null, null, null); // within 10 s of the stop: ignored
        idleFor(500);
        assertSame(stop, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(standIn.console().fromVisitor(cid).stream().noneMatch(v -> "screenshot".equals(v.name) && id4.equals(v.id)));
        chat.pause().stop().destroy();
    }

    /** The banner of the chat screen that shows this text. */
    private static View banner(JalverexChatActivity chat, String textKey) {
        ViewGroup banners = chat.findViewById(R.id.bannerContainer);
        for (int i = 0; i < banners.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            banners.getChildAt(i).findViewsWithText(found, localized(textKey), View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) return banners.getChildAt(i);
        }
        return null;
    }
}
