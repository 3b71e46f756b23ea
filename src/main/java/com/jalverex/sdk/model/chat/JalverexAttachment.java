/*
 * Represents a file shared in chat and converts it between three shapes. The first is the server
 * event payload: a top-level "url" and "_id" plus a "meta" object holding "ref", "desc",
 * "mimetype" and "originalName". The second is the SDK's flat JSON, written by jsonObject and read
 * back by the JSONObject constructor. The third is an outgoing "attachment" event built by
 * getEvent. The payload is decrypted with the secret in attachmentFromEvent and encrypted in
 * getEvent only when a secret is given. The kind is derived from the MIME type, and status becomes
 * OK whenever data comes from the server.
 */
package com.jalverex.sdk.model.chat;

import android.net.Uri;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.model.JalverexEvent;

import java.util.Date;

import org.json.JSONObject;

public class JalverexAttachment extends JalverexChatObject {

    /**
     * Kind codes returned by getAttachmentType and stored under "attType".
     */
    public static final int JalverexAttachmentTypeImage = 1;
    public static final int JalverexAttachmentTypeVideo = 2;
    public static final int JalverexAttachmentTypeAudio = 3;
    public static final int JalverexAttachmentTypePDF = 4;
    public static final int JalverexAttachmentTypeOther = 5;

    /**
     * Status codes stored under "attStatus"; Unknown is the only negative value.
     */
    public static final int JalverexAttachmentStatusUploading = 1;
    public static final int JalverexAttachmentStatusFailed = 2;
    public static final int JalverexAttachmentStatusOK = 3;
    public static final int JalverexAttachmentStatusDownloading = 4;
    public static final int JalverexAttachmentStatusUnknown = -1;

    public String referenceId;
    public int attachmentType;
    public int attachmentStatus;
    public Uri fileUri;
    public int fileSize;
    public String filepath;
    public String filename;
    public String mimeType;
    public String url;

    public String description;

    public JalverexAttachment() {

    }

    /**
     * The superclass first sets id, sender, timestamp and acks from the server fields. When "meta"
     * is absent, the meta-derived fields keep their previous values, and the kind is then derived
     * from the old mimeType.
     */
    @Override
    public void setRawJSON(JSONObject dataJSON) {
        super.setRawJSON(dataJSON);
        JSONObject meta = JalverexUtils.getJSONObject(dataJSON, "meta");
        if (meta != null) {
            this.referenceId = JalverexUtils.getJSONString(meta, "ref");
            this.description = JalverexUtils.getJSONString(meta, "desc");
            this.mimeType = JalverexUtils.getJSONString(meta, "mimetype");
            this.filename = JalverexUtils.getJSONString(meta, "originalName");
        }
        this.attachmentStatus = JalverexAttachmentStatusOK;
        this.url = JalverexUtils.getJSONString(dataJSON, "url");
        this.attachmentType = getAttachmentType(this.mimeType);
    }

    /**
     * Prefix checks are case-sensitive, while the PDF check ignores case. For example, "image/png"
     * gives 1, "APPLICATION/PDF" gives 4, "Image/png" gives 5 and null gives 5.
     */
    public static int getAttachmentType(String mimeType) {
        if (mimeType != null) {
            if (mimeType.startsWith("image/")) {
                return JalverexAttachmentTypeImage;
            }

            if (mimeType.startsWith("video/")) {
                return JalverexAttachmentTypeVideo;
            }

            if (mimeType.startsWith("audio/")) {
                return JalverexAttachmentTypeAudio;
            }

            if (mimeType.equalsIgnoreCase("application/pdf")) {
                return JalverexAttachmentTypePDF;
            }
        }
        return JalverexAttachmentTypeOther;
    }


    /**
     * Returns null when the event is null or its data is not a JSONObject. Unlike setRawJSON, it
     * reads no "ts" or acks and stamps the attachment with the current time.
     */
    public static JalverexAttachment attachmentFromEvent(JalverexEvent event, String secret) {
        if (event != null && event.eventData instanceof JSONObject) {
            JalverexAttachment att = new JalverexAttachment();
            JSONObject eventData = (JSONObject) event.eventData;
            // The decrypted result is cast to JSONObject, and rawJSON is replaced only when that
            // result is non-null.
            eventData = (JSONObject) JalverexUtils.decryptJSON(eventData, secret);

            if (eventData != null) att.rawJSON = eventData;
            // The "agent" flag marks messages from the agent side, so its negation means outgoing.
            boolean isOutgoing = !JalverexUtils.getJSONBoolean(eventData, "agent");

            JSONObject meta = JalverexUtils.getJSONObject(eventData, "meta");
            String url = JalverexUtils.getJSONString(eventData, "url");
            String referenceID = JalverexUtils.getJSONString(meta, "ref");
            String filename = JalverexUtils.getJSONString(meta, "originalName");
            String mimetype = JalverexUtils.getJSONString(meta, "mimetype");
            String description = JalverexUtils.getJSONString(meta, "desc");

            att.elementID = JalverexUtils.getJSONString(eventData, "_id");
            att.attachmentType = getAttachmentType(mimetype);
            att.contactID = JalverexUtils.getJSONString(eventData, "id");
            att.filename = filename;
            att.mimeType = mimetype;
            att.referenceId = referenceID;

            // A missing reference gets a random dashless UUID, so isSameAttachment still has a
            // reference to match on.
            if (att.referenceId == null) att.referenceId = JalverexUtils.getRandomUUIDNoDashes();
            att.url = url;
            att.isOutgoing = isOutgoing;
            att.description = description;
            att.attachmentStatus = JalverexAttachmentStatusOK;
            att.timestamp = new Date();
            return att;
        }
        return null;
    }

