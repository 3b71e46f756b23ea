/*
 * A generic event (name, subname, data, packet ID, IQ type) that getXmppIQ turns into a
 * JalverexEventIQ for sending. The packet ID becomes the IQ's element ID; subname and attributes
 * are not copied.
 */
package com.jalverex.sdk.model;

import com.jalverex.sdk.model.xmpp.JalverexEventIQ;

import java.util.HashMap;

import org.jivesoftware.smack.packet.IQ;

public class JalverexEvent {

    public String eventName;
    public String eventSubname;
    public Object eventData;
    public String packetID;
    public IQ.Type type;
    public HashMap<String, Object> attributes;

    public JalverexEvent() {
        super();
    }

    public IQ getXmppIQ() {
        JalverexEventIQ iq = new JalverexEventIQ();
        iq.elementID = packetID;
        iq.jsonData= eventData;
        iq.name = eventName;
        iq.setType(type);

        return iq;
    }

}
