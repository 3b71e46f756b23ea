/*
 * Answers a media offer with per-media entries that hold boolean tx and rx acceptance, plus an
 * optional error. toJSON writes the entries keyed by media key. toProtocolResponse wraps them with
 * the request id and the error. offerFromJSON parses a JSON object back into entries. canDo
 * follows a dotted path to a boolean.
 */
package com.jalverex.sdk.model.protocol.mo;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.model.protocol.JalverexProtocolResponse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.json.JSONObject;

public class JalverexMediaOfferResponse {
    private ArrayList<JalverexMediaOfferResponseValue> values;
    /**
     * Set only through setError and copied into toProtocolResponse. offerFromJSON never fills it.
     */
    private String error;

    public void setError(String error) {
        this.error = error;
    }

    public void addOfferValue(JalverexMediaOfferResponseValue value) {
        if(this.values == null) {
            this.values = new ArrayList<JalverexMediaOfferResponseValue>();
        }

        this.values.add(value);
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        if(this.values != null) {
            for (JalverexMediaOfferResponseValue mediaOfferValue : this.values) {
                JSONObject j = mediaOfferValue.toJSON();
                JalverexUtils.putJSONObject(json, mediaOfferValue.getKey(), j);
            }
        }

        return json;
    }


    public JalverexProtocolResponse toProtocolResponse(String requestId) {
        JalverexProtocolResponse response = new JalverexProtocolResponse();
        // Uses the caller's request id in place of the random id the response was created with. A
        // null error means success.
        response.id = requestId;
        response.payload = this.toJSON();
        response.error = this.error;

        return response;
    }

    /**
     * Keys whose value is not an object are skipped.
     */
    public static JalverexMediaOfferResponse offerFromJSON(JSONObject offer) {
        if(offer != null) {
            JalverexMediaOfferResponse mo = new JalverexMediaOfferResponse();
            for(Iterator<?> it = offer.keys(); it.hasNext();) {
                String key = (String)it.next();
                JSONObject vo = JalverexUtils.getJSONObject(offer, key);
                JalverexMediaOfferResponseValue value = JalverexMediaOfferResponseValue.mediaOfferValueFromJSON(key, vo);
                if(value != null) {
                    mo.addOfferValue(value);
                }
            }

            return mo;
        }

        // A null offer gives null, not an empty response.
        return null;
    }

    public boolean canDo(String value) {
        return this.getValue(value);
    }

    /**
     * Walks dotted tokens and returns the first boolean it finds. For example, an entry "audio"
     * with tx true gives "audio.tx" = true. Both "audio", which ends on an object, and "video.tx"
     * with no such entry give false, so false means either refused or not found.
     */
    public boolean getValue(String key) {
        JSONObject json = this.toJSON();

        StringTokenizer tokenizer = new StringTokenizer(key, ".");
        while(tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            if(token != null) {
                Object j = JalverexUtils.getObjectFromJSON(json, token);
                if(j == null) {
                    return false;
                } else {
                    if(j instanceof JSONObject) {
                        json = (JSONObject)j;
                    } else if(j instanceof Boolean) {
                        return ((Boolean)j).booleanValue();
                    }
                }
            }
        }

        return false;
    }
}