    /**
     * The superclass reads elementID, contactId, sender, timestamp and acks. Status and kind are
     * taken from the stored numbers rather than derived again from the MIME type.
     */
    public JalverexAttachment(JSONObject aJSON) {
        super(aJSON);

        this.isOutgoing = JalverexUtils.getJSONBoolean(aJSON, "isOutgoing");
        this.mimeType = JalverexUtils.getJSONString(aJSON, "mimeType");
        this.url = JalverexUtils.getJSONString(aJSON, "url");
        this.filename = JalverexUtils.getJSONString(aJSON, "filename");
        this.description = JalverexUtils.getJSONString(aJSON, "description");
        this.referenceId = JalverexUtils.getJSONString(aJSON, "referenceId");

        this.attachmentStatus = JalverexUtils.getJSONInt(aJSON, "attStatus");
        this.attachmentType = JalverexUtils.getJSONInt(aJSON, "attType");
    }

    @Override
    public JSONObject jsonObject() {
        // Extends the base JSON, so the output holds both the common chat-object keys and the
        // attachment keys.
        JSONObject aJSON = super.jsonObject();

        if (aJSON != null) {
            JalverexUtils.putJSONBoolean(aJSON, "isOutgoing", this.isOutgoing);
            JalverexUtils.putJSONString(aJSON, "mimeType", this.mimeType);
            JalverexUtils.putJSONString(aJSON, "url", this.url);
            JalverexUtils.putJSONString(aJSON, "filename", this.filename);
            JalverexUtils.putJSONString(aJSON, "description", this.description);
            JalverexUtils.putJSONString(aJSON, "referenceId", this.referenceId);

            JalverexUtils.putJSONInt(aJSON, "attStatus", this.attachmentStatus);
            JalverexUtils.putJSONInt(aJSON, "attType", this.attachmentType);

            this.attachmentStatus = JalverexUtils.getJSONInt(aJSON, "attStatus");
            this.attachmentType = JalverexUtils.getJSONInt(aJSON, "attType");

        }
        return aJSON;
    }

    /**
     * Builds the same nested shape that attachmentFromEvent reads, but without "_id" or "agent";
     * the sample below shows the unencrypted form.
     */
    public JalverexEvent getEvent(String secret) {
        // {"eventName": "attachment",
        // "eventData": {
        // "url": "http://localhost",
        // "type": "attachment",
        // "meta": {
        // "mimetype": "image/png",
        // "originalName": "dcaf8112-c7c7-4144-ae5c-908dd8a31d80.png",
        // "desc": "a sample image",
        // "ref": "12312314"
        // }
        // }

        JalverexEvent event = new JalverexEvent();
        event.eventName = "attachment";

        JSONObject eventData = new JSONObject();
        JalverexUtils.putJSONString(eventData, "url", url);
        JalverexUtils.putJSONString(eventData, "type", "attachment");

        JSONObject meta = new JSONObject();
        JalverexUtils.putJSONString(meta, "mimetype", mimeType);
        JalverexUtils.putJSONString(meta, "originalName", filename);
        JalverexUtils.putJSONString(meta, "desc", description);
        JalverexUtils.putJSONString(meta, "ref", referenceId);

        JalverexUtils.putJSONObject(eventData, "meta", meta);

        // A null secret sends the payload as plaintext; otherwise the event data is the encrypted
        // result cast back to JSONObject.
        if (secret != null) {
            eventData = (JSONObject) JalverexUtils.encryptJSON(eventData, secret);
        }

        event.eventData = eventData;

        return event;
    }

    @Override
    public String className() {
        return this.getClass().toString();
    }

    @Override
    public boolean shouldBeIncludedInUnreadsCount() {
        return true;
    }

    /**
     * Only incoming attachments are acknowledged.
     */
    @Override
    public boolean shouldBeAcked() {
        return !isOutgoing;
    }

    /**
     * Matches on reference id first, then on elementID, both case-insensitive. The argument must
     * not be null because its fields are dereferenced.
     */
    public boolean isSameAttachment(JalverexAttachment anotherAttachment) {
        if (this.referenceId != null && this.referenceId.equalsIgnoreCase(anotherAttachment.referenceId)) return true;
        if (this.elementID != null && this.elementID.equalsIgnoreCase(anotherAttachment.elementID)) return true;

        return false;
    }

    @Override
    public String toString() {
        return "JalverexAttachment{" +
                "referenceId='" + referenceId + '\'' +
                ", attachmentType=" + attachmentType +
                ", attachmentStatus=" + attachmentStatus +
                ", isOutgoing=" + isOutgoing +
                ", url='" + url + '\'' +
                ", elementID='" + elementID + '\'' +
                ", contactID='" + contactID + '\'' +
                ", rawJSON=" + rawJSON +
                '}';
    }
}
