/*
 * Builds an empty result IQ in the Jalverex namespace whose stanza id is the given id, so it
 * answers the stanza carrying that id.
 */
package com.jalverex.sdk.model.xmpp;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.SimpleIQ;

public class JalverexAckIQ extends SimpleIQ
{
    private static String ELEMENT_NAME = "ack";
    private static String XMLNS = "http://jalverex.org/xmpp";

    public JalverexAckIQ(String elementID) {

        super(ELEMENT_NAME, XMLNS);

        this.setStanzaId(elementID);
        this.setType(Type.result);

    }

}
