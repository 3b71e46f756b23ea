package com.jalverex.sdk.model;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.model.xmpp.JalverexAckIQ;
import com.jalverex.sdk.model.xmpp.JalverexEventIQ;

import java.util.HashMap;

import org.jivesoftware.smack.packet.IQ;

public class JalverexEvent {



    public String packetID;
    public String eventName;
    public String eventSubname;
    public Object eventData;

    public IQ.Type type;
    public HashMap<String, Object> attributes;

    public IQ getXmppIQ() {
        // A null type keeps whatever type JalverexEventIQ sets by default; a null packetID gets a
        // fresh random UUID for this IQ only, so packetID itself stays null.
        JalverexEventIQ iq = new JalverexEventIQ(this);
        if (type!=null) iq.setType(type);
        String elemID = packetID;
        if (elemID==null) elemID = JalverexUtils.getRandomUUID();
        iq.setStanzaId(elemID);
        return iq;
    }

    /**
     * Acknowledges by packetID, so it should be set to the id of the IQ being acknowledged; null
     * is passed through as is.
     */
    public JalverexAckIQ getAck() {
        return new JalverexAckIQ(packetID);
    }


}
