package com.jalverex.sdk.model.xmpp;

import java.util.HashMap;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jxmpp.jid.Jid;

/**
 * This is a wrapper class around the Smack Message class.
 * It replaces the message type attribute with the Jalverex type.
 *
 */
public class JalverexXMPPMessage extends Stanza {

    private String jalverexType = "chat";

    private Message internalMessage = null;
    private HashMap<String, String> attributes;

    /**
     * Create a new Jalverex XMPP message.
     *
     * @param message the wrapped message
     */
    public JalverexXMPPMessage(Message message) {

        this(message, null);
    }

    public JalverexXMPPMessage(Message message, String jalverexType) {
        this.internalMessage = message;

        if (internalMessage != null) {

            // Copying extensions through the override also keeps them out of duplicate positions
            // in either stanza.
            for (ExtensionElement ext : internalMessage.getExtensions())
            {
                this.addExtension(ext);
            }

            this.setStanzaId(internalMessage.getStanzaId());
        }

        // A null type keeps the default "chat".
        if (jalverexType != null)
            this.jalverexType = jalverexType;

    }


    public String getBody() {
        if (internalMessage != null)
            return internalMessage.getBody();

        return null;
    }

    @Override
    public ExtensionElement getExtension(String namespace)
    {
        if (internalMessage != null)
            return internalMessage.getExtension(namespace);

        return null;
    }

    /**
     * Unlike getBody, these throw when no message is wrapped.
     */
    @Override
    public Jid getFrom() {
        return internalMessage.getFrom();
    }

    @Override
    public Jid getTo() {
        return internalMessage.getTo();
    }

    @Override
    public void addExtension(ExtensionElement extensionElement) {
        // An extension already present by element name and namespace is not added again, on this
        // stanza or the wrapped one.
        if (!(super.hasExtension(extensionElement.getElementName(), extensionElement.getNamespace())))
            super.addExtension(extensionElement);

        if (internalMessage != null && !(internalMessage.hasExtension(extensionElement.getElementName(), extensionElement.getNamespace())))
            internalMessage.addExtension(extensionElement);
    }

    public void addAttribute(String key, String value)
    {
        if (attributes == null)
            attributes = new HashMap<>();

        attributes.put(key, value);
    }


    public boolean hasDisplayedChatMarker() {
        // Lookup is by namespace only, so the element name is checked separately.
        ExtensionElement extensionElement = this.getExtension(JalverexXMPPAckExtension.NAMESPACE);
        if (extensionElement != null && extensionElement.getElementName().equalsIgnoreCase(JalverexXMPPAckExtension.DISPLAYED_NAME))
            return true;
        return false;
    }

    /**
     * Get the message ack
     * @return the ack extension, or null if none
     */
    public JalverexXMPPAckExtension getDisplayedChatMarker() {
        ExtensionElement extensionElement = this.getExtension(JalverexXMPPAckExtension.NAMESPACE);
        // The cast fails if another element in this namespace was parsed by a different provider.
        return extensionElement != null ? (JalverexXMPPAckExtension)extensionElement : null;
    }

    /**
     * Generate an ack extension message for this message.
     *
     * @return the ack message
     */
    public JalverexXMPPMessage generateDisplayedChatMarker()
    {

        // Acknowledges the wrapped message's own id; throws if none is wrapped.
        return generateDisplayedChatMarker(internalMessage.getStanzaId());
    }

    /**
     * Generate an ack extension message for the specified element id
     * @param elementId the acknowledged packet id
     * @return the ack message
     */
    public static JalverexXMPPMessage generateDisplayedChatMarker(String elementId)
    {
        Message msg = new Message();
        // The marker message reuses the acknowledged id as its own stanza id.
        msg.setStanzaId(elementId);
        msg.setType(Message.Type.chat);

        msg.addExtension(new JalverexXMPPAckExtension(elementId));
        return new JalverexXMPPMessage(msg);
    }

    /**
     * Returns the XML representation of the wrapped message,
     * with the Jalverex type and the extra attributes on the message element.
     * @param enclosingNamespace
     * @return the XML, or null if there is no wrapped message
     */
    @Override
    public CharSequence toXML(String enclosingNamespace) {

        if (internalMessage == null)
            return null;
        CharSequence messageXML = internalMessage.toXML(enclosingNamespace);
        String outXML = messageXML.toString();

        // Strips the type Smack wrote so that the Jalverex type from the rebuilt opening tag
        // is the only one.
        if (jalverexType != null)
            outXML = outXML.replace("type='" + internalMessage.getType() + "'", "");


        String fixedString = "<message type='"+jalverexType+"' ";
        if (attributes != null)
        {
            for (String key : attributes.keySet())
            {
                String value = attributes.get(key);
                // Values are inserted without XML escaping, so quotes or ampersands in them break
                // the markup; HashMap order makes attribute order unspecified.
                fixedString += (" "+key+"=\""+value+"\"");
            }
        }

        // Every "<message " occurrence is rewritten, including any inside the body text.
        outXML = outXML.replace("<message ", fixedString + " ");
        return outXML;
    }

    public String toString()
    {
        CharSequence xml = this.toXML(null);
        return xml != null ? xml.toString() : "";
    }
}
