/*
 * Drives the agent's screen-sharing, location and media requests against a chat opened by
 * AgentRequestsTest.openChat. The back-end console sends an event, the test answers the SDK's
 * dialog, and the visitor's reply is read back from the console's record of what the visitor sent.
 * The tests check the captured JPEG's size, and the banner and session callbacks around a sharing
 * session. They check one-off and periodic location fixes from the shadow LocationManager. They
 * also check that, in this build, video and media offers fail or never get an answer. Dialog texts
 * are compared with the localization manager's strings rather than fixed text.
 */
package com.jalverex.sdk;

import static com.jalverex.sdk.AgentRequestsTest.dialog;
import static com.jalverex.sdk.AgentRequestsTest.event;
import static com.jalverex.sdk.AgentRequestsTest.openChat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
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
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Screen sharing, location, video chat and media offers in this flavour without WebRTC. */
public class ScreenLocationMediaTest extends SdkTestCase {

    /**
     * Localization key of the banner text shown while screen sharing is on. banner() searches for
     * its localized value.
     */
    private static final String SHARING = "banner_media_screenshot_session_active_message";

    private static String localized(String key) {
        return JalverexLocalizationManager.manager().getLocalizedString(key);
    }

    @Test
    public void screenSharingAsksThenSendsTheScreenUntilStopped() throws Exception {
        ActivityController<JalverexChatActivity> chat = openChat(this);
        String cid = standIn.lastContact().id;
        List<Boolean> sessions = new ArrayList<>();
        // Records each session change in order, so the whole sequence can be checked at the end.
        Jalverex.getContact().setContactEventCallbacks(new AgentRequestsTest.ContactEvents() {
            @Override
            public void onScreenshotSessionChanged(boolean started) {
                sessions.add(started);
            }
        });

        // The console returns the request id. The visitor's reply carries the same id, which is
        // how event(this, …) matches it.
        String id = standIn.console().event(cid, "screenshot", null, null, null);
        AlertDialog ask = dialog(this, "screenshot request");
        assertEquals(localized("alert_screenshot_request_message"), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        JSONObject shot = (JSONObject) event(this, cid, "screenshot", id).data;
        String url = shot.getString("url");
        assertTrue(url.startsWith("data:image/jpeg;base64,"));
        // The payload starts after the first comma of the data URI. The MIME decoder also accepts
        // line breaks inside it.
        BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(url.substring(url.indexOf(',') + 1))));
        DisplayMetrics m = chat.get().getResources().getDisplayMetrics();
        // Width is given in scaled pixels and truncated, e.g. 1080 px at scaledDensity 3.0 gives
        // 360. The decoded JPEG has that same size.
        assertEquals((int) (m.widthPixels / m.scaledDensity), shot.getInt("width"));
        assertEquals(shot.getInt("width"), jpeg.getWidth());
        assertEquals(shot.getInt("height"), jpeg.getHeight());
        waitFor("screen-capture banner", 15000, () -> banner(chat.get(), SHARING) != null);

