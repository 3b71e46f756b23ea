/*
 * Base for chat items, holding direction, timestamp, peer, ids and a list of received/read acks.
 * Server data fills it through setRawJSON, which reads "_id", "ts", "delivered" and "read". The
 * SDK's stored JSON fills it through the JSONObject constructor, which reads what jsonObject
 * writes. Both paths share setSenderInfo, which accepts either naming of sender keys. Read and
 * received state come from the ack list, while a separate local read flag is kept apart and never
 * serialized.
 */
package com.jalverex.sdk.model.chat;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.JalverexLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JalverexChatObject {

    public List<JalverexChatAck> acks;
    public boolean isOutgoing;
    public Date timestamp;
    public String remotePeer;
    public String elementID;
    public String contactID;

    /**
     * Set only by setLocalAckedRead and not written to JSON, so it resets when an object is
     * rebuilt from storage.
     */
    private boolean isLocalAcked = false;

    public JSONObject rawJSON;
    /**
     * Raw avatar URL; it is exposed adjusted through getAvatarURL.
     */
    private String fromAvatarUrl;

    /**
     * Each object starts with a random UUID as its id; both JSON paths then replace it with the id
     * from the data.
     */
    public JalverexChatObject() {
        super();
        this.elementID = UUID.randomUUID().toString();
    }

    public JalverexChatObject(Date ts) {
        this();
        this.timestamp = ts;
    }

    public JalverexChatObject(Date ts, boolean isOutgoing) {
        this(ts);
        this.isOutgoing = isOutgoing;
    }

    /**
     * A missing or non-numeric "timestamp" leaves the field null because the exception is
     * swallowed. After this constructor, acks is always a list, possibly empty.
     */
    public JalverexChatObject(JSONObject aChatObjectJSON) {
        this();
        this.elementID = JalverexUtils.getJSONString(aChatObjectJSON, "elementID");
        this.contactID = JalverexUtils.getJSONString(aChatObjectJSON, "contactId");
        setSenderInfo(aChatObjectJSON);
        try {
            long ts = aChatObjectJSON.getLong("timestamp");
            this.timestamp = new Date(ts);
        } catch (Exception ignored) {
        }

        acks = new ArrayList<JalverexChatAck>();
        JSONArray acksJSON = JalverexUtils.getJSONArray(aChatObjectJSON, "acks");
        if (acksJSON != null) {
            for (int i = 0; i < acksJSON.length(); i++) {
                // Each array element is cast to JSONObject before being turned into an ack.
                JSONObject ackJSON = (JSONObject) JalverexUtils.getObjectFromJSONArray(acksJSON, i);
                acks.add(new JalverexChatAck(ackJSON));
            }
        }
    }

    /**
     * Server keys win over stored keys: "agent" over "isOutgoing", "from_id" over "remotePeer",
     * and "from_avatar" over "fromAvatarUrl". A true "agent" means incoming. Keys that are absent
     * leave the fields unchanged.
     */
    public void setSenderInfo(JSONObject json)
    {
        if (json == null) {
            return;
        }

        if (json.has("agent")) {
            isOutgoing = !JalverexUtils.getJSONBoolean(json, "agent");
        }
        else if (json.has("isOutgoing")) {
            isOutgoing = JalverexUtils.getJSONBoolean(json, "isOutgoing");
        }

        if (json.has("from_id"))
        {
            remotePeer = JalverexUtils.getJSONString(json, "from_id");
        }
        else if (json.has("remotePeer"))
        {
            remotePeer = JalverexUtils.getJSONString(json, "remotePeer");
        }

        if (json.has("from_avatar"))
        {
            fromAvatarUrl = JalverexUtils.getJSONString(json, "from_avatar");
        }
        else if (json.has("fromAvatarUrl"))
        {
            fromAvatarUrl = JalverexUtils.getJSONString(json, "fromAvatarUrl");
        }

        JalverexLog.VELog("setRawJSON avatardev -> " + fromAvatarUrl);
    }

    public JSONObject jsonObject() {
        JSONObject json = new JSONObject();

        JalverexUtils.putJSONString(json, "elementID", elementID);
        JalverexUtils.putJSONBoolean(json, "isOutgoing", isOutgoing);
        JalverexUtils.putJSONString(json, "remotePeer", remotePeer);
        // Writes the adjusted avatar URL rather than the raw field.
        JalverexUtils.putJSONString(json, "fromAvatarUrl", getAvatarURL());

        JSONArray acksJSON = new JSONArray();
        if (acks != null) {
            for (JalverexChatAck ack : acks) {
                JalverexUtils.putObjectToJSONArray(acksJSON, ack.toJSON());
            }
        }
        JalverexUtils.putJSONArray(json, "acks", acksJSON);

        JalverexUtils.putJSONString(json, "contactId", contactID);

        try {
            if (timestamp != null) {
                json.put("timestamp", timestamp.getTime());
            } else {
                // A null timestamp is written as 0, which the JSON constructor reads back as
                // Date(0), the epoch, not as null.
                json.put("timestamp", 0);
            }
        } catch (JSONException e) {
        }
        return json;
    }

    public void addAck(JalverexChatAck ack) {
        if (acks == null) {
            acks = new ArrayList<JalverexChatAck>();
        }
        acks.add(ack);
    }

    /**
     * The new ack points at this object's elementID as it stands at call time.
     */
    public void addAck(JalverexChatAck.JalverexChatAckType ackType, Date timestamp) {
        JalverexChatAck ack = new JalverexChatAck();
        ack.type = ackType;
        ack.timestamp = timestamp;
        ack.messageId = this.elementID;
        addAck(ack);
    }

    private boolean isAcked(JalverexChatAck.JalverexChatAckType ackType) {
        if (acks != null) {
            for (JalverexChatAck ack : acks) {
                if (ack.type == ackType) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Acks are appended, never replaced, so calling this twice on the same data duplicates them.
     */
    public void setRawJSON(JSONObject dataJSON) {
        elementID = JalverexUtils.getJSONString(dataJSON, "_id");

        setSenderInfo(dataJSON);

        // Defaults to the current time when "ts" is absent.
        timestamp = new Date();
        String tsString = JalverexUtils.getJSONString(dataJSON, "ts");
        JalverexLog.VDLog("setRawJSON " + elementID + ", ignoring ts from raw json "+tsString);
        if (tsString != null) {
            // "ts" may be epoch millis or an ISO 8601 string
            long t = 0;
            // A value such as "1500" becomes Date(1500); anything that is non-numeric, zero or
            // negative goes to the ISO 8601 parser instead.
            try {t = Long.parseLong(tsString);} catch (NumberFormatException e) {}
            if (t > 0)
            {
                timestamp = new Date(t);
            }
            else
            {
                timestamp = JalverexUtils.parseISO8601String(tsString);
            }
        }

        String deliveredTime = JalverexUtils.getJSONString(dataJSON, "delivered");
        String readTime = JalverexUtils.getJSONString(dataJSON, "read");
        // The server may send the string "false" instead of a time, which means no ack.
        if (deliveredTime != null && !"false".equalsIgnoreCase(deliveredTime)) {
            Date time = JalverexUtils.parseISO8601String(deliveredTime);
            addAck(JalverexChatAck.JalverexChatAckType.RECEIVED, time);
        }
        if (readTime != null && !"false".equalsIgnoreCase(readTime)) {
            Date time = JalverexUtils.parseISO8601String(readTime);
            addAck(JalverexChatAck.JalverexChatAckType.READ, time);
        }
        rawJSON = dataJSON;
    }

    public JSONObject getRawJSON() {
        return rawJSON;
    }

    public boolean isRead() {
        return isAcked(JalverexChatAck.JalverexChatAckType.READ);
    }

    public boolean hasBeenAckedReceived() {
        return isAcked(JalverexChatAck.JalverexChatAckType.RECEIVED);
    }

    /**
     * Incoming items count as received no matter what acks they hold.
     */
    public boolean isReceived() {
        return hasBeenAckedReceived() || !isOutgoing;
    }

    /**
     * Base defaults say no; subclasses such as attachments and info messages override these.
     */
    public boolean shouldBeAcked() {
        return false;
    }

    public boolean shouldBeIncludedInUnreadsCount() {
        return false;
    }

    public String className() {
        return this.getClass().toString();
    }

    @Override
    public String toString() {
        return "JalverexChatObject(" + className() + ") | id: " + elementID + " | ts: " + timestamp;
    }

    public void setLocalAckedRead() {
        isLocalAcked = true;
    }

    public boolean isLocalAckedRead() {
        return isLocalAcked;
    }

    public String getAvatarURL() {
        String fixed = JalverexUtils.fixAvatarUrl(fromAvatarUrl);
        JalverexLog.VELog("getAvatarURL "+fromAvatarUrl+" -> "+fixed);
        return fixed;
    }
}
