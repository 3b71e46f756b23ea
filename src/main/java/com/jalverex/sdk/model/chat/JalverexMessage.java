package com.jalverex.sdk.model.chat;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.model.xmpp.JalverexBasePacketExtension;
import com.jalverex.sdk.model.xmpp.JalverexXMPPMessage;

import java.util.Date;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.json.JSONObject;

/**
 * Chat message that converts to and from XMPP and JSON.
 */
public class JalverexMessage extends JalverexChatObject {

    public String messageText;
    // Message type on the wire ("chat" when null) and the optional payload of a bot button reply.
    public String messageType;
    public String payload;

    public JalverexMessage() {
        super();
    }

    public JalverexMessage(String text, Date ts) {
        super(ts);
        this.messageText = text;
    }

    public JalverexMessage(String text, Date ts, boolean isOutgoing) {
        this(text, ts);
        this.isOutgoing = isOutgoing;
    }

    public JalverexMessage(String text, boolean isOutgoing, String type) {
        this(text, isOutgoing, type, null);
    }

    /**
     * A message written now, for example a bot button reply: type "postback" with the button's
     * payload.
     */
    public JalverexMessage(String text, boolean isOutgoing, String type, String payload) {
        this(text, new Date(), isOutgoing);
        this.messageType = type;
        this.payload = payload;
    }

    public JalverexMessage(Stanza xmppMessage) {
        this(xmppMessage, null);
    }

    /**
     * Takes a Smack Message, or the JalverexXMPPMessage wrapper that sends other message types.
     */
    public JalverexMessage(final Stanza xmppMessage, final String encryptionString) {
        super();

        String msg = null;
        if (xmppMessage instanceof Message) {
            msg = ((Message) xmppMessage).getBody();
        } else if (xmppMessage instanceof JalverexXMPPMessage) {
            msg = ((JalverexXMPPMessage) xmppMessage).getBody();
        }
        String from = xmppMessage.getFrom() != null ? xmppMessage.getFrom().toString() : null;
        String pckID = xmppMessage.getStanzaId();

        // Only decrypted when a key is given and the "encrypted" extension says "true"; otherwise
        // the body is used as is.
        if (encryptionString != null) {
            ExtensionElement vEncPE = xmppMessage.getExtension("encrypted", "jabber:client");

            boolean isEncrypted = false;
            if (vEncPE != null) {
                String _value = extensionValue(vEncPE);
                if (_value != null) {
                    isEncrypted = _value.equalsIgnoreCase("true");
                }
            }

            if (isEncrypted) {
                msg = JalverexUtils.decryptString(msg, encryptionString);
            }
        }

        // Sender time comes from the "ts" extension in epoch milliseconds; if missing or not
        // numeric, the arrival time is used.
        ExtensionElement vbpe = xmppMessage.getExtension("ts", "jabber:client");
        String timeInterval = null;

        if (vbpe != null) {
            timeInterval = extensionValue(vbpe);
        }

        long ti = System.currentTimeMillis();
        if (timeInterval != null) {
            try {
                ti = Long.parseLong(timeInterval);
            }
            catch (Exception e) {
            }
        }

        this.timestamp = new Date(ti);
        this.messageText = msg;
        this.elementID = pckID;
        this.remotePeer = from;
    }

    public JalverexMessage(JSONObject jsonObjectRepr) {
        super(jsonObjectRepr);
        this.messageText = JalverexUtils.getJSONString(jsonObjectRepr, "messageText");
    }

    /**
     * Builds a message from a server transcript entry (_id, agent, from_id, from_avatar, ts,
     * delivered, read, body); null when there is no entry.
     */
    public static JalverexMessage jalverexMessageFromRawJSON(JSONObject rawJSON) {
        if (rawJSON == null) {
            return null;
        }
        JalverexMessage message = new JalverexMessage();
        message.setRawJSON(rawJSON);
        message.messageText = JalverexUtils.getJSONString(rawJSON, "body");
        return message;
    }

    public String getRawJSONString() {
        return getRawJSON() != null ? getRawJSON().toString() : null;
    }

    public Stanza xmppMessage() {
        return xmppMessage(null);
    }

    /**
     * With a key the body is encrypted and flagged by the "encrypted" extension, which the
     * receiving constructor checks. A type other than "chat" is written by JalverexXMPPMessage, as
     * Smack's Message knows only the standard types.
     */
    public Stanza xmppMessage(String key) {
        Message ret = new Message();
        ret.setType(Message.Type.chat);

        String messageString = messageText;
        String payloadString = payload;

        if (key != null) {
            messageString = JalverexUtils.encryptMessage(messageText, key);
            payloadString = JalverexUtils.encryptMessage(payload, key);

            JalverexBasePacketExtension vEncPE = new JalverexBasePacketExtension("encrypted", "jabber:client", "true");
            ret.addExtension(vEncPE);
        }

        // timestamp must be set, or this throws. Sent as milliseconds, for example
        // "1700000000000".
        JalverexBasePacketExtension vbpe = new JalverexBasePacketExtension("ts", "jabber:client", "" + timestamp.getTime());
        ret.addExtension(vbpe);
        if (payloadString != null) {
            ret.addExtension(StandardExtensionElement.builder("payload", "jabber:client").setText(payloadString).build());
        }
        ret.setBody(messageString);
        ret.setStanzaId(elementID);
        if (messageType != null && !messageType.equals("chat")) {
            return new JalverexXMPPMessage(ret, messageType);
        }
        return ret;
    }

    public JSONObject jsonObject() {
        JSONObject ret = super.jsonObject();
        if (ret != null) {
            JalverexUtils.putJSONString(ret, "messageText", messageText);
        }
        return ret;
    }

    /**
     * Incoming messages are read-acked and counted as unread until read.
     */
    @Override
    public boolean shouldBeAcked() {
        return !isOutgoing;
    }

    @Override
    public boolean shouldBeIncludedInUnreadsCount() {
        return true;
    }

    /**
     * Incoming elements are parsed by Smack into StandardExtensionElement (no provider is
     * registered for them): the text, else the attribute named like the element, so both
     * <encrypted>true</encrypted> and <encrypted encrypted='true'/> read "true". Outgoing ones
     * are JalverexBasePacketExtension.
     */
    private static String extensionValue(ExtensionElement extension) {
        if (extension instanceof JalverexBasePacketExtension) {
            return ((JalverexBasePacketExtension) extension).getStringValue();
        }
        if (extension instanceof StandardExtensionElement) {
            StandardExtensionElement element = (StandardExtensionElement) extension;
            return element.getText() != null ? element.getText() : element.getAttributeValue(element.getElementName());
        }
        return null;
    }

    @Override
    public String className() {
        return this.getClass().toString();
    }

}
