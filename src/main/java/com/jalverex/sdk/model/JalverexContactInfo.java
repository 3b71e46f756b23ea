/*
 * Represents one contact within a conversation, parsed from server JSON, together with its chat
 * transcript. The transcript is resolved in three tiers: the in-memory field, then the copy kept
 * by the chat storage manager, then the API. A fetched result is stored both in memory and in
 * storage. getUnreadMessagesCount and getLatestMessageFromAgentThatIsUnread read only the
 * in-memory or stored transcript and never start a network request.
 */
package com.jalverex.sdk.model;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.JalverexAPIManager;
import com.jalverex.sdk.internal.JalverexChatAdapter;
import com.jalverex.sdk.internal.JalverexChatStorageManager;
import com.jalverex.sdk.internal.JalverexLog;
import com.jalverex.sdk.model.chat.JalverexAgent;
import com.jalverex.sdk.model.chat.JalverexChatObject;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

/**
 * Simple JalverexContactInfo class
 * This class represent a contact_info object as per Jalverex APIs
 */
public class JalverexContactInfo {

    /**
     * Block for the gettin a transcript from a JalverexContact object.
     * @param transcript valid JalverexContactTranscript if everything was ok, null in case an error is occurred (i.e. check error outside this block)
     */
        public interface JalverexContactInfoTranscriptCallback {
            /**
             * cached is false only when the transcript has just been fetched successfully from the
             * API. It is true for memory or storage hits and also after a failed fetch.
             */
            void onTranscript(JalverexContactTranscript transcript, boolean cached) ;
        }
        /**
         * Internal adapter that routes all three loading paths into the single public callback.
         */
        private interface TranscriptCallback {
        void onLoaded(boolean cached);
    }

    public String customerExternalId;
    public String contactID;
    public String conversationID;
    /**
     * Set to true by conversation parsing for the conversation's currentContact. Transcript
     * parsing reads it to decide whether to add a synthetic agent presence.
     */
    public boolean isCurrentContact = false;
    public String timestamp;
    public JalverexAgent currentAgent;
    private String contactType;
    public String originalVVCU;
    /**
     * Filled lazily by getTranscript or getInnerTranscript and never cleared here, so later calls
     * reuse it.
     */
    private JalverexContactTranscript transcript;

    public JalverexContactInfo() {}

    /**
     * The conversation ID comes from the enclosing conversation; the other values are read from
     * the keys "id", "ts", "vvcu" and "cust_ext_id".
     */
    JalverexContactInfo(JSONObject json, String conversationID) {
        this.conversationID = conversationID;

        this.contactID = JalverexUtils.getJSONString(json, "id");
        this.timestamp = JalverexUtils.getJSONString(json, "ts");
        this.originalVVCU = JalverexUtils.getJSONString(json, "vvcu");
        this.customerExternalId = JalverexUtils.getJSONString(json, "cust_ext_id");

        JSONObject agentInfo = JalverexUtils.getJSONObject(json,"agentInfo");
        // Without "agentInfo", currentAgent stays null, and transcript parsing then adds no
        // synthetic presence.
        if(agentInfo != null) {
            String name = JalverexUtils.getJSONString(agentInfo,"nick");
            String avatarURL = JalverexUtils.getJSONString(agentInfo,"avatar");
            boolean isBot = JalverexUtils.getJSONBoolean(agentInfo,"bot");
            JalverexAgent agent = new JalverexAgent(name, avatarURL, isBot);
            this.currentAgent = agent;
        }
    }

    /**
     * Counts the agent's unread messages for current contact.
     * @return the count of unread messages for current contact.
     */
    public int getUnreadMessagesCount() {
        int unread = 0;
        // Reads only memory or storage, so a contact whose transcript was never loaded reports 0.
        JalverexContactTranscript transcript = this.getInnerTranscript();
        if(transcript != null) {
            ArrayList<JalverexChatObject> transcript_ = transcript.getMessages();
            if(transcript_ != null) {
                for(JalverexChatObject entry : transcript_) {
                    // An entry counts only if it qualifies for the count, is incoming, is not
                    // read, and is not locally acked as read. Example: three incoming qualifying
                    // messages, one read and one locally acked, give 1.
                    if(entry.shouldBeIncludedInUnreadsCount()) {
                        if (!entry.isOutgoing) {
                            if (!entry.isRead() && !entry.isLocalAckedRead()) {
                                unread++;
                            }
                        }
                    }
                }
            }
        }
        return unread;
    }

