/*
 * Holds the ordered chat objects (presences, messages, bot messages, attachments) of one contact.
 * transcriptFromJSONArray parses the server's entry array. It inserts a presence marker whenever
 * the agent changes and stamps every object with the contact ID. For the SDK's active contact,
 * getMessages prefers the live messages held by the chat storage manager and falls back to the
 * parsed list.
 */
package com.jalverex.sdk.model;

import com.jalverex.sdk.Jalverex;
import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.JalverexChatStorageManager;
import com.jalverex.sdk.internal.JalverexLog;
import com.jalverex.sdk.model.bot.JalverexBotMessage;
import com.jalverex.sdk.model.chat.JalverexAgent;
import com.jalverex.sdk.model.chat.JalverexAttachment;
import com.jalverex.sdk.model.chat.JalverexChatObject;
import com.jalverex.sdk.model.chat.JalverexMessage;
import com.jalverex.sdk.model.chat.JalverexPresence;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class represent a transcript for a individual contact_info.
 */
public class JalverexContactTranscript {
    public String contactID;
    public String conversationID;

    /**
     * Backing list. Every construction path shown here assigns it a non-null list.
     */
    private ArrayList<JalverexChatObject> _transcript = new ArrayList<JalverexChatObject>();

    public ArrayList<JalverexChatObject> getMessages() {
        // For the active contact, the live messages are filtered by contact ID, ignoring case. If
        // none match, the parsed list is returned instead. Example: 5 live messages with 2 for
        // this contact return those 2.
        if (isCurrentContact()) {
            ArrayList<JalverexChatObject> messages = new ArrayList<JalverexChatObject>(JalverexChatStorageManager.manager().getMessages());
            ArrayList<JalverexChatObject> filteredMessages = new ArrayList<JalverexChatObject>();
            for (JalverexChatObject entry : messages) {
                if(this.contactID.equalsIgnoreCase(entry.contactID)){
                    filteredMessages.add(entry);

                }
            }
            if (filteredMessages.size() > 0)
                return filteredMessages;
        }
        return _transcript != null ? _transcript : new ArrayList<JalverexChatObject>();
    }

    private boolean isCurrentContact() {
        // A transcript with a null contactID, such as one built by transcriptFromObjectArray,
        // never counts as current, because equalsIgnoreCase(null) is false.
        return (Jalverex.getContact() != null && Jalverex.getContact().contactID.equalsIgnoreCase(this.contactID));
    }

    public static JalverexContactTranscript transcriptFromObjectArray(ArrayList<JalverexChatObject> arrayList) {
        JalverexContactTranscript contactTranscript = new JalverexContactTranscript();
        // Copies the given list into a new list. contactID and conversationID stay null.
        contactTranscript._transcript = new ArrayList<JalverexChatObject>(arrayList);
        return contactTranscript;
    }

    public static JalverexContactTranscript transcriptFromJSONArray(JSONArray json, JalverexContactInfo contactInfo) {

        JalverexContactTranscript contactTranscript = new JalverexContactTranscript();
        contactTranscript._transcript = new ArrayList<JalverexChatObject>();
        contactTranscript.contactID = contactInfo.contactID;
        // The presence most recently recorded. It is used to detect a change of agent between
        // entries.
        JalverexPresence lastPresence = null;
        JalverexAgent agent = contactInfo.currentAgent;

        if(json != null) {
            for (int index = 0; index < json.length(); index++) {
                JSONObject entry = (JSONObject) JalverexUtils.getObjectFromJSONArray(json, index);
                if (entry != null) {
                    String type = JalverexUtils.getJSONString(entry, "type");
                    String code = JalverexUtils.getJSONString(entry, "code");

                    JalverexPresence presence = JalverexPresence.presenceFromMessageJSON(entry);

                    // A presence is added when none has been recorded yet, or when the entry's
                    // agent differs from the last recorded one. Example: entries from agents A, A,
                    // B add presence A before the first entry and presence B before the third.
                    // Once the recorded presence has a null agent, it is never replaced.
                    if (lastPresence == null || ((lastPresence.agent != null) && (presence != null) && !lastPresence.agent.isEqualToAgent(presence.agent))) {
                        lastPresence = presence;
                        if (presence != null) {
                            contactTranscript._transcript.add(presence);
                        }
                    }

                    JalverexChatObject newObj = null;

                    // Either "type" or "code" equal to "attachment" marks an attachment. Only
                    // "code" equal to "message" marks a message, and is_bot chooses the bot or
                    // plain message class.
                    if ("attachment".equalsIgnoreCase(type) || "attachment".equalsIgnoreCase(code)) {
                        JalverexAttachment attachment = new JalverexAttachment();
                        attachment.setRawJSON(entry);
                        newObj = attachment;
                    } else if ("message".equalsIgnoreCase(code)) {
                        boolean isBot = JalverexUtils.getJSONBoolean(entry, "is_bot");
                        if (isBot) {
                            JalverexBotMessage botMessage = JalverexBotMessage.jalverexBotMessageFromRawJSON(entry);
                            newObj = botMessage;

                        } else {
                            JalverexMessage message = JalverexMessage.jalverexMessageFromRawJSON(entry);
                            newObj = message;
                        }
                    }

                    if (newObj != null) {
                        contactTranscript._transcript.add(newObj);
                    } else {
                        // Other entries are logged and skipped, although a presence for them may
                        // already have been added above.
                        JalverexLog.VDLog("cannot parse transcript entry -> " + entry);
                    }
                }
            }

        }

        // When no presence was parsed but the agent is known, an online presence for that agent is
        // placed first. It carries the contact's timestamp and is added only for the current
        // contact or a non-empty entry array.
        if(lastPresence == null && agent != null && (contactInfo.isCurrentContact || (json != null &&  json.length() > 0))) {
            lastPresence = JalverexPresence.presenceFromAgent(agent, JalverexPresence.ONLINE, contactInfo.contactID);
            lastPresence.timestamp = JalverexUtils.parseISO8601String(contactInfo.timestamp);
            contactTranscript._transcript.add(0, lastPresence);
        }

        // set the contactID also to all messages of the transcript.
        for (JalverexChatObject obj : contactTranscript._transcript) {
            obj.contactID = contactInfo.contactID;
        }

        return contactTranscript;
    }

    /**
     * Getter for contactID field.
     * @return the contactID.
     */
    public String getContactID() {
        return contactID;
    }

    /**
     * Getter for conversationID field.
     * @return the conversationID.
     */
    public String getConversationID() {
        return conversationID;
    }
}
