/*
 * Holds a dot-separated token string and, when it has exactly three parts, decodes the middle part
 * from URL-safe Base64 into a JSON object that getParsedValue reads from. The constructor runs
 * init once. parsedToken stays null for a null token, a wrong part count, or any decode or parse
 * failure. Errors are logged and never thrown, so callers must expect null values.
 */
package com.jalverex.sdk.model;

import android.util.Base64;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.JalverexLog;

import java.util.StringTokenizer;

import org.json.JSONObject;

public class JalverexCustomerToken {
    String token;
    JSONObject parsedToken;

    /**
     * Package-private, so instances are created only within this package.
     */
    JalverexCustomerToken(String tok) {
        init(tok);
    }

    private void init(String tok) {
        // Reset first so every early exit below leaves parsedToken null.
        parsedToken = null;
        token = tok;

        if (token != null) {
            StringTokenizer tokens = new StringTokenizer(token, ".");
            // StringTokenizer drops empty parts, so "a..b" counts as two tokens and is rejected,
            // while "a.b.c" gives three.
            if (tokens.countTokens() == 3) {
                // skip the header, the payload is the second part
                tokens.nextToken();
                String value = tokens.nextToken();
                try {
                    // The flags expect the URL-safe alphabet with no padding and no line breaks;
                    // malformed input throws and is caught below.
                    byte[] valueDecoded = Base64.decode(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                    String b64Decoded = new String(valueDecoded);
                    parsedToken = JalverexUtils.jsonObjectFromString(b64Decoded);

                    if (parsedToken != null) {
                        try {
                            // toString(4) can throw; it is caught here so a parsed object is kept
                            // even if logging it fails.
                            JalverexLog.VDLog("Parsed token " + parsedToken.toString(4));
                        } catch (Exception ex) {
                            JalverexLog.VDLog("Parsed token error");
                            ex.printStackTrace();
                        }
                    }
                    else
                        JalverexLog.VDLog("Parsed token error - token is null, decoded: " + b64Decoded);
                } catch (Exception e) {
                    JalverexLog.VDLog("Parsed token error");
                    e.printStackTrace();
                }
            }
        }
    }

    public String getToken() { return token; }

    /**
     * Returns null when the token was not parsed or the key is null.
     */
    public String getParsedValue(String key) {
        String ret = null;
        if (parsedToken != null && key != null) {
            ret = JalverexUtils.getJSONString(parsedToken, key);
        }

        return ret;
    }
}
