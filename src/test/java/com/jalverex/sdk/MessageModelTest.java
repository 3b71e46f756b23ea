/*
 * Tests the chat message model with no server: round trips through the local-history JSON and the
 * server's transcript JSON, and the encryption of message bodies in both directions. protocol()
 * applies the body scheme with javax.crypto, so incoming stanzas can be built, and outgoing bodies
 * checked, without the model's own code. hex() turns the halves of KEY into the bytes that cipher
 * needs.
 */
package com.jalverex.sdk;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalverex.sdk.model.chat.JalverexMessage;

import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The chat message model: its JSON forms, and encrypted bodies as the protocol (B.5.6) has them. */
@RunWith(RobolectricTestRunner.class)
public class MessageModelTest {
    /** 32 hex digits of IV, then an AES-256 key. */
    private static final String KEY = "000102030405060708090a0b0c0d0e0f"
            + "a0a1a2a3a4a5a6a7a8a9aaabacadaeafb0b1b2b3b4b5b6b7b8b9babbbcbdbebf";

    @Test
    public void aMessageKeepsItsTextThroughLocalAndServerJson() throws Exception {
        // The text has non-ASCII letters, so the round trip also covers character encoding.
        JalverexMessage sent = new JalverexMessage("Ciao, è tutto a posto?", new Date(1700000000000L), true);
        // The JSON is written to a string and parsed again, so only what survives serialisation is
        // checked.
        JalverexMessage stored = new JalverexMessage(new JSONObject(sent.jsonObject().toString())); // local history
        assertEquals("Ciao, è tutto a posto?", stored.messageText);
        assertEquals(sent.elementID, stored.elementID);
        assertTrue(stored.isOutgoing);
        assertEquals(1700000000000L, stored.timestamp.getTime());

        JSONObject entry = new JSONObject("{\"_id\":\"m1\",\"agent\":true,\"from_id\":\"agent1\",\"ts\":\"2023-11-14T22:13:20.000Z\","
                + "\"code\":\"message\",\"type\":\"text\",\"body\":\"Hello\",\"delivered\":\"false\",\"read\":\"false\"}"); // a transcript entry
        // The ts string and the millis in the check below are the same instant, so the ISO
        // timestamp with its Z must be read as UTC.
        JalverexMessage fromServer = JalverexMessage.jalverexMessageFromRawJSON(entry);
        assertEquals("Hello", fromServer.messageText);
        assertEquals("m1", fromServer.elementID);
        // "agent":true marks the line as the agent's, so it is not outgoing.
        assertFalse(fromServer.isOutgoing);
        assertEquals(1700000000000L, fromServer.timestamp.getTime());
        // getRawJSONString must give back JSON that the same factory reads again.
        assertEquals("Hello", JalverexMessage.jalverexMessageFromRawJSON(new JSONObject(fromServer.getRawJSONString())).messageText);
        // A null entry gives a null message, not an exception.
        assertNull(JalverexMessage.jalverexMessageFromRawJSON(null));
    }

    @Test
    public void bodiesAreEncryptedWithTheContactsKeyBothWays() throws Exception {
        // The test's own scheme encrypts, so the model has to decrypt.
        String cipher = protocol(Cipher.ENCRYPT_MODE, "Buongiorno, è il suo ordine?");
        // Smack parses the stanza as the connection would receive it, with the encrypted marker
        // and ts in milliseconds.
        Message in = (Message) PacketParserUtils.parseStanza("<message xmlns='jabber:client' type='chat' id='m1' from='agent1@localhost'><body>" + cipher
                + "</body><encrypted encrypted='true'>true</encrypted><ts>1700000000000</ts></message>");
        JalverexMessage received = new JalverexMessage(in, KEY); // as the connection reads an agent's line off the stream
        assertEquals("Buongiorno, è il suo ordine?", received.messageText);
        assertEquals("m1", received.elementID);
        assertEquals(1700000000000L, received.timestamp.getTime());
        // Without a key the model leaves the Base64 ciphertext as the message text.
        assertEquals("no key, body as it came", cipher, new JalverexMessage(in, null).messageText);

        // A local outgoing message turned into a stanza with the key; its body must come out
        // encrypted and flagged.
        Message out = (Message) new JalverexMessage("Sì, grazie", new Date(), true).xmppMessage(KEY);
        // toXML(null) renders the stanza, and the flag element must appear in exactly this form.
        assertTrue(out.toXML(null).toString().contains("<encrypted>true</encrypted>"));
        assertEquals("Sì, grazie", protocol(Cipher.DECRYPT_MODE, out.getBody()));
    }

    /**
     * The protocol's scheme: AES/CBC with the key's first 32 hex digits as IV and the rest as key, over 16 random
     * lowercase letters and the UTF-8 text, Base64.
     */
    private static String protocol(int mode, String text) throws Exception {
        // With a fixed key and IV and a fixed 16-letter prefix, encrypting the same text always
        // gives the same output.
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // KEY.substring(32) is the last 64 hex digits, 32 bytes for AES-256; the first 32 digits
        // give the 16-byte IV.
        c.init(mode, new SecretKeySpec(hex(KEY.substring(32)), "AES"), new IvParameterSpec(hex(KEY.substring(0, 32))));
        // Encrypting prepends the 16 prefix letters, one byte each in UTF-8, before the text.
        if (mode == Cipher.ENCRYPT_MODE) return Base64.getEncoder().encodeToString(c.doFinal(("qwertyuiopasdfgh" + text).getBytes(UTF_8)));
        byte[] plain = c.doFinal(Base64.getDecoder().decode(text));
        // Decrypting drops the first 16 bytes, the prefix, and decodes the rest as UTF-8.
        return new String(Arrays.copyOfRange(plain, 16, plain.length), UTF_8);
    }

    /**
     * Reads two hex digits per byte, so "ff" becomes 255 and then (byte) -1; an odd last digit is
     * dropped by the integer division.
     */
    private static byte[] hex(String h) {
        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
