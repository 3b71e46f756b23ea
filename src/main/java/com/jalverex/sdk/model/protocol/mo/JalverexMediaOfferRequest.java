/*
 * Holds a media offer as a list of per-media entries and sends it as a JSON object keyed by each
 * entry's key. That object becomes the payload of a "MediaOffer" protocol request or of a response
 * to a given request id. offerFromJSON rebuilds an offer from such an object. The queries wantsTo,
 * requires and isOptional rebuild the JSON, follow a dotted path such as "audio.tx" and map the
 * string found there to one of three levels.
 */
package com.jalverex.sdk.model.protocol.mo;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.model.protocol.JalverexProtocolRequest;
import com.jalverex.sdk.model.protocol.JalverexProtocolResponse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.json.JSONObject;

public class JalverexMediaOfferRequest {
    /**
     * Levels returned by wantsTo: off is 0, optional is 1 and required is 2.
     */
    public static int isOff = 0;
    public static int isOptional = 1;
    public static int isRequired = 2;

    /**
     * Set only by offerFromJSON. toProtocolRequest does not use it, so the request keeps the
     * random id from the base class.
     */
    public String requestID;
    public ArrayList<JalverexMediaOfferRequestValue> values;


    public void addOfferValue(JalverexMediaOfferRequestValue value) {
        if(this.values == null) {
            this.values = new ArrayList<JalverexMediaOfferRequestValue>();
        }

        this.values.add(value);
    }

    private JSONObject toJSON() {
        JSONObject json = new JSONObject();
        if(this.values != null) {
            for(JalverexMediaOfferRequestValue mediaOfferValue : this.values) {
                JSONObject j = mediaOfferValue.toJSON();
                JalverexUtils.putJSONObject(json, mediaOfferValue.getKey(), j);
            }
        }

        return json;
    }

    /**
     * The request gets a fresh random id, and its payload is the entries keyed by media key.
     */
    public JalverexProtocolRequest toProtocolRequest() {
        JalverexProtocolRequest request = new JalverexProtocolRequest();
        request.type = "MediaOffer";
        request.payload = this.toJSON();

        return request;
    }

    /**
     * The response carries the caller's request id and the same payload, with no error.
     */
    public JalverexProtocolResponse toProtocolResponse(String requestId) {
        JalverexProtocolResponse response = new JalverexProtocolResponse();
        response.id = requestId;
        response.payload = this.toJSON();

        return response;
    }

    /**
     * Each key maps to one media entry; keys whose value is not an object are skipped.
     */
    public static JalverexMediaOfferRequest offerFromJSON(JSONObject offer, String reqId) {
        if(offer != null) {
            JalverexMediaOfferRequest mo = new JalverexMediaOfferRequest();
            mo.requestID = reqId;
            for(Iterator<?> it = offer.keys(); it.hasNext();) {
                String key = (String)it.next();
                JSONObject vo = JalverexUtils.getJSONObject(offer, key);
                // A key whose value cannot be read as an object gives a null vo, and the media
                // entry then yields null.
                JalverexMediaOfferRequestValue value = JalverexMediaOfferRequestValue.mediaOfferValueFromJSON(key, vo);
                if(value != null) {
                    mo.addOfferValue(value);
                }
            }
            return mo;
        }

        // A null offer gives null, not an empty offer.
        return null;
    }

    public boolean requires(String value) {
        return this.wantsTo(value) == JalverexMediaOfferRequest.isRequired;
    }

    public boolean isOptional(String value) {
        return this.wantsTo(value) == JalverexMediaOfferRequest.isOptional;
    }

    /**
     * For example, an entry "audio" with tx "required" gives getValue("audio.tx") = "required",
     * which maps to 2. An unknown path gives null, which maps to 0.
     */
    public int wantsTo(String value) {
        return this.toEnumValue(this.getValue(value));
    }

    /**
     * The match is exact and case-sensitive. "off", any other text and null all map to isOff.
     */
    public int toEnumValue(String value) {
        if(value != null) {
            if(value.equals(JalverexMediaOfferRequestValue.REQUIRED)) {
                return JalverexMediaOfferRequest.isRequired;
            } else if(value.equals(JalverexMediaOfferRequestValue.OPTIONAL)) {
                return JalverexMediaOfferRequest.isOptional;
            }
        }

        return JalverexMediaOfferRequest.isOff;
    }

    @Override
    public String toString() {
        return this.toJSON().toString();
    }

    /**
     * Rebuilds the JSON on every call and walks one dot-separated token at a time. It returns the
     * first string it meets, even if tokens remain, and returns null when a key is missing or the
     * path ends on an object. StringTokenizer skips empty tokens, so "audio..tx" behaves like
     * "audio.tx".
     */
    public String getValue(String key) {
        JSONObject json = this.toJSON();

        StringTokenizer tokenizer = new StringTokenizer(key, ".");
        while(tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            if(token != null) {
                Object j = JalverexUtils.getObjectFromJSON(json, token);
                if(j == null) {
                    return null;
                } else {
                    if(j instanceof JSONObject) {
                        json = (JSONObject)j;
                    } else if(j instanceof String) {
                        return (String)j;
                    }
                }
            }
        }

        return null;
    }
}