    /**
     * Get the receiver's transcript.
     * @param cb callback for the operation result (please check error status for error handling in case cb.transcript is null)
     */
    public void getTranscript(final JalverexContactInfoTranscriptCallback cb) {
        JalverexLog.VDLog("getTranscript for " + this.contactID);
        final JalverexContactInfo self = this;
        TranscriptCallback outBlock = new TranscriptCallback() {
            @Override
            public void onLoaded(boolean cached) {
                if(cb != null) {
                    cb.onTranscript(self.transcript, cached);
                }
            }
        };

        // Memory is checked first, then storage, and only then the API, so the network is used
        // only when nothing is cached.
        if(this.transcript != null) {
            outBlock.onLoaded(true);
        }
        else {
            JalverexContactTranscript cachedTranscript = this.getCachedTranscript();
            if(cachedTranscript != null) {
                self.transcript = cachedTranscript;
                outBlock.onLoaded(true);
            }
            else {
                // Asynchronous: the callback runs later from the API response rather than before
                // this method returns.
                JalverexAPIManager.manager().getContactTranscript(this, new JalverexAPIManager.JalverexResponse<JalverexContactTranscript>() {
                    @Override
                    public void onSuccess(JalverexContactTranscript res) {
                        self.transcript = res;

                        // The fetched transcript is persisted so that later getCachedTranscript
                        // calls, here and in the conversation, find it.
                        JalverexChatStorageManager.manager().setPreviousTranscript(self.contactID, res);
                        outBlock.onLoaded(false);
                    }

                    @Override
                    public void onFailure(VolleyError error) {
                        // A failed fetch still calls back, with cached true and the in-memory
                        // transcript, which is normally still null here.
                        outBlock.onLoaded(true);
                    }
                });
            }
        }
    }

    JalverexContactTranscript getCachedTranscript() {
        // Looks up the stored transcript by both the contact ID and the conversation ID.
        return JalverexChatStorageManager.manager().getPreviousTranscript(this.contactID, this.conversationID);
    }

    protected JalverexContactTranscript getInnerTranscript() {
        // Fills the field from storage only. The result may be null when nothing has been stored.
        if(this.transcript == null) {
            this.transcript = this.getCachedTranscript();
        }

        return this.transcript;
    }

    public JalverexChatObject getLatestMessageFromAgentThatIsUnread() {
        JalverexLog.VDLog("getLatestMessageFromAgentThatIsUnread for " + this.contactID);
        if(this.getInnerTranscript() == null) {
            JalverexLog.VDLog("getLatestMessageFromAgentThatIsUnread for " + this.contactID + " no inner transcript");
            return null;
        } else {
            // A copy is sorted, because getMessages can return the transcript's own internal list.
            ArrayList<JalverexChatObject> transcript = new ArrayList<JalverexChatObject>(this.getInnerTranscript().getMessages());
            JalverexChatAdapter.sortMessages(transcript);
            // Reversing the sort order makes the loop meet the last entries first, so the first
            // match found is returned.
            Collections.reverse(transcript);

            for (JalverexChatObject entry : transcript) {
                // Uses different rules from getUnreadMessagesCount: shouldBeAcked replaces the
                // unread-count check, and local acks are ignored.
                if (entry.shouldBeAcked() && !entry.isOutgoing && !entry.isRead()) {
                    JalverexLog.VDLog("getLatestMessageFromAgentThatIsUnread for " + this.contactID + " found unread message from agent ->" + entry);
                    return entry;
                }
            }

            JalverexLog.VDLog("getLatestMessageFromAgentThatIsUnread for " + this.contactID + " no unread messages from agent");
            return null;
        }
    }

    @Override
    public String toString() {
        return "JalverexContactInfo cId:" + this.contactID + " convId=" + this.conversationID + "\n";
    }
}
