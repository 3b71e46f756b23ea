package com.jalverex.sdk.model.xmpp;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * The XMPP message acknowledgment extension.
 *
 */
public class JalverexXMPPAckExtension implements ExtensionElement {


    public static String NAMESPACE = "urn:xmpp:chat-markers:0";
    public static String DISPLAYED_NAME = "displayed";
    private String elementID;

    /**
     * Package-private so only the provider builds an empty marker and fills the id afterwards.
     */
    JalverexXMPPAckExtension() {}

    public JalverexXMPPAckExtension(String elementID)
    {
        this.elementID = elementID;
    }


    public String getNamespace() {
        return JalverexXMPPAckExtension.NAMESPACE;
    }

    public String getElementName() {
        return JalverexXMPPAckExtension.DISPLAYED_NAME;
    }

    /**
     * Get the packet id of the message to be acknowledged
     * @return the acknowledged packet id
     */
    public String getElementID() {
        return elementID;
    }

    /** Set the packet id of the message to be acknowledged.
     *
     * @param elementID the acknowledged packet id
     */
    public void setElementID(String elementID) {
        this.elementID = elementID;
    }

    @Override
    public CharSequence toXML(String enclosingNamespace) {
        XmlStringBuilder buf = new XmlStringBuilder(enclosingNamespace);
        // Produces <displayed xmlns='urn:xmpp:chat-markers:0' id='...'/> with the acknowledged
        // stanza id.
        buf.halfOpenElement(DISPLAYED_NAME);

        buf.attribute("xmlns", NAMESPACE);
        buf.attribute("id", elementID);
        buf.rightAngleBracket();

        buf.closeElement(DISPLAYED_NAME);

        return buf;
    }


}
