package com.jalverex.sdk.model.chat;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.model.xmpp.JalverexBasePacketExtension;

import java.util.Date;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;

/**
 * Chat message that converts to and from XMPP and JSON.
 */
public class JalverexMessage extends JalverexChatObject {

    public boolean isOutgoing;
    public String remotePeer;

    public JalverexMessage() {
        super();
    }

    public JalverexMessage(String text, Date ts) {
        super(text, ts);
    }

    public JalverexMessage(String text, Date ts, boolean isOutgoing) {
        super(text, ts);
        this.isOutgoing = isOutgoing;
    }

    public JalverexMessage(Message xmppMessage) {
        this(xmppMessage, null);
    }

    public JalverexMessage(final Message xmppMessage, final String encryptionString) {
        super();

        String msg = xmppMessage.getBody();
        String from = xmppMessage.getFrom();
        String pckID = xmppMessage.getPacketID();

        // Only decrypted when a key is given and the "encrypted" extension says "true"; otherwise
        // the body is used as is.
        if (encryptionString != null) {
            JalverexBasePacketExtension vEncPE = (JalverexBasePacketExtension) xmppMessage.getExtension("encrypted", "jabber:client");

            boolean isEncrypted = false;
            if (vEncPE != null) {
                String _value = vEncPE.getStringValue();
                if (_value != null) {
                    isEncrypted = _value.equalsIgnoreCase("true");
                }
            }

            if (isEncrypted) {
                msg = JalverexUtils.decryptMessage(msg, encryptionString);
            }
        }

        // Sender time comes from the "ts" extension in epoch milliseconds; if missing or not
        // numeric, the arrival time is used.
        JalverexBasePacketExtension vbpe = (JalverexBasePacketExtension) xmppMessage.getExtension("ts", "jabber:client");
        String timeInterval = null;

        if (vbpe != null) {
            timeInterval = vbpe.getStringValue();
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
        this.isOutgoing = JalverexUtils.getJSONBoolean(jsonObjectRepr, "isOutgoing");
        this.remotePeer = JalverexUtils.getJSONString(jsonObjectRepr, "remotePeer");
    }

    public Message xmppMessage() {
        return xmppMessage(null);
    }

    /**
     * With a key the body is encrypted and flagged by the "encrypted" extension, which the
     * receiving constructor checks.
     */
    public Message xmppMessage(String key) {
        Message ret = new Message();
        ret.setType(Message.Type.chat);

        String messageString = messageText;

        if (key != null) {
            messageString = JalverexUtils.encryptMessage(messageText, key);

            JalverexBasePacketExtension vEncPE = new JalverexBasePacketExtension("encrypted", "jabber:client", "true");
            ret.addExtension(vEncPE);
        }

        // timestamp must be set, or this throws. Sent as milliseconds, for example
        // "1700000000000".
        JalverexBasePacketExtension vbpe = new JalverexBasePacketExtension("ts", "jabber:client", "" + timestamp.getTime());
        ret.addExtension(vbpe);
        ret.setBody(messageString);
        ret.setPacketID(elementID);
        return ret;
    }

    public JSONObject jsonObject() {
        JSONObject ret = super.jsonObject();
        if (ret != null) {
            JalverexUtils.putJSONBoolean(ret, "isOutgoing", isOutgoing);
            JalverexUtils.putJSONString(ret, "remotePeer", remotePeer);
        }
        return ret;
    }

    @Override
    public String className() {
        return this.getClass().toString();
    }

}
