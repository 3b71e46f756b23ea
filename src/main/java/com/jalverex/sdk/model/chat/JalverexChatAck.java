/*
 * Records that one chat element, named by messageId, was received or read at a given time. It
 * converts to and from JSON through the "type", "messageId" and "timestamp" keys.
 */
package com.jalverex.sdk.model.chat;

import com.jalverex.sdk.JalverexUtils;

import java.util.Date;

import org.json.JSONObject;

public class JalverexChatAck {

    public enum JalverexChatAckType {
        RECEIVED, READ
    }

    public JalverexChatAckType type;
    /**
     * Compared against the owning object's elementID when acks are built in addAck.
     */
    public String messageId; // the elementID of the message being ACK'ed
    public Date timestamp;

    public JalverexChatAck() {}

    public JalverexChatAck(JSONObject ackJSON) {
        super();
        String ackTypeString = JalverexUtils.getJSONString(ackJSON, "type");
        // A missing "type" defaults to RECEIVED; any string that is not exactly "RECEIVED" or
        // "READ" makes valueOf throw IllegalArgumentException.
        this.type = JalverexChatAck.JalverexChatAckType.valueOf((ackTypeString != null) ? ackTypeString : "RECEIVED");
        this.messageId = JalverexUtils.getJSONString(ackJSON, "messageId");
        // The timestamp is stored as epoch milliseconds.
        this.timestamp = new Date(JalverexUtils.getJSONLong(ackJSON, "timestamp"));
    }

    /**
     * Requires type and timestamp to be set; the no-arg constructor leaves both null, which would
     * throw here.
     */
    public JSONObject toJSON() {
        JSONObject ackJSON = new JSONObject();
        JalverexUtils.putJSONString(ackJSON, "type", this.type.toString());
        JalverexUtils.putJSONString(ackJSON, "messageId", this.messageId);
        JalverexUtils.putJSONLong(ackJSON, "timestamp", this.timestamp.getTime());
        return ackJSON;
    }

    @Override
    public String toString() {
        return "JalverexChatAck{" +
                "type=" + type +
                ", messageId='" + messageId + '\'' +
                ", timestamp=" + timestamp +
                '}';
    }
}
