// Stand-in for the chat back end's message encryption (per-contact key, the scheme the SDK decrypts); not the real server.
package com.jalverex.standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Key = hex: 32 hex digits of IV, then the AES key (here 64 hex digits, AES-256). AES/CBC/PKCS7 over 16 random
 * lowercase letters + the UTF-8 text, Base64. Event data: by its "type", listed string paths are replaced by
 * ciphertext and listed in "encrypted"; non-strings are stringified first and listed in "serialized".
 */
final class Crypto {
    private static final SecureRandom RANDOM = new SecureRandom();

    private Crypto() {
    }

    static String newKey() {
        byte[] b = new byte[48];
        RANDOM.nextBytes(b);
        StringBuilder hex = new StringBuilder();
        for (byte x : b) hex.append(String.format("%02x", x & 0xff));
        return hex.toString();
    }

    static String encrypt(String text, String key) {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        for (int i = 0; i < 16; i++) plain.write('a' + RANDOM.nextInt(26));
        byte[] t = text.getBytes(UTF_8);
        plain.write(t, 0, t.length);
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, key, plain.toByteArray()));
    }

    /** The text, or null when it does not decrypt with this key. */
    static String decrypt(String b64, String key) {
        try {
            byte[] p = cipher(Cipher.DECRYPT_MODE, key, Base64.getMimeDecoder().decode(b64));
            return new String(Arrays.copyOfRange(p, 16, p.length), UTF_8);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static byte[] cipher(int mode, String key, byte[] in) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding"); // PKCS5 = PKCS7 for AES blocks
            c.init(mode, new SecretKeySpec(hex(key.substring(32)), "AES"), new IvParameterSpec(hex(key.substring(0, 32))));
            return c.doFinal(in);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hex(String h) {
        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    private static List<String> paths(String type) {
        switch (type) {
            case "chat": case "text": return Arrays.asList("body", "payload", "quick_replies", "template");
            case "postback": return Arrays.asList("body", "payload");
            case "link": return Arrays.asList("url");
            case "attachment": return Arrays.asList("meta.originalUrl", "meta.originalName", "meta.mimetype", "meta.desc", "meta.key");
            default: return Arrays.asList();
        }
    }

    /** Encrypts the paths the SDK knows for o's "type", in place. */
    static JSONObject encryptJSON(JSONObject o, String key) {
        JSONArray encrypted = new JSONArray(), serialized = new JSONArray();
        for (String path : paths(o.optString("type"))) {
            String[] p = path.split("\\.");
            JSONObject parent = parent(o, p);
            Object v = parent == null ? null : parent.opt(p[p.length - 1]);
            if (v == null) continue;
            if (!(v instanceof String)) serialized.put(path);
            StandIn.put(parent, p[p.length - 1], encrypt(v.toString(), key));
            encrypted.put(path);
        }
        if (encrypted.length() > 0) StandIn.put(o, "encrypted", encrypted);
        if (serialized.length() > 0) StandIn.put(o, "serialized", serialized);
        return o;
    }

    /** Decrypts the paths listed in "encrypted" (re-parsing those in "serialized"), in place. */
    static JSONObject decryptJSON(JSONObject o, String key) {
        JSONArray encrypted = o.optJSONArray("encrypted"), serialized = o.optJSONArray("serialized");
        for (int i = 0; encrypted != null && i < encrypted.length(); i++) {
            String path = encrypted.optString(i);
            String[] p = path.split("\\.");
            JSONObject parent = parent(o, p);
            String v = parent == null ? null : parent.optString(p[p.length - 1], null);
            String plain = v == null ? null : decrypt(v, key);
            if (plain == null) continue;
            boolean isSerialized = serialized != null && serialized.toString().contains("\"" + path + "\"");
            StandIn.put(parent, p[p.length - 1], isSerialized ? StandIn.parseAny(plain) : plain);
        }
        o.remove("encrypted");
        o.remove("serialized");
        return o;
    }

    private static JSONObject parent(JSONObject o, String[] path) {
        for (int i = 0; o != null && i < path.length - 1; i++) o = o.optJSONObject(path[i]);
        return o;
    }
}
