/*
 * Models a bot message that can carry both text and structured content, and splits it into up to
 * two displayable messages. It is built from an XMPP stanza with optional body decryption, from
 * stored history JSON, or from raw JSON through jalverexBotMessageFromRawJSON. The stanza and
 * raw-JSON paths always run setMessageJSON, and the history path runs it only when stored content
 * exists. setMessageJSON reads code, type, body and sender info and builds a companion
 * JalverexBotContentMessage. getMessageForBody and getMessageForContent return the text and
 * content parts, and jsonObject stores body, content and raw JSON under the "_vvc__" keys that the
 * history constructor reads back.
 */
package com.jalverex.sdk.model.bot;

import android.text.TextUtils;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.JalverexLog;
import com.jalverex.sdk.model.chat.JalverexMessage;
import com.jalverex.sdk.model.xmpp.JalverexXMPPMessage;

import java.util.Date;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.json.JSONObject;

public class JalverexBotMessage extends JalverexMessage {

    private String code;
    private String type;
    private String body;
    private JalverexBotContentMessage contentMessage;

    /**
     * Appended to the content part's elementID when both parts are shown, so the two parts have
     * distinct IDs; for example "abc" becomes "abc__1".
     */
    public static String CONTENT_MESSAGE_SUFFIX = "__1";

    public JalverexBotMessage() {
        super();
    }

    public JalverexBotMessage(Stanza xmppMessage, JSONObject rawJSON) {
        this(xmppMessage, null, rawJSON);
    }

    /**
     * The body stays "" when the stanza is neither a Message nor a JalverexXMPPMessage.
     */
    public JalverexBotMessage(Stanza xmppMessage, String encryptionString, JSONObject rawJSON) {
        // parse the Smack message
        String body = "";
        if(xmppMessage instanceof Message) {
            body = ((Message)xmppMessage).getBody();
        }
        else if(xmppMessage instanceof JalverexXMPPMessage) {
            body = ((JalverexXMPPMessage)xmppMessage).getBody();
        }
        String remotePeer = xmppMessage.getFrom().toString();
        String messageID = xmppMessage.getStanzaId();

        // decrypt the body when the encryption extension asks for it
        if (encryptionString != null) {
            // check the extension
            StandardExtensionElement encryptedExtension = ((StandardExtensionElement) xmppMessage.getExtension("encrypted", "jabber:client"));
            // The body is decrypted only when a key is given and the "encrypted" extension's
            // "encrypted" attribute equals "true", ignoring case; otherwise it is used as
            // received.
            boolean decrypt = false;
            if (encryptedExtension != null) {
                String encrValue = encryptedExtension.getAttributeValue("encrypted");
                if (encrValue != null && encrValue.equalsIgnoreCase("true")) {
                    decrypt = true;
                }
            }
            if (decrypt) {
                body = JalverexUtils.decryptString(body, encryptionString);
            }
        }

        // These fields must be set before setMessageJSON, which copies elementID and timestamp
        // into the content part. setMessageJSON also replaces body and messageText with the JSON
        // "body" field.
        this.timestamp = new Date();
        this.messageText = body;
        this.body = body;
        this.elementID = messageID;
        this.remotePeer = remotePeer;
        this.rawJSON = rawJSON;

        setMessageJSON(rawJSON);
    }

    public JalverexBotMessage(JSONObject historyJson) {
        super(historyJson);
        String body = JalverexUtils.getJSONString(historyJson, "_vvc__body");
        JSONObject content = JalverexUtils.getJSONObject(historyJson, "_vvc__content");
        JSONObject rawJson = JalverexUtils.getJSONObject(historyJson, "_vvc__rawjson");

       // These values are replaced by setMessageJSON whenever stored content exists. The stored
       // content is the content part's jsonObject, whose "raw" key setMessageJSON unwraps.
       this.body = body;
       this.messageText = body;
       this.rawJSON = rawJson;

       if (content != null) {
           setMessageJSON(content);
       }
    }

    /**
     * Keeps the content part's contactID in step with this message.
     */
    public void setContactId(String contactId) {
        this.contactID = contactId;
        if (this.contentMessage != null) {
            this.contentMessage.contactID = contactId;
        }
    }

