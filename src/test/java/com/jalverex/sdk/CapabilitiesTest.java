/*
 * Unit tests for JalverexCapabilities. One parses an agent's caps JSON and reads nested keys by
 * dotted path. One builds local caps from JalverexCapabilitiesValue pieces, serialises them to
 * JSON and parses them back. One checks that a caps object with a non-boolean engine value fails
 * to parse.
 */
package com.jalverex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalverex.sdk.model.protocol.caps.JalverexCapabilities;
import com.jalverex.sdk.model.protocol.caps.JalverexCapabilitiesValue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The dotted-path lookups the contact's media and file-transfer rules read from the agent's capabilities. */
@RunWith(RobolectricTestRunner.class)
public class CapabilitiesTest {

    @Test
    public void dottedPathLookupsOnAgentCapabilities() throws Exception {
        JalverexCapabilities caps = JalverexCapabilities.capsFromJSON(new JSONObject(
                "{\"Desktop\":true,\"WebRTC\":{\"VideoCapture\":false},"
                + "\"Media\":{\"Voice\":{\"Engines\":{\"WebRTC\":true}},"
                + "\"Sharing\":{\"FileTransfer\":true,\"MaxFileSize\":\"2048\"}}}"));
        // A key missing at any level reads false from getBooleanValue and null from
        // getStringValue. Only hasValue tells a key present as false (VideoCapture) from an absent
        // one (AudioCapture). MaxFileSize is read back as the string 2048.
        assertTrue(caps.getBooleanValue("Desktop"));
        assertTrue(caps.getBooleanValue("Media.Voice.Engines.WebRTC"));
        assertTrue(caps.getBooleanValue("Media.Sharing.FileTransfer"));
        assertFalse(caps.getBooleanValue("WebRTC.VideoCapture"));
        assertTrue(caps.hasValue("WebRTC.VideoCapture"));
        assertFalse(caps.hasValue("WebRTC.AudioCapture"));
        assertFalse(caps.getBooleanValue("Media.Video.Engines.WebRTC"));
        assertEquals("2048", caps.getStringValue("Media.Sharing.MaxFileSize"));
        assertNull(caps.getStringValue("Media.Missing.MaxFileSize"));
    }

    @Test
    public void localCapabilitiesRoundTripThroughJson() {
        JalverexCapabilities caps = new JalverexCapabilities();
        caps.addValue("Mobile", true);
        JalverexCapabilitiesValue sharing = new JalverexCapabilitiesValue("Sharing");
        // addEngine puts a value under an Engines level, so Native added to Sharing inside Media
        // is read at Media.Sharing.Engines.Native. addKeyPair keeps FileTransfer directly under
        // Sharing.
        sharing.addEngine("Native", true);
        sharing.addKeyPair("FileTransfer", false);
        JalverexCapabilitiesValue media = new JalverexCapabilitiesValue("Media");
        media.addSubValue(sharing);
        caps.addValue(media);

        JalverexCapabilities back = JalverexCapabilities.capsFromJSON(caps.toJSON());
        assertTrue(back.getBooleanValue("Mobile"));
        assertTrue(back.getBooleanValue("Media.Sharing.Engines.Native"));
        assertTrue(back.hasValue("Media.Sharing.FileTransfer"));
        assertFalse(back.getBooleanValue("Media.Sharing.FileTransfer"));
    }

    @Test
    public void unreadableCapabilitiesGiveNull() throws Exception {
        // A string where an engine's boolean is expected makes capsFromJSON return null for the
        // whole object rather than a partial result.
        assertNull(JalverexCapabilities.capsFromJSON(new JSONObject("{\"Media\":{\"Engines\":{\"WebRTC\":\"yes\"}}}")));
    }
}
