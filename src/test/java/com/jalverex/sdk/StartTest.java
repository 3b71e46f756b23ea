/*
 * Drives Jalverex.start in each of its forms against the standIn server and checks both the start
 * callback's report and what reached the server. listen installs a start callback that stores
 * either the success JSON or the error reason and code. awaitStart polls those fields until one is
 * set. listen must run before every start, because it clears the previous outcome so that a loop's
 * next start is not satisfied by an old result. Other tests check the capabilities sent when
 * features are switched off, and the developer-mode and visitor-id headers on /config.
 */
package com.jalverex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jalverex.sdk.Jalverex.JalverexStartCallback.JalverexStartErrorReason;
import com.jalverex.standin.StandIn;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Start, stop, developer mode and feature switches, visitor identity, against the stand-in back end. */
public class StartTest extends SdkTestCase {
    /**
     * Exactly one of success and error is expected to become non-null per start. errorCode is
     * never reset, so it is only meaningful when error is set.
     */
    private JSONObject success;
    private JalverexStartErrorReason error;
    private int errorCode;

    private void listen() {
        success = null;
        error = null;
        Jalverex.setStartCallback(new Jalverex.JalverexStartCallback() {
            @Override
            public void onStartSuccess(JSONObject response) {
                success = response;
            }

            @Override
            public void onStartError(JalverexStartErrorReason reason, int code, JSONObject parameters) {
                error = reason;
                errorCode = code;
            }
        });
    }

    /**
     * Returns on either outcome within 15 s, so each test must check error or success itself.
     */
    private void awaitStart() {
        waitFor("start result", 15000, () -> success != null || error != null);
    }

    @Test
    public void everyStartFormReachesTheServerAndReportsOpeningHours() throws Exception {
        // Passes the server URL through options instead of as a parameter.
        JalverexOptions withUrl = new JalverexOptions.Builder().putString(JalverexOptions.Keys.SERVER_URL, standIn.url()).build();
        // The three forms are: URL as an argument, URL as an argument plus empty options, and URL
        // only in the options.
        Runnable[] starts = {
                () -> Jalverex.start(host.get(), "demo", "1", standIn.url()),
                () -> Jalverex.start(host.get(), "demo", "1", standIn.url(), new JalverexOptions.Builder().build()),
                () -> Jalverex.start(host.get(), "demo", "1", withUrl),
        };
        for (Runnable start : starts) {
            listen();
            start.run();
            awaitStart();
            assertNull(error);
            // Timezone and Monday hours come from the demo/1 campaign the server serves; every
            // start form must return them unchanged.
            assertEquals("Europe/Rome", success.getString("timezone"));
            assertEquals("00:00-24:00", success.getJSONObject("openingHours").getJSONArray("mon").getString(0));
            // Stop, and the next start works again.
            Jalverex.stop();
            idleFor(300);
        }
        // One /config request per start (3 starts give 3 requests) shows that no form skipped the
        // server or fetched the configuration twice.
        assertEquals(3, standIn.requests("/config").size());
    }

    @Test
    public void startWithoutServerUsesTheDefaultServer() throws Exception {
        // The default host resolves to this machine (stubs/hosts), where the stand-in listens on 443.
        standIn.close();
        // Restarts the server on port 443 for HTTPS and on 5222, the usual XMPP client port.
        standIn = StandIn.start("stubs/campaigns.json", 443, 5222);
        listen();
        Jalverex.start(host.get(), "demo", "1");
        awaitStart();
        assertNotNull(success);
        // The regex drops any ":port" suffix, so a header such as "name:443" compares as "name".
        assertEquals("www.jalverex.com", standIn.requests("/config").get(0).header("host").replaceAll(":.*", ""));
    }