    void setMessageJSON(JSONObject json) {

        // Uses the nested "raw" object when present; otherwise the json is read as given.
        JSONObject raw = JalverexUtils.getJSONObject(json, "raw");
        if (raw != null) {
            json = raw;
        }

        this.code = JalverexUtils.getJSONString(json, "code");
        this.type = JalverexUtils.getJSONString(json, "type");
        // Overwrites any earlier body, including the stanza text, with the JSON "body" field.
        this.body = JalverexUtils.getJSONString(json, "body");
        this.messageText = this.body;

        setSenderInfo(json);

        // A fresh content part is built on every call from the same unwrapped json.
        contentMessage = new JalverexBotContentMessage(null);
        contentMessage.setTemplateJSON(json);
        contentMessage.setTitleBody(this.body);
        contentMessage.contactID = this.contactID;

        // elementID starts as the same as this message
        contentMessage.elementID = this.elementID;
        // elementID must be different when the bot message contains text and a structured presentation
        if (!shouldHideBodyMessage()) {
            contentMessage.elementID = contentMessage.elementID + JalverexBotMessage.CONTENT_MESSAGE_SUFFIX;
        }
        contentMessage.acks = this.acks;
        JalverexLog.VDLog("timestamp is " + this.timestamp);
        // Gives the content part a time one millisecond after this message's; for example 1000
        // becomes 1001.
        if (this.timestamp != null) {
            contentMessage.timestamp = new Date(this.timestamp.getTime() + 1);
        }
        // The content part is dropped when no template was recognised, so shouldHideBodyMessage
        // then depends only on whether body is empty.
        if (contentMessage.getContent() == null) {
            contentMessage = null;
        }
    }

    public JalverexMessage getMessageForBody() {
        if (body == null) {
            return null;
        }
        // The text part reuses this message's ID, contact, time and acks, and takes its sender
        // info from rawJSON.
        JalverexMessage message = new JalverexMessage(body, isOutgoing, null);
        message.elementID = elementID;
        message.contactID = contactID;
        message.timestamp = timestamp;
        message.acks = acks;
        message.setSenderInfo(rawJSON);
        return message;
    }

    public JalverexBotContentMessage getMessageForContent() {
        // Also requires the template to have at least one element.
        if (contentMessage != null && contentMessage.getContent() != null && contentMessage.getContent().getElements() != null && contentMessage.getContent().getElements().size() > 0) {
            return contentMessage;
        }
        return null;
    }

    public boolean shouldHideBodyMessage() {
        // For example, body "Hi" with a generic template is hidden, body "Hi" with quick replies
        // is shown, and an empty body is always hidden.
        return TextUtils.isEmpty(body) || (contentMessage != null && contentMessage.shouldHideBodyMessage() );
    }

    /**
     * Returns null for null input; otherwise setRawJSON parses the JSON into the new message.
     */
    static public JalverexBotMessage jalverexBotMessageFromRawJSON(JSONObject rawJSON) {
        if (rawJSON == null) {
            return null;
        }
        JalverexBotMessage message = new JalverexBotMessage();
        message.setRawJSON(rawJSON);
        return message;
    }

    @Override
    public JSONObject getRawJSON() {
        return this.rawJSON;
    }

    @Override
    public void setRawJSON(JSONObject rawJSON) {
        super.setRawJSON(rawJSON);
        // Runs after super.setRawJSON so that the parsed fields follow the new raw JSON.
        setMessageJSON(rawJSON);
    }

    @Override
    public JSONObject jsonObject() {
        JSONObject json = super.jsonObject();
        if (json != null) {
            if (this.body != null) {
                JalverexUtils.putJSONString(json, "_vvc__body", this.body);
            }
            if (this.contentMessage != null) {
                JalverexUtils.putJSONObject(json, "_vvc__content", this.contentMessage.jsonObject());
            }
            if (this.rawJSON != null) {
                JalverexUtils.putJSONObject(json, "_vvc__rawjson", this.rawJSON);
            }
        }
        return json;
    }

    @Override
    public boolean shouldBeIncludedInUnreadsCount() {
        return shouldBeAcked();
    }

    @Override
    public boolean shouldBeAcked() {
        // True when there is no content part, or when it is a quick reply whose text stays
        // visible.
        return ((this.contentMessage == null || !this.contentMessage.shouldHideBodyMessage()));
    }

    @Override
    public String getRawJSONString() {
        // Falls back to the superclass string when rawJSON is null.
        return getRawJSON() != null ? getRawJSON().toString() : super.getRawJSONString();
    }
}