        String id2 = standIn.console().event(cid, "screenshot", null, null, null); // allowed: no question
        event(this, cid, "screenshot", id2);
        // The same dialog as before means no new question was asked.
        assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());

        standIn.console().event(cid, "screenshotended", null, null, null);
        // An end from the agent withdraws the user's permission, so the next request asks again.
        waitFor("session ended by the agent", 15000, () -> !Jalverex.getContact().hasUserAuthorizedScreenshotSession());
        String id3 = standIn.console().event(cid, "screenshot", null, null, null); // asked again
        waitFor("second request", 15000, () -> ShadowAlertDialog.getLatestAlertDialog() != ask);
        dialog(this, "second screenshot request").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        event(this, cid, "screenshot", id3);
        waitFor("banner again", 15000, () -> banner(chat.get(), SHARING) != null);

        // Kept so the wait below can tell when a new dialog appears.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        banner(chat.get(), SHARING).performClick(); // the user stops it from the chat screen
        waitFor("stop question", 15000, () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog stop = dialog(this, "stop");
        assertEquals(localized("alert_media_screenshot_session_deactive_message"), shadowOf(stop).getMessage().toString());
        stop.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The stop goes to the back end as a screenshotstop, with no request id to match.
        event(this, cid, "screenshotstop", null);
        waitFor("banner gone", 15000, () -> banner(chat.get(), SHARING) == null);
        // Two sessions: started on each accept, ended once by the agent and once by the user.
        assertEquals(List.of(true, false, true, false), sessions);

        String id4 = standIn.console().event(cid, "screenshot", null, null, null); // within 10 s of the stop: ignored
        idleFor(500);
        assertSame(stop, ShadowAlertDialog.getLatestAlertDialog());
        // No dialog and no reply with that id: the request is simply dropped.
        assertTrue(standIn.console().fromVisitor(cid).stream().noneMatch(v -> "screenshot".equals(v.name) && id4.equals(v.id)));
        chat.pause().stop().destroy();
    }

    @Test
    public void locationIsAskedForThenSentOnceOrPeriodically() throws Exception {
        // Permission is granted and GPS enabled up front, so only the user's answer decides
        // whether fixes are sent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<JalverexChatActivity> chat = openChat(this);
        String cid = standIn.lastContact().id;

        String no = standIn.console().event(cid, "geo", null, null, null);
        AlertDialog ask = dialog(this, "location request");
        assertEquals(localized("alert_location_request_message"), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // the user says no: nothing is sent

        String auto = standIn.console().event(cid, "autogeo", null, Map.of("freq", "5"), null);
        waitFor("asked again", 15000, () -> ShadowAlertDialog.getLatestAlertDialog() != ask);
        dialog(this, "autogeo request").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // freq is in seconds: "5" becomes a GPS request interval of 5 × 1000 = 5000 ms.
        waitFor("updates requested every 5 s", 15000, () -> !shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertEquals(5000, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        // Each simulated fix should yield one geo message. The counts 1 and then 2 show no fix is
        // sent twice.
        shadowOf(lm).simulateLocation(fix(45.4642, 9.19, 0));
        waitFor("first update", 15000, () -> geo(cid).size() == 1);
        shadowOf(lm).simulateLocation(fix(45.47, 9.2, 5)); // one period later
        waitFor("second update", 15000, () -> geo(cid).size() == 2);
        // Periodic fixes go out as "set", while a one-off answer is a "result".
        for (StandIn.FromVisitor g : geo(cid)) assertEquals("set", g.type);
        assertEquals(45.4642, ((JSONObject) geo(cid).get(0).data).getDouble("latitude"), 1e-6);
        assertEquals(9.2, ((JSONObject) geo(cid).get(1).data).getDouble("longitude"), 1e-6);
        // The autogeo request itself also got a result reply carrying its id.
        assertTrue(standIn.console().fromVisitor(cid).stream().anyMatch(v -> "result".equals(v.type) && auto.equals(v.id)));

        standIn.console().event(cid, "autogeo", null, Map.of("freq", "0"), null); // stop
        // freq 0 stops the updates, which shows as the GPS listener being removed.
        waitFor("updates stopped", 15000, () -> shadowOf(lm).getLocationUpdateListeners().isEmpty());
        String once = standIn.console().event(cid, "geo", null, null, null); // allowed now: answered at once
        StandIn.FromVisitor answer = event(this, cid, "geo", once);
        assertEquals("result", answer.type);
        // The one-off answer uses the last fix, 45.47 from the second update, with no new
        // question.
        assertEquals(45.47, ((JSONObject) answer.data).getDouble("latitude"), 1e-6);

        Jalverex.disableLocationFeature();
        String off = standIn.console().event(cid, "geo", null, null, null);
        idleFor(500);
        // Still three geo messages: two periodic fixes and the one-off answer. Nothing was sent
        // for the declined request or for the one after disabling.
        assertEquals(3, geo(cid).size());
        assertTrue(geo(cid).stream().noneMatch(g -> off.equals(g.id) || no.equals(g.id)));
        chat.pause().stop().destroy();
    }

    @Test
    public void videoAndMediaOffersFailOrAreRejectedWithoutWebRTC() throws Exception {
        // Capabilities and available media both allow voice and video, so what is refused below
        // comes from this build lacking WebRTC.
        StandIn.Campaign campaign = standIn.campaign("demo", "1"); // agent and campaign allow voice and video
        campaign.caps = new JSONObject("{\"Media\":{\"Sharing\":{\"FileTransfer\":true},\"Voice\":{\"Engines\":{\"WebRTC\":true}},"
                + "\"Video\":{\"Engines\":{\"WebRTC\":true}}},\"MediaAvailability\":{\"Voice\":true,\"Video\":true}}");
        campaign.config.put("availableMedia", new JSONObject("{\"voice\":\"both\",\"video\":\"both\"}"));
        ActivityController<JalverexChatActivity> chat = openChat(this);
        String cid = standIn.lastContact().id;
        // The visitor's vvcreq marks the capability exchange as done before the views are checked.
        waitFor("agent capabilities", 15000, () -> standIn.console().fromVisitor(cid).stream().anyMatch(v -> "vvcreq".equals(v.code)));
        idleFor(500);
        // With no media engine the media buttons stay hidden and the title image shows.
        assertEquals(View.GONE, chat.get().findViewById(R.id.mediaButtonsContainerPortrait).getVisibility());
        assertEquals(View.VISIBLE, chat.get().findViewById(R.id.titleImageView).getVisibility());

        // A one-element array lets the anonymous callback set the flag. It is checked straight
        // after the call, so the failure is reported before createVideoChat returns.
        boolean[] failed = new boolean[1];
        Jalverex.createVideoChat(null, new Jalverex.JalverexContactCreationCallback() {
            @Override
            public void onCreationSuccess(JalverexContact contact) {}

            @Override
            public void onCreationFailure() {
                failed[0] = true;
            }
        });
        assertTrue(failed[0]);
        // Without a callback, the failure reaches the user as an alert instead.
        Jalverex.createVideoChat(null);
        AlertDialog alert = dialog(this, "video chat failure");
        assertEquals(localized("alert_contact_creation_failure_message"), shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Still only the one /new_contact from opening the chat: neither video attempt created a
        // contact.
        assertEquals(1, standIn.requests("/new_contact").size());

        // The agent offers a call that needs the visitor's microphone: the user is asked, says no, the offer is rejected.
        standIn.console().event(cid, "custom", "vvcreq", null,
                new JSONArray().put("mo1").put("MediaOffer").put(new JSONObject("{\"Voice\":{\"tx\":\"required\",\"rx\":\"required\"}}")));
        waitFor("call question", 15000, () -> ShadowAlertDialog.getLatestAlertDialog() != alert);
        AlertDialog call = dialog(this, "call");
        assertEquals(localized("alert_media_incoming_audio_title"), shadowOf(call).getTitle().toString());
        call.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The reply is a JSON array with the offer id first and the verdict second.
        JSONArray rejected = (JSONArray) response(cid, "mo1").data;
        assertEquals("reject", rejected.getString(1));

        // An offer that asks nothing of the visitor is accepted without a question, and its answer waits for a
        // WebRTC session that this flavour never creates.
        standIn.console().event(cid, "custom", "vvcreq", null,
                new JSONArray().put("mo2").put("MediaOffer").put(new JSONObject("{\"Voice\":{\"tx\":\"required\",\"rx\":\"off\"}}")));
        idleFor(1000);
        // The same dialog as for mo1 means no question was asked for this offer.
        assertSame(call, ShadowAlertDialog.getLatestAlertDialog());
        // Nor did any vvcres mention mo2: its answer never leaves the device.
        assertTrue(standIn.console().fromVisitor(cid).stream().noneMatch(v -> "vvcres".equals(v.code) && String.valueOf(v.data).contains("mo2")));
        assertEquals(View.GONE, chat.get().findViewById(R.id.mediaButtonsContainerPortrait).getVisibility());
        chat.pause().stop().destroy();
    }

    /** The visitor's protocol response to the agent's request with this id. */
    private StandIn.FromVisitor response(String cid, String requestId) {
        // A one-element array lets the polling lambda keep the match. The whole list is rescanned
        // on each poll, and the last matching reply wins.
        StandIn.FromVisitor[] found = new StandIn.FromVisitor[1];
        waitFor("response to " + requestId, 15000, () -> {
            for (StandIn.FromVisitor v : standIn.console().fromVisitor(cid))
                if ("vvcres".equals(v.code) && v.data instanceof JSONArray && requestId.equals(((JSONArray) v.data).optString(0))) found[0] = v;
            return found[0] != null;
        });
        return found[0];
    }

    private List<StandIn.FromVisitor> geo(String cid) {
        List<StandIn.FromVisitor> out = new ArrayList<>();
        // Keeps messages named geo, whatever their type, in the order the console returns them.
        for (StandIn.FromVisitor v : standIn.console().fromVisitor(cid)) if ("geo".equals(v.name)) out.add(v);
        return out;
    }

    /** A GPS fix taken now plus some seconds. */
    private static Location fix(double latitude, double longitude, int seconds) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        // Accuracy is 5 m. Time and elapsed realtime are shifted by the same seconds, multiplied
        // as long so the nanosecond offset cannot overflow int.
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis() + seconds * 1000L);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + seconds * 1_000_000_000L);
        return l;
    }

    /** The banner of the chat screen that shows this text. */
    private static View banner(JalverexChatActivity chat, String textKey) {
        ViewGroup banners = chat.findViewById(R.id.bannerContainer);
        for (int i = 0; i < banners.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            // Matches the localized string anywhere inside the banner, but returns the banner view
            // itself. The method returns null when no banner shows the text.
            banners.getChildAt(i).findViewsWithText(found, localized(textKey), View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) return banners.getChildAt(i);
        }
        return null;
    }
}