    @Test
    public void refusedStartsReportTheirReason() {
        // Service "other" is bound to package com.example.other, which differs from the test app's
        // package, so starting it is refused as WRONG_PACKAGE_NAME.
        standIn.addCampaign(new StandIn.Campaign("demo", "other", "com.example.other"));
        // Each row holds the service to start, the expected reason name and the expected HTTP
        // code.
        String[][] cases = {{"other", "WRONG_PACKAGE_NAME", "401"}, {"nope", "CAMPAIGN_NOT_FOUND", "404"},
                {"closed", "CLOSED_OPENING_HOURS", "412"}};
        for (String[] c : cases) {
            listen();
            Jalverex.start(host.get(), "demo", c[0], standIn.url());
            awaitStart();
            // valueOf throws IllegalArgumentException for a misspelled reason name instead of
            // failing the assertion.
            assertEquals(JalverexStartErrorReason.valueOf(c[1]), error);
            assertEquals(Integer.parseInt(c[2]), errorCode);
            // Stopping after each refused start lets the next start in the loop begin from
            // scratch.
            Jalverex.stop();
            idleFor(300);
        }
    }

    @Test
    public void switchedOffFeaturesAreLeftOutOfTheCapabilitiesTheAgentGets() throws Exception {
        // The switches are set before startSdk so they apply to the capabilities sent on connect.
        Jalverex.disableLocationFeature();
        Jalverex.disableScreenshotFeature();
        Jalverex.disableCannedQuestionFeature();
        Jalverex.disableFileTransferFeature();
        startSdk();
        // connect() on the new contact makes the visitor log in and send its capabilities request
        // (code "vvcreq").
        Jalverex.createChat(null, new Jalverex.JalverexContactCreationCallback() {
            public void onCreationSuccess(JalverexContact contact) { contact.connect(); }
            public void onCreationFailure() { }
        });
        waitFor("new contact", 15000, () -> standIn.lastContact() != null);
        String cid = standIn.lastContact().id;
        waitFor("capabilities request", 15000,
                () -> standIn.console().fromVisitor(cid).stream().anyMatch(v -> "vvcreq".equals(v.code)));
        // A timeout of 0 is enough, because the waitFor above has already seen the record; the
        // oldest match is returned.
        StandIn.FromVisitor request = standIn.console().awaitFromVisitor(cid, v -> "vvcreq".equals(v.code), 0);
        // The request data is a JSON array whose element 2 holds Media.Sharing. String.valueOf
        // turns whatever type data has into text for parsing.
        String sharing = new JSONArray(String.valueOf(request.data)).getJSONObject(2)
                .getJSONObject("Media").getJSONObject("Sharing").toString();
        // In call order, the switches above map to these keys: location to GeoLocation, screenshot
        // to Cobrowsing, canned questions to Questions, file transfer to FileTransfer.
        for (String off : new String[] {"GeoLocation", "Cobrowsing", "Questions", "FileTransfer"}) {
            // The substring match relies on JSONObject.toString writing no spaces around the
            // colon. The sharing text is used as the failure message.
            assertTrue(sharing, sharing.contains("\"" + off + "\":false"));
        }
    }

    @Test
    public void developerModeAndVisitorIdsReachTheServer() throws Exception {
        Jalverex.setDeveloperMode(true);
        listen();
        startSdk();
        awaitStart();
        StandIn.Request config = standIn.requests("/config").get(0);
        assertTrue(config.header("user-agent"), config.header("user-agent").endsWith("/dev"));
        assertTrue(config.header("user-agent").startsWith("Jalverex-Android/"));
        // The headers must carry the same ids the SDK exposes through getVVCU and getVVCT.
        assertEquals(Jalverex.getVVCU(), config.header("x-vvc-u"));
        assertEquals(Jalverex.getVVCT(), config.header("x-vvc-t"));
        assertFalse(Jalverex.getVVCU().isEmpty());

        // Half an hour without use: the next VVCT is a new one.
        String vvct = Jalverex.getVVCT();
        idleFor(200);
        // An expiry one second in the past stands for the half hour going by without waiting.
        // commit() writes synchronously, so the getVVCT call that follows already sees the change.
        host.get().getSharedPreferences("JalverexSharedPreferences", Context.MODE_PRIVATE).edit()
                .putLong("vvc-t-expiration", System.currentTimeMillis() - 1000).commit();
        assertNotEquals(vvct, Jalverex.getVVCT());
    }
}
