/*
 * Converts protocol requests to and from custom XMPP IQ events whose data is a three-element JSON
 * array holding the id, type and payload. requestFromEvent reads that array back. xmppIQ builds a
 * "custom"/"vvcreq" event of IQ type set and returns the IQ the event produces.
 */
package com.jalverex.sdk.model.protocol;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.model.JalverexEvent;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONArray;

public class JalverexProtocolRequest extends JalverexProtocolObject {

    public static JalverexProtocolRequest request(String reqId, String type, Object payload) {
        JalverexProtocolRequest request = new JalverexProtocolRequest();
        // Replaces the random id from the base constructor with reqId, even when reqId is null.
        request.id = reqId;
        request.type = type;
        request.payload = payload;

        return request;
    }

    public static JalverexProtocolRequest requestFromEvent(JalverexEvent event) {
        JSONArray pl = (JSONArray)event.eventData;
        // A null eventData fails this check, so the method returns null instead of a request.
        if(pl instanceof JSONArray) {
            String uniqueID = (String)JalverexUtils.getObjectFromJSONArray(pl, 0);
            String type = null;
            Object objType = JalverexUtils.getObjectFromJSONArray(pl, 1);
            if(objType != null) {
                type = (String)objType;
            }

            Object payload = JalverexUtils.getObjectFromJSONArray(pl, 2);
            return JalverexProtocolRequest.request(uniqueID, type, payload);
        }

        return null;
    }

    public IQ xmppIQ() {
        return this.xmppIQ(null);
    }

    /**
     * The element id comes from the argument, then from this request's id, then from a fresh UUID.
     * The public overload passes null, so the request id is normally used.
     */
    private IQ xmppIQ(String elemId) {
        String elementID = elemId;
        if(elementID == null) {
            elementID = this.id;
        }

        if(elementID == null) {
            elementID = JalverexUtils.getRandomUUID();
        }

        JalverexEvent event = new com.jalverex.sdk.model.JalverexEvent();
        event.eventName = "custom";
        event.eventSubname = "vvcreq";
        event.packetID = elementID;
        event.type = IQ.Type.set;

        // The positions must match requestFromEvent: the id at 0, the type at 1 and the payload at
        // 2.
        JSONArray pl = new JSONArray();
        JalverexUtils.putObjectToJSONArray(pl, elementID, 0);
        JalverexUtils.putObjectToJSONArray(pl, this.type, 1);
        JalverexUtils.putObjectToJSONArray(pl, this.payload, 2);
        event.eventData = pl;

        return event.getXmppIQ();
    }

}
