/*
 * Parses a conversation's JSON into its current contact and its previous contacts, the latter
 * sorted by timestamp. It also records the visitor unread count taken from the first previous
 * contact entry. getTranscript finds the contact by ID and delegates to that contact's three-tier
 * transcript loading. allContactsInfo merges all contacts in timestamp order, and
 * contactsInfoWithNoTranscript narrows that list to contacts with nothing in storage.
 */
package com.jalverex.sdk.model;

import com.jalverex.sdk.JalverexUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class used to represents a Jalverex conversation
 */
public class JalverexConversation {
    public String conversationID;
    public String campaignID;
    public JalverexContactInfo currentContactInfo;
    /**
     * Sorted by ascending timestamp after parsing. It stays null when the JSON has no
     * "previousContacts".
     */
    public ArrayList<JalverexContactInfo> previousContactInfo;
    public JSONObject json;

    private ArrayList<String> contactIDs;

    /**
     * Taken from "unread.visitor" of the first previous contact in raw JSON order, before sorting,
     * or set through setVisitorUnreadMessages.
     */
    private int visitorUnreadMessages = 0;



    /**
     * get the transcript of the specified contact.
     * @param contactId the id of the contact.
     * @param cb callback to get the transcript
     */
    public void getTranscript(String contactId, JalverexContactInfo.JalverexContactInfoTranscriptCallback cb) {
        JalverexContactInfo outInfo = null;
        // Previous contacts are searched before the current one, ignoring case, and the first
        // match wins.
        if(this.previousContactInfo != null) {
            for (JalverexContactInfo info : this.previousContactInfo) {
                if(info.contactID.equalsIgnoreCase(contactId)) {
                    outInfo = info;
                    break;
                }
            }
        }

        if(outInfo == null) {
            if(currentContactInfo != null && currentContactInfo.contactID.equalsIgnoreCase(contactId)) {
                outInfo = currentContactInfo;
            }
        }

        if(outInfo != null) {
            outInfo.getTranscript(cb);
        }
        else {
            if(cb != null) {
                // An unknown contact ID still answers the callback, with a null transcript and
                // cached false.
                cb.onTranscript(null, false);
            }
        }
    }

    /**
     *
     * @return an ArrayList<JalverexContactInfo> of all contact info (previous contacts + current contact)
     */
    public ArrayList<JalverexContactInfo> allContactsInfo() {
        final ArrayList<JalverexContactInfo> allContactsInfo = new ArrayList<JalverexContactInfo>();
        if(this.previousContactInfo != null) {
            allContactsInfo.addAll(this.previousContactInfo);
        }

        if(this.currentContactInfo != null) {
            allContactsInfo.add(this.currentContactInfo);

        }

        // Ascending by parsed timestamp. If either date is null, Date.compareTo throws, and the
        // catch treats the pair as equal.
        Collections.sort(allContactsInfo, new Comparator<JalverexContactInfo>() {
            @Override
            public int compare(JalverexContactInfo o1, JalverexContactInfo o2) {
                Date d1 = JalverexUtils.parseISO8601String(o1.timestamp);
                Date d2 = JalverexUtils.parseISO8601String(o2.timestamp);
                try {
                    return d1.compareTo(d2);
                } catch (Exception e) {
                    return 0;
                }
            }
        });

        return allContactsInfo;
    }

    /**
     *
     * @return an ArrayList<JalverexContactInfo> of all contact info (previous contacts + current contact) with no persisted transcript
     */
    public ArrayList<JalverexContactInfo> contactsInfoWithNoTranscript() {
        final ArrayList<JalverexContactInfo> allContactsInfo = this.allContactsInfo();
        final ArrayList<JalverexContactInfo> outContactsInfo = new ArrayList<JalverexContactInfo>();
        for (JalverexContactInfo info : allContactsInfo) {
            // Only stored transcripts count; a transcript loaded into memory alone does not
            // exclude a contact.
            if(info.getCachedTranscript() == null) {
                outContactsInfo.add(info);
            }
        }
        return outContactsInfo;
    }


    public static JalverexConversation conversationFromJSON(JSONObject json) {
        JalverexConversation conversation = new JalverexConversation();
        conversation.json = json;

        // The conversation ID is read before the contacts are built, because each contact is given
        // it.
        conversation.conversationID = JalverexUtils.getJSONString(json, "_id");
        conversation.campaignID = JalverexUtils.getJSONString(json, "campaignId");

        JSONArray previousContactsJSONArray = JalverexUtils.getJSONArray(json, "previousContacts");
        if(previousContactsJSONArray != null) {
            ArrayList<JalverexContactInfo> prevContacts = new ArrayList<JalverexContactInfo>();

            for(int i = 0; i < previousContactsJSONArray.length(); i++) {
                JSONObject prevContJSON = (JSONObject)JalverexUtils.getObjectFromJSONArray(previousContactsJSONArray, i);
                if(prevContJSON != null) {
                    JalverexContactInfo prevContInfo = new JalverexContactInfo(prevContJSON, conversation.conversationID);
                    prevContacts.add(prevContInfo);
                    // Index 0 of the raw array, taken before sorting. If that element is not a
                    // JSON object, the unread count is left at 0.
                    if(i == 0) {
                        JSONObject unreads = JalverexUtils.getJSONObject(prevContJSON, "unread");
                        if(unreads != null) {
                            conversation.visitorUnreadMessages = JalverexUtils.getJSONInt(unreads, "visitor");
                        }
                    }
                }
            }

            // Contacts with unparseable dates compare as equal. The sign of the long difference is
            // returned instead of casting it, because a gap over about 24.8 days in milliseconds
            // would overflow an int.
            Collections.sort(prevContacts, new Comparator<JalverexContactInfo>() {
                public int compare(JalverexContactInfo lhs, JalverexContactInfo rhs) {
                    Date lhsDate = JalverexUtils.parseISO8601String(lhs.timestamp);
                    Date rhsDate = JalverexUtils.parseISO8601String(rhs.timestamp);

                    if(lhsDate != null && rhsDate != null) {
                        long diff = lhsDate.getTime() - rhsDate.getTime();
                        return (diff == 0) ? 0 : (diff < 0 ? -1 : 1);
                    }

                    return 0;
                }
            });

            conversation.previousContactInfo = prevContacts;
        }

        JSONObject currentContactJSON = JalverexUtils.getJSONObject(json, "currentContact");
        if(currentContactJSON != null) {
            JalverexContactInfo currentContactInfo = new JalverexContactInfo(currentContactJSON, conversation.conversationID);
            // Marks this contact so that transcript parsing can add the synthetic agent presence
            // even when no entries are returned.
            currentContactInfo.isCurrentContact = true;
            conversation.currentContactInfo = currentContactInfo;
        }

        return conversation;
    }

    public int getVisitorUnreadMessagesForPersistenceWidget() {
        return visitorUnreadMessages;
    }

    public void setVisitorUnreadMessages(int unreadMessages) { visitorUnreadMessages = unreadMessages; }

    @Override
    public String toString() {
        // The raw JSON is printed in full, after the ID.
        return "ConversationID: " + conversationID + " \n json: " + json + " \n";
    }

}
