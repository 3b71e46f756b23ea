/*
 * Converts protocol responses to and from custom XMPP IQ events whose data is a three-element
 * array holding the id, error and payload. This is the same layout as requests, but with the
 * subname "vvcres" and an error in place of the type. errorResponse builds a response with an
 * error and no payload.
 */
package com.jalverex.sdk.model.protocol;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.model.JalverexEvent;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONArray;

public class JalverexProtocolResponse extends JalverexProtocolObject {

    public static JalverexProtocolResponse response(String resId, String error, Object payload) {
        JalverexProtocolResponse res = new JalverexProtocolResponse();
        res.id = resId;
        // Because error already starts as null, skipping a null argument gives the same result as
        // assigning it.
        if(error != null) {
            res.error = error;
        }
        res.payload = payload;

        return res;
    }

    public static JalverexProtocolResponse responseFromEvent(JalverexEvent event) {
        JSONArray pl = (JSONArray)event.eventData;
        if(pl instanceof JSONArray) {
            String uniqueID = (String)JalverexUtils.getObjectFromJSONArray(pl, 0);
            String error = null;
            Object objError = JalverexUtils.getObjectFromJSONArray(pl, 1);
            // An error that is not a string is kept as its text. For example, a JSON object error
            // becomes its JSON string.
            if(objError != null) {
                if(objError instanceof String) {
                    error = (String)objError;
                } else {
                    error = objError.toString();
                }

            }

            Object payload = JalverexUtils.getObjectFromJSONArray(pl, 2);
            return JalverexProtocolResponse.response(uniqueID, error, payload);
        }

        return null;
    }

    public static JalverexProtocolResponse errorResponse(String id, String error) {
        return JalverexProtocolResponse.response(id, error, null);
    }

    public IQ xmppIQ() {
        return this.xmppIQ(null);
    }

    /**
     * The element id comes from the argument, then from this response's id, then from a fresh
     * UUID.
     */
    private IQ xmppIQ(String elemId) {
        String elementID = elemId;
        if(elementID == null) {
            elementID = this.id;
        }

        if(elementID == null) {
            elementID = JalverexUtils.getRandomUUID();
        }

        // Unlike the request, this code never sets event.type, so the IQ type is whatever
        // JalverexEvent uses when it is left unset.
        JalverexEvent event = new com.jalverex.sdk.model.JalverexEvent();
        event.eventName = "custom";
        event.eventSubname = "vvcres";
        event.packetID = elementID;

        // The error sits at position 1, where a request carries its type, so responseFromEvent
        // reads it back from there.
        JSONArray data = new JSONArray();
        JalverexUtils.putObjectToJSONArray(data, elementID, 0);
        JalverexUtils.putObjectToJSONArray(data, this.error, 1);
        JalverexUtils.putObjectToJSONArray(data, this.payload, 2);
        event.eventData = data;

        return event.getXmppIQ();
    }

}
