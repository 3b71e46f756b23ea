/*
 * Keeps the SDK's chat state in one shared instance. It holds an in-memory list of chat objects
 * for the open session, and per-contact transcripts stored as one JSON string under the
 * "chatHistory" configuration key. Incoming messages, presences, acks and attachments go through
 * the manage methods. These drop duplicates, insert into the session list, may append to the
 * stored cache, and then notify every registered callback and the core's single messageCallback.
 * History loads feed stored or fetched transcripts back through the same manage methods, flagged
 * as history so they are not written again. The parsed cache (loadedCache) and the transcript map
 * built from it (previousTranscripts) are filled lazily from storage and rewritten as a whole on
 * each save.
 */
package com.jalverex.sdk.internal;

import android.net.Uri;

import com.jalverex.sdk.Jalverex;
import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.model.JalverexCallbackCapsule;
import com.jalverex.sdk.model.JalverexContactInfo;
import com.jalverex.sdk.model.JalverexContactTranscript;
import com.jalverex.sdk.model.JalverexConversation;
import com.jalverex.sdk.model.bot.JalverexBotContentMessage;
import com.jalverex.sdk.model.bot.JalverexBotMessage;
import com.jalverex.sdk.model.chat.JalverexAgent;
import com.jalverex.sdk.model.chat.JalverexAttachment;
import com.jalverex.sdk.model.chat.JalverexChatAck;
import com.jalverex.sdk.model.chat.JalverexChatInfoMessage;
import com.jalverex.sdk.model.chat.JalverexChatObject;
import com.jalverex.sdk.model.chat.JalverexMessage;
import com.jalverex.sdk.model.chat.JalverexPresence;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance is shared through manager(), which is the only synchronized member. The session
 * list and cache maps are reached from background queue tasks, from the callback dispatched in
 * manageAttachment and from direct calls alike.
 */
public class JalverexChatStorageManager {
    /**
     * Element IDs that manageMessage drops on arrival. ignoreMessageId fills it and clearHistory
     * does not empty it, so an ID stays ignored for the life of the instance.
     */
    private ArrayList<String> ignoredMessageIds = new ArrayList<String>();
    /**
     * Acks whose message was not in the session list when they arrived. manageMessage replays a
     * matching ack once a message with that ID is handled.
     */
    private ArrayList<JalverexChatAck> pendingAcks = new ArrayList<>();
    /**
     * Created on the first registration. Null means no callback has been registered yet, and every
     * notifier checks for that.
     */
    private ArrayList<JalverexCallbackCapsule> messageCallbacks = null;
    /**
     * Created lazily like messageCallbacks and read only by notifyHistoryLoaded.
     */
    private ArrayList<JalverexCallbackCapsule> historyLoadedCallbacks = null;
    /**
     * Session list of chat objects in arrival order. It is null until getMessages, insertObject or
     * manageTranscript creates it, and clearHistory sets it back to null.
     */
    private ArrayList<JalverexChatObject> messages;
    /**
     * Conversations kept in memory only, keyed by conversationID. getConversation uses it to
     * decide whether loadHistory loads a whole conversation or a single contact.
     */
    private HashMap<String, JalverexConversation> conversations;
    /**
     * Queue passed to dispatch_async by moveHistory and loadHistory; init creates it.
     */
    private JalverexBackgroundQueue backgroundQueue;
    private JalverexBackgroundQueue cacheQueue;
    public Uri currentAttachmentFile;
    public ArrayList<JalverexAttachment> pendingAttachments;
    /**
     * Contact IDs whose transcripts are already merged into the session list. It makes
     * manageTranscript process each contact only once until clearHistory resets it.
     */
    private ArrayList<String> contactIdsInMessages = new ArrayList<>();
    /**
     * Element IDs already reported through onNewMessage or onSendMessage, so a message handled
     * twice reaches the callbacks only once.
     */
    private ArrayList<String> notifiedMessageIds = new ArrayList<>();
    /**
     * Parsed form of the stored "chatHistory" JSON, mapping contact ID to transcript. It is null
     * until first read or after clearStorageCache, and it is what saveToCache serializes in full.
     */
    private HashMap<String, ArrayList<JalverexChatObject>> loadedCache;
    /**
     * Transcript objects per contact, built from loadedCache by loadPreviousTranscripts. Null
     * until first needed and again after clearStorageCache.
     */
    private HashMap<String, JalverexContactTranscript> previousTranscripts = null;

    private static JalverexChatStorageManager sInstance = null;

    /**
     * Creates the instance on first use and runs init before returning it, so backgroundQueue is
     * set before any caller can dispatch onto it. The class lock stops two threads from each
     * creating an instance.
     */
    public static synchronized JalverexChatStorageManager manager() {
        if (sInstance == null) {
            sInstance = new JalverexChatStorageManager();
            sInstance.init();
        }
        return sInstance;
    }

    /**
     * Calling this again replaces pendingAttachments and backgroundQueue with new empty objects.
     */
    public void init() {
        this.pendingAttachments = new ArrayList<JalverexAttachment>();
        backgroundQueue = new JalverexBackgroundQueue("ChatStorageManager Queue");
    }

    /**
     * There is no duplicate check, so registering the same callback twice makes it receive every
     * event twice. The owner is kept only as the key that unregisterMessageCallbacks matches on.
     */
    public void addMessageCallbacks(JalverexChatMessageCallback callback, Object owner) {
        if (this.messageCallbacks == null) {
            this.messageCallbacks = new ArrayList<JalverexCallbackCapsule>();
        }
        JalverexCallbackCapsule capsule = new JalverexCallbackCapsule(callback, owner);
        this.messageCallbacks.add(capsule);
    }

    /**
     * Owners are matched by reference (==), not equals. Matches are gathered first and removed
     * after the loop, so the index walk never shifts under a removal. With no list or no match,
     * nothing changes.
     */
    public void unregisterMessageCallbacks(Object owner) {
        ArrayList<JalverexCallbackCapsule> tbd = new ArrayList<JalverexCallbackCapsule>();
        if (this.messageCallbacks != null) {
            for (int i = 0; i < this.messageCallbacks.size(); i++) {
                JalverexCallbackCapsule capsule = this.messageCallbacks.get(i);
                if (capsule.owner == owner)
                    tbd.add(capsule);
            }
        }
        if (tbd.size() > 0) {
            this.messageCallbacks.removeAll(tbd);
            tbd.clear();
        }
    }

    /**
     * Capsules added here hold a JalverexHistoryLoadedCallback, and notifyHistoryLoaded casts them
     * back to that type.
     */
    public void addHistoryLoadedCallback(JalverexChatStorageManager.JalverexHistoryLoadedCallback callback, Object owner) {
        if (this.historyLoadedCallbacks == null) {
            this.historyLoadedCallbacks = new ArrayList<JalverexCallbackCapsule>();
        }
        JalverexCallbackCapsule capsule = new JalverexCallbackCapsule(callback, owner);
        this.historyLoadedCallbacks.add(capsule);
    }

    /**
     * Works like unregisterMessageCallbacks for the history list: owners compared by reference,
     * removal after the scan.
     */
    public void unregisterHistoryLoadedCallbacks(Object owner) {
        ArrayList<JalverexCallbackCapsule> tbd = new ArrayList<JalverexCallbackCapsule>();
        if (this.historyLoadedCallbacks != null) {
            for (int i = 0; i < this.historyLoadedCallbacks.size(); i++) {
                JalverexCallbackCapsule capsule = this.historyLoadedCallbacks.get(i);
                if (capsule.owner == owner)
                    tbd.add(capsule);
            }
        }
        if (tbd.size() > 0) {
            this.historyLoadedCallbacks.removeAll(tbd);
            tbd.clear();
        }
    }

    /**
     * Returns the live session list, not a copy, and creates it when absent. Once the list exists,
     * manageChatAck searches it for each ack instead of parking every ack.
     */
    public List<JalverexChatObject> getMessages() {
        if (this.messages == null)
            this.messages = new ArrayList<JalverexChatObject>();
        return this.messages;
    }

    /**** TRANSCRIPT MANAGEMENT ****/

    public void moveHistory(final String from, final String to, final Runnable completion) {
        // On the background queue, copies the stored transcript of from to to, and the entry under
        // from stays. When from has no stored transcript, getLocalCache returns null and
        // saveToCache(null, to) deletes the entry under to. With to null, only completion runs.
        JalverexUtils.dispatch_async(() -> {
            if (to == null) {
                if (completion != null)
                    completion.run();
                return;
            }

            JalverexLog.VDLog("moving history messages...");
            ArrayList<JalverexChatObject> cache = getLocalCache(from);
            this.saveToCache(cache, to);
            if (completion != null)
                completion.run();
        }, this.backgroundQueue);
    }


    /**
     * Reads storage once and keeps the result in loadedCache. When no string is stored or it fails
     * to parse, nothing is kept and null comes back, so the next call reads storage again.
     */
    private HashMap<String, ArrayList<JalverexChatObject>> getLocalCacheForTranscripts() {
        JalverexLog.VDLog("getLocalCacheForTranscripts");
        if (this.loadedCache != null) {
            JalverexLog.VDLog("getLocalCacheForTranscripts this.loadedCache != null");
            return this.loadedCache;
        }

        String jsonString = JalverexConfigurationManager.manager().getString("chatHistory");
        JalverexLog.VDLog("getLocalCacheForTranscripts reading chat history from file");
        if (jsonString != null) {
            JSONObject json = null;
            // A parse error leaves json null, which skips straight to returning the still-null
            // loadedCache.
            try {
                json = new JSONObject(jsonString);
            } catch (JSONException e) {
            }
            if (json != null) {
                //Migrazione vecchia cache se presente
                String jsonContactID = JalverexUtils.getJSONString(json, "contactID");
                // The re-keyed form exists only in this parsed copy. Storage keeps the old layout
                // until the next saveToCache rewrites it from loadedCache.
                if (jsonContactID != null) {
                    JSONArray messageArray = JalverexUtils.getJSONArray(json, "chat");
                    JalverexUtils.putJSONArray(json, jsonContactID, messageArray);

                    JalverexUtils.putJSONString(json, "contactID", null);
                    JalverexUtils.putJSONString(json, "chat", null);
                }


                HashMap<String, ArrayList<JalverexChatObject>> cache = new HashMap<>();
                // Each remaining key is a contact ID that maps to a JSON array of serialized chat
                // objects.
                Iterator<String> it = json.keys();
                while (it.hasNext()) {
                    String cId = it.next();
                    JSONArray messageArray = JalverexUtils.getJSONArray(json, cId);
                    ArrayList<JalverexChatObject> tempMessages = new ArrayList<>();
                    for (int i = 0; i < messageArray.length(); i++) {
                        JSONObject jsonObject = (JSONObject) JalverexUtils.getObjectFromJSONArray(messageArray, i);
                        String type = JalverexUtils.getJSONString(jsonObject, "type");
                        JalverexLog.VDLog("cache object get type " + type);
                        JalverexChatObject newObject = null;

                        // Type tags are compared case-insensitively with Class.toString(), which
                        // gives "class " followed by the fully qualified name. The className()
                        // text that getJsonArrayFromMessages writes into "type" has to match this
                        // for an entry to load. Entries that match none of the four classes are
                        // dropped.
                        if (type.equalsIgnoreCase(JalverexMessage.class.toString())) {
                            newObject = new JalverexMessage(jsonObject);
                        } else if (type.equalsIgnoreCase(JalverexPresence.class.toString())) {
                            JalverexPresence presence = new JalverexPresence(jsonObject);
                            // Presences of any type other than ONLINE are dropped on load, in line
                            // with insertObject, which never caches them.
                            if (presence.type == JalverexPresence.ONLINE) {
                                newObject = presence;
                            }
                        } else if (type.equalsIgnoreCase(JalverexAttachment.class.toString())) {
                            newObject = new JalverexAttachment(jsonObject);
                        } else if (type.equalsIgnoreCase(JalverexBotMessage.class.toString())) {
                            newObject = new JalverexBotMessage(jsonObject);
                        }

                        if (newObject != null) {
                            tempMessages.add(newObject);
                        }
                    }

                    // When no online presence survived, one is built from the first entry if it is
                    // a JalverexMessage and put at index 0, so a restored transcript still opens
                    // with an agent presence.
                    boolean presenceFound = false;
                    // Non-online presences were already discarded above, so any presence left in
                    // the list sets the flag.
                    for (int i = 0; i < tempMessages.size(); i++) {
                        JalverexChatObject obj = tempMessages.get(i);
                        if (obj instanceof JalverexPresence) {
                            JalverexPresence p = (JalverexPresence) obj;
                            if (p.type == JalverexPresence.ONLINE)
                                presenceFound = true;
                        }
                    }
                    if (!presenceFound) {
                        if (tempMessages.size() > 0) {
                            JalverexChatObject firstMessage = tempMessages.get(0);
                            if (firstMessage instanceof JalverexMessage) {
                                // presenceFromMessage may return null, and then the transcript is
                                // kept without a leading presence.
                                JalverexPresence presence = JalverexPresence.presenceFromMessage((JalverexMessage) firstMessage);
                                if (presence != null) {
                                    tempMessages.add(0, presence);
                                }
                            }
                        }
                    }
                    cache.put(cId, tempMessages);
                }

                // loadedCache is assigned only after every contact key has been parsed.
                this.loadedCache = cache;
            }
        }
        return this.loadedCache;
    }

    /**
     * Returns a shallow copy of the contact's transcript, so callers can append or replace entries
     * without touching the list inside loadedCache. The chat objects themselves are shared.
     * Returns null when nothing is stored for the contact.
     */
    private ArrayList<JalverexChatObject> getLocalCache(String contactId) {
        HashMap<String, ArrayList<JalverexChatObject>> cache = getLocalCacheForTranscripts();
        if (cache != null) {
            ArrayList<JalverexChatObject> transcript = cache.get(contactId);
            if (transcript != null) {
                JalverexLog.VDLog("cid: " + contactId + "transcript length: " + transcript.size());
                return new ArrayList<JalverexChatObject>(transcript);
            }
        }
        return null;
    }

    /**
     * Null when no conversation was ever saved or none has this ID.
     */
    JalverexConversation getConversation(String conversationId) {
        if (this.conversations == null)
            return null;
        return this.conversations.get(conversationId);
    }

    /**
     * Replaces any conversation already saved under the same conversationID.
     */
    public void saveConversation(JalverexConversation conversation) {
        if (this.conversations == null)
            this.conversations = new HashMap<String, JalverexConversation>();
        this.conversations.put(conversation.conversationID, conversation);
    }

    /**
     * Loads the whole conversation only when three things hold: the contact has a conversationID,
     * a customer token exists, and that conversation was saved earlier. Otherwise it loads the
     * single contact by contactID, and does nothing when contactID is null.
     */
    public void loadHistory(JalverexContactCore contact) {
        if (contact == null) return;
        String conversationId = contact.conversationID;
        if (conversationId != null && JalverexAPIManager.manager().getCustomerToken() != null) {
            JalverexConversation conv = this.getConversation(conversationId);
            if (conv != null) {
                loadHistoryForConversation(conversationId);
            } else {
                String contactId = contact.contactID;
                if (contactId != null) {
                    this.loadHistory(contactId, contact.conversationID);
                }
            }

        } else {
            String contactId = contact.contactID;
            if (contactId != null) {
                this.loadHistory(contactId, contact.conversationID);
            }
        }
    }

    /**
     * Wraps the two IDs in a JalverexContactInfo and loads it with history-loaded notification on
     * and no completion.
     */
    public void loadHistory(String contactId, String convId) {
        JalverexContactInfo info = new JalverexContactInfo();
        info.contactID = contactId;
        info.conversationID = convId;

        loadHistory(info, true, null);
    }

    /**
     * On the background queue, asks the contact info for its transcript and merges the result
     * through manageTranscript. The fromHistory flag from getTranscript decides whether merged
     * objects are cached again. done runs only when a non-null transcript arrives.
     */
    public void loadHistory(JalverexContactInfo contactInfo, boolean shouldNotifyHistoryLoaded, final Runnable done) {
        JalverexLog.VDLog("loading history for contact [" + contactInfo.conversationID + " |" + contactInfo.contactID + "]");

        JalverexUtils.dispatch_async(() -> contactInfo.getTranscript((transcript, fromHistory) -> {
            if (transcript != null) {
                JalverexChatStorageManager.manager().manageTranscript(transcript.getMessages(), contactInfo, fromHistory, shouldNotifyHistoryLoaded);
                if (done != null) {
                    done.run();
                }
            }
        }), this.backgroundQueue);
    }

    /**
     * Merges one contact's transcript into the session list once per contact. When asked, it then
     * restores an agent for the current contact and fires the history-loaded callbacks.
     * fromLocalHistory reaches each manage method as fromHistory, which keeps objects read back
     * from storage from being written to the cache again.
     */
    private void manageTranscript(ArrayList<JalverexChatObject> messages, JalverexContactInfo contactInfo, boolean fromLocalHistory, boolean shouldNotifyHistoryLoaded) {

        if (this.contactIdsInMessages == null)
            this.contactIdsInMessages = new ArrayList<>();

        if (this.notifiedMessageIds == null)
            this.notifiedMessageIds = new ArrayList<>();

        // A contact that was already merged skips the merge but still reaches the notification
        // step below.
        if (!this.contactIdsInMessages.contains(contactInfo.contactID)) {
            this.contactIdsInMessages.add(contactInfo.contactID);
            if (this.messages == null)
                this.messages = new ArrayList<>();

            // Dispatch uses the exact class, not instanceof, so subclasses not listed here are
            // skipped. JalverexBotMessage needs its own branch for this reason.
            for (JalverexChatObject obj : messages) {
                JalverexLog.VDLog("ManageTranscript (hist:" + fromLocalHistory + ") " + obj);
                if (obj.getClass() == JalverexPresence.class)
                    managePresence((JalverexPresence) obj, contactInfo.contactID, fromLocalHistory, null);
                else if (obj.getClass() == JalverexMessage.class)
                    manageMessage((JalverexMessage) obj, contactInfo.contactID, fromLocalHistory, null);
                else if (obj.getClass() == JalverexAttachment.class)
                    manageAttachment((JalverexAttachment) obj, contactInfo.contactID, fromLocalHistory, null);
                else if (obj.getClass() == JalverexBotMessage.class)
                    manageMessage((JalverexBotMessage) obj, contactInfo.contactID, fromLocalHistory, null);
            }
        } else {
            JalverexLog.VDLog("manageTranscript, contact id already managed, not managing single object cid:" + contactInfo.contactID);
        }

        // This runs whether or not this call merged anything, so each load with the flag set
        // notifies once.
        if (shouldNotifyHistoryLoaded) {
            JalverexContactCore currentContact = JalverexCore.getContactCore();
            if (currentContact != null) {
                // An agent is taken from earlier contact infos only when the current contact has
                // no agent yet and belongs to a saved conversation.
                if (currentContact.currentAgent == null && currentContact.conversationID != null) {
                    JalverexConversation conv = this.getConversation(currentContact.conversationID);
                    if (conv != null) {
                        if (conv.previousContactInfo != null && conv.previousContactInfo.size() > 0) {
                            // Walks the previous contact infos from last to first and stops at the
                            // first whose newest unread agent message yields a presence, so the
                            // latest entry in the list wins. Example: with infos A, B, C where
                            // only A and B have such a message, B supplies the agent.
                            for (int index = conv.previousContactInfo.size() - 1; index >= 0; index--) {
                                JalverexContactInfo pi = conv.previousContactInfo.get(index);
                                if (pi != null) {
                                    JalverexChatObject msg = pi.getLatestMessageFromAgentThatIsUnread();
                                    if (msg != null) {
                                        JalverexPresence presence = null;
                                        if (msg instanceof JalverexMessage) {
                                            presence = JalverexPresence.presenceFromMessage((JalverexMessage) msg);
                                        } else if (msg instanceof JalverexAttachment) {
                                            presence = JalverexPresence.presenceFromAttachment((JalverexAttachment) msg);
                                        }
                                        if (presence != null) {
                                            JalverexAgent agent = presence.agent;
                                            JalverexLog.VELog("fake presnce is " + presence.agent.name);
                                            // The built presence sets the agent and the last agent
                                            // presence on the current contact, as managePresence
                                            // does for a live ONLINE presence, but it is not
                                            // inserted into the session list.
                                            currentContact.stopDissuasionTimer();
                                            currentContact.setAgent(agent);
                                            currentContact.setLastAgentPresence(presence);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            notifyHistoryLoaded();
        }
    }

    /**
     * Each callback gets its own copy of the session list. While the list is null, no callback
     * fires.
     */
    private void notifyHistoryLoaded() {
        if (this.historyLoadedCallbacks != null) {
            for (int i = 0; i < this.historyLoadedCallbacks.size(); i++) {
                JalverexCallbackCapsule capsule = this.historyLoadedCallbacks.get(i);

                JalverexChatStorageManager.JalverexHistoryLoadedCallback cb = (JalverexChatStorageManager.JalverexHistoryLoadedCallback) capsule.callback;
                if (messages != null && cb != null) {
                    cb.onHistoryLoaded(new ArrayList<>(messages));
                }
            }
        }
    }

    /**
     * Loads every contact info of the saved conversation with one loadHistory call each. Only the
     * call for the last info in the list asks for the history-loaded notification, so callbacks
     * fire once per conversation load. Example: infos A, B, C pass false, false, true. An unknown
     * conversation notifies right away, and an empty info list notifies nobody.
     */
    public void loadHistoryForConversation(final String conversationId) {
        JalverexUtils.dispatch_async(() -> {
            JalverexConversation conv = this.getConversation(conversationId);
            if (conv != null) {
                ArrayList<JalverexContactInfo> allContactsInfo = conv.allContactsInfo();
                for (JalverexContactInfo contactInfo : allContactsInfo) {
                    // isLast compares by reference with the final element of the list.
                    boolean isLast = contactInfo == allContactsInfo.get(allContactsInfo.size() - 1);
                    this.loadHistory(contactInfo, isLast, () -> {
                    });
                }
            } else {
                notifyHistoryLoaded();
            }
        });
    }

    /**
     * Serializes one contact's transcript for storage, tagging each object with "type" from
     * className() so getLocalCacheForTranscripts can rebuild the right class. Returns null when
     * the contact has no entry, which makes saveToCache leave that key out.
     */
    public JSONArray getJsonArrayFromMessages(HashMap<String, ArrayList<JalverexChatObject>> cache, String contactId) {
        ArrayList<JalverexChatObject> transcript = cache.get(contactId);

        if (transcript != null) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < transcript.size(); i++) {
                JalverexChatObject obj = transcript.get(i);
                JSONObject jsonObj;
                String objectType;
                if (obj instanceof JalverexAttachment) {
                    JalverexAttachment att = (JalverexAttachment) obj;
                    // Attachments are stored only with attachmentStatus 3. Any other attachment is
                    // left out of the JSON and is missing after the next load.
                    if (att.attachmentStatus != 3) continue;
                }

                jsonObj = obj.jsonObject();
                objectType = obj.className();
                JalverexUtils.putJSONString(jsonObj, "type", objectType);

                array.put(jsonObj);
            }
            return array;
        }

        return null;
    }


    /**
     * Objects with a null elementID add nothing to the result.
     */
    static ArrayList<String> getIdsForMessagesInTranscript(ArrayList<JalverexChatObject> transcript) {
        ArrayList<String> ids = new ArrayList<String>();
        for (JalverexChatObject obj : transcript) {
            if (obj.elementID != null) {
                ids.add(obj.elementID);
            }
        }
        return ids;
    }

    /**
     * Matches by elementID, case-insensitively. An object or entry without an elementID never
     * matches.
     */
    public boolean isAlreadyThere(JSONArray collection, JSONObject object) {
        if (collection == null) return false;
        if (object == null) return false;
        String elementID = JalverexUtils.getJSONString(object, "elementID");
        for (int i = 0; i < collection.length(); i++) {
            JSONObject collectionObject = (JSONObject) JalverexUtils.getObjectFromJSONArray(collection, i);
            String id = JalverexUtils.getJSONString(collectionObject, "elementID");
            if (elementID != null && id != null) {
                if (elementID.equalsIgnoreCase(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * An object without an elementID never counts as a duplicate. A presence is first compared by
     * value through isEqualToPresence. Otherwise, and for every other type, the object counts as
     * present when equals finds it or its elementID is among the list's IDs.
     */
    public static boolean isAlreadyThere(ArrayList<JalverexChatObject> collection, JalverexChatObject object) {
        if (collection == null) return false;
        if (object == null) return false;
        if (object.elementID == null) return false;

        if (object instanceof JalverexPresence) {

            for (JalverexChatObject obj : collection) {
                if (obj instanceof JalverexPresence) {
                    JalverexPresence p = (JalverexPresence) obj;
                    JalverexPresence oo = (JalverexPresence) object;
                    if (p.isEqualToPresence(oo)) {
                        return true;
                    }
                }
            }
        }

        // The ID check uses String.equals through contains, so unlike the JSON overload it is
        // case-sensitive.
        return collection.contains(object) || getIdsForMessagesInTranscript(collection).contains(object.elementID);
    }

    /**
     * Always adds to the session list as well.
     */
    public void insertObject(JalverexChatObject object, String contactId, boolean toCache) {
        insertObject(object, contactId, toCache, true);
    }

    /**
     * Appends to the session list and, when toCache holds, to the contact's stored transcript. The
     * duplicate check looks only at the session list, so an object inserted with toMessages false
     * is not seen by later checks.
     */
    public void insertObject(JalverexChatObject object, String contactId, boolean toCache, boolean toMessages) {
        if (this.messages == null)
            this.messages = new ArrayList<>();
        if (isAlreadyThere(this.messages, object)) {
            JalverexLog.VDLog("add - already there, ignoring " + object);
            return;
        }

        if (object instanceof JalverexMessage) {
            JalverexMessage m = (JalverexMessage) object;
            JalverexLog.VDLog("ChatStorage [ MESSAGE |  " + m.messageText + " ts:" + m.timestamp.getTime() + " id:" + m.elementID);
        }
        if (object instanceof JalverexPresence) {
            JalverexPresence p = (JalverexPresence) object;
            // A non-online presence is shown but never cached, whatever the caller passed.
            if (p.type != JalverexPresence.ONLINE) {
                toCache = false;
            }
            JalverexLog.VDLog("ChatStorage [ PRESENCE | " + (p.agent != null ? p.agent.name : "unknown_agent") + " ts:" + p.timestamp.getTime() + " id:" + p.elementID);
        }
        // Info messages are never cached either. Since manageMessage accepts them, they are also
        // JalverexMessage instances and pass through the message log branch above.
        if (object instanceof JalverexChatInfoMessage) {
            toCache = false;
            JalverexLog.VDLog("ChatStorage [ MESSAGE_INFO ]" + object.jsonObject());
        }
        if (object instanceof JalverexAttachment) {
            JalverexAttachment a = (JalverexAttachment) object;
            JalverexLog.VDLog("ChatStorage [ ATTACHMENT | " + a.attachmentStatus + " ts:" + a.timestamp.getTime() + " id:" + a.elementID);
        }
        // The object enters the session list before the cache write.
        if (toMessages)
            this.messages.add(object);

        if (toCache)
            this.cacheObject(object, contactId);
    }

    /**
     * Replaces oldObject at its position, found with indexOf and so by equals, and then replaces
     * the matching cached entry. toCache only changes the log text: the cache is updated whenever
     * the old object is found. Nothing changes when the list is null or the old object is missing.
     * manageChatAck passes the same object twice to rewrite its cached copy with the new acks.
     */
    public void update(JalverexChatObject oldObject, JalverexChatObject newObject, String contactId, boolean toCache) {
        if (this.messages == null)
            return;

        JalverexLog.VDLog("ChatStorage [ update |  " + oldObject.elementID + (toCache ? "cache" : "no cache") + " ]");
        int index = this.messages.indexOf(oldObject);
        if (index != -1) {
            this.messages.set(index, newObject);
        } else {
            JalverexLog.VDLog("ChatStorage [ update |  " + oldObject.elementID + (toCache ? "cache" : "no cache") + " ] old object not found");
            return;
        }

        this.replaceObjectInCache(oldObject, newObject, contactId);
    }

    /**
     * Only the session list changes; the stored transcript keeps the object.
     */
    public void remove(JalverexChatObject object) {
        if (this.messages != null)
            this.messages.remove(object);
    }


    /**
     * Duplicates are allowed, and a null ID is ignored.
     */
    public void ignoreMessageId(String messageId) {
        if (messageId == null) return;

        this.ignoredMessageIds.add(messageId);
    }

    /**
     * Attaches the ack to the newest session entry with the acked ID and notifies the callbacks.
     * If the list does not exist yet or holds no such entry, the ack is parked in pendingAcks,
     * done runs and no callback fires; manageMessage replays it later.
     */
    public void manageChatAck(JalverexChatAck ack, String contactId, boolean fromHistory, Runnable done) {
        if (ack == null) {
            if (done != null)
                done.run();
            return;
        }

        if (this.messages == null) {
            if (this.pendingAcks == null)
                this.pendingAcks = new ArrayList<>();
            this.pendingAcks.add(ack);
            if (done != null)
                done.run();
            return;
        }

        JalverexChatStorageManager self = this;
        JalverexChatObject updatedMessage = null;
        // Searching from the end finds the most recent entry with the ID first. IDs are compared
        // case-insensitively.
        for (int index = self.messages.size() - 1; index >= 0; index--) {
            JalverexChatObject message = self.messages.get(index);
            if (message.elementID.equalsIgnoreCase(ack.messageId)) {
                message.addAck(ack);
                updatedMessage = message;
                break;
            }
        }

        // Live acks are written into the cached copy through update. Acks handled as history leave
        // the cache as it is.
        if (!fromHistory && updatedMessage != null) {
            self.update(updatedMessage, updatedMessage, contactId, true);
        }

        if (updatedMessage == null) {
            if (self.pendingAcks == null)
                self.pendingAcks = new ArrayList<>();
            self.pendingAcks.add(ack);
            if (done != null)
                done.run();
            return;
        }
        if (self.messageCallbacks != null) {
            for (int i = 0; i < self.messageCallbacks.size(); i++) {
                JalverexCallbackCapsule capsule = self.messageCallbacks.get(i);

                JalverexChatStorageManager.JalverexChatMessageCallback cb = (JalverexChatStorageManager.JalverexChatMessageCallback) capsule.callback;
                if (cb != null) {
                    cb.onAckReceived(ack);
                }
            }
        }
        if (JalverexCore.manager().messageCallback != null) {
            JalverexCore.manager().messageCallback.onAckReceived(ack);
        }
        if (done != null) {
            done.run();
        }
    }

    /**
     * Drops a presence already in the session list. For the current contact, an ONLINE presence
     * sets the agent and any other type adds a localized info message; either way it becomes the
     * last agent presence. The presence is then inserted, cached only when live and ONLINE, and
     * reported to every callback.
     */
    public void managePresence(JalverexPresence presence, String contactId, boolean fromHistory, Runnable done) {
        if (presence == null) {
            if (done != null)
                done.run();
            return;
        }

        JalverexLog.VDLog("managePresence " + presence);
        // The current contact is matched case-insensitively by contact ID, and a null contactId is
        // never current.
        boolean isCurrentContact = Jalverex.getContact() != null && contactId != null && contactId.equalsIgnoreCase(Jalverex.getContact().contactID);
        JalverexChatStorageManager.manager();

        if (isAlreadyThere(this.messages, presence)) {
            JalverexLog.VDLog("Already there, ignoring presence " + presence);
            if (done != null)
                done.run();
            return;
        }
        if (isCurrentContact) {

            if (presence.type == JalverexPresence.ONLINE) {
                JalverexCore.getContactCore().setAgent(presence.agent);
            } else {
                // The info message goes through manageMessage before the presence is inserted, so
                // it comes before the presence in the session list. It is passed as history, and
                // info messages are never cached anyway.
                JalverexChatInfoMessage infoGone = new JalverexChatInfoMessage(JalverexLocalizationManager.manager().getLocalizedString("alert_chat_cleared_message"), new Date());
                this.manageMessage(infoGone, contactId, true, null);
            }

            if (JalverexCore.getContactCore() != null) {
                JalverexCore.getContactCore().setLastAgentPresence(presence);
            }
        }

        boolean ignore = false;
        if (!ignore)
            insertObject(presence, contactId, !fromHistory);

        if (this.messageCallbacks != null && !ignore) {
            for (int i = 0; i < this.messageCallbacks.size(); i++) {
                JalverexCallbackCapsule capsule = this.messageCallbacks.get(i);

                JalverexChatStorageManager.JalverexChatMessageCallback cb = (JalverexChatStorageManager.JalverexChatMessageCallback) capsule.callback;
                if (cb != null) {
                    cb.onNewPresence(presence);
                }
            }
        }

        if (!ignore) {
            if (JalverexCore.manager().messageCallback != null) {
                JalverexCore.manager().messageCallback.onNewPresence(presence);
            }
        }

        if (done != null) {
            done.run();
        }
    }

    /**
     * Handles one message in order: skips ignored IDs, inserts it (splitting bot messages into
     * their parts), and reports each inserted message once to registered callbacks. It then
     * reports the original message to the core callback and replays one pending ack waiting for
     * its ID.
     */
    public void manageMessage(JalverexMessage message, String contactId, boolean fromHistory, Runnable done) {
        if (message == null) {
            if (done != null)
                done.run();
            return;
        }

        JalverexLog.VDLog("manageMessage " + message);
        JalverexChatStorageManager self = this;

        if (self.ignoredMessageIds.contains(message.elementID)) {
            JalverexLog.VDLog("Skipping message ID: " + message.elementID);
            if (done != null)
                done.run();
            return;
        }

        ArrayList<JalverexChatObject> msgToNotify = new ArrayList<>();
        if (message instanceof JalverexBotMessage) {
            JalverexBotMessage botMessage = (JalverexBotMessage) message;
            JalverexMessage msg = botMessage.getMessageForBody();
            JalverexBotContentMessage additionalMessage = botMessage.getMessageForContent();

            // The bot message itself is cached when live but kept out of the session list. Its
            // body and content parts go into the session list but never into the cache, so a later
            // load from storage splits the bot message again.
            self.insertObject(message, contactId, !fromHistory, false);

            // The content part can hide the body; then only the content part is inserted and
            // reported.
            if (additionalMessage != null && additionalMessage.shouldHideBodyMessage()) {
                msg = null;
            }

            if (msg != null) {
                self.insertObject(msg, contactId, false);
                msgToNotify.add(msg);
            }

            if (additionalMessage != null) {
                self.insertObject(additionalMessage, contactId, false);
                msgToNotify.add(additionalMessage);
            }
        } else {
            self.insertObject(message, contactId, !fromHistory);
            msgToNotify.add(message);
        }

        // Ends true when at least one part was newly reported and the message is not an info
        // message. The core callback then receives the original message, not its parts.
        boolean canNotifyCordova = false;

        for (JalverexChatObject notifyObject : msgToNotify) {
            JalverexMessage notifyMessage = (JalverexMessage) notifyObject;

            if (self.notifiedMessageIds == null) {
                self.notifiedMessageIds = new ArrayList<>();
            }

            // An ID already reported is skipped, so a message handled again, for example from
            // history after arriving live, notifies nothing. ArrayList.contains accepts null, so
            // once one message with a null ID is reported, later messages with a null ID are
            // skipped.
            if (!self.notifiedMessageIds.contains(notifyObject.elementID)) {
                self.notifiedMessageIds.add(notifyObject.elementID);

                canNotifyCordova = !(message instanceof JalverexChatInfoMessage);


                if (self.messageCallbacks != null) {
                    for (int i = 0; i < self.messageCallbacks.size(); i++) {
                        JalverexCallbackCapsule capsule = self.messageCallbacks.get(i);

                        // Info messages reach only JalverexChatActivity owners. Other registered
                        // callbacks skip them.
                        if (message instanceof JalverexChatInfoMessage) {
                            JalverexLog.VDLog("skipping notify of JalverexChatInfoMessage object outside of internal classes");
                            if (!(capsule.owner instanceof JalverexChatActivity))
                                continue;
                        }

                        JalverexChatStorageManager.JalverexChatMessageCallback cb = (JalverexChatStorageManager.JalverexChatMessageCallback) capsule.callback;
                        if (cb != null) {
                            // isOutgoing selects onSendMessage for sent messages and onNewMessage
                            // for received ones.
                            if (notifyMessage.isOutgoing) {
                                cb.onSendMessage(notifyMessage);
                            } else {
                                cb.onNewMessage(notifyMessage);
                            }
                        }
                    }
                }
            } else {
                JalverexLog.VDLog("notify message, skipping - already notified id " + notifyObject.elementID);
            }
        }

        if (canNotifyCordova && JalverexCore.manager().messageCallback != null) {
            if (message.isOutgoing) {
                JalverexCore.manager().messageCallback.onSendMessage(message);
            } else {
                JalverexCore.manager().messageCallback.onNewMessage(message);
            }
        }


        // At most one pending ack is replayed per message: the first one with this message's ID.
        // It runs with fromHistory false, so the acked message is written back to the cache, and
        // it is taken off the pending list after the loop.
        if (self.pendingAcks != null && self.pendingAcks.size() > 0) {
            JalverexChatAck pending = null;
            for (JalverexChatAck ack : self.pendingAcks) {
                if (message.elementID.equalsIgnoreCase(ack.messageId)) {
                    this.manageChatAck(ack, contactId, false, null);
                    pending = ack;
                    break;
                }
            }
            if (pending != null) {
                self.pendingAcks.remove(pending);
            }
        }

        if (done != null) {
            done.run();
        }
    }

    /**
     * Handles an attachment only while a contact core exists. A known attachment, matched with
     * isSameAttachment, has its entry replaced when its status changed, is reported, and the
     * method returns. A new attachment is inserted. If its type is 1 and its status 3, the status
     * becomes 4 while the URL is checked on the main thread, and the attachment is reported from
     * there with status 3 or 2. Any other new attachment is reported straight away.
     */
    public void manageAttachment(JalverexAttachment attachment, String contactId, boolean fromHistory, Runnable done) {
        JalverexChatStorageManager self = this;

        JalverexLog.VDLog("manageAttachment " + attachment);

        if (JalverexCore.getContactCore() == null) {
            if (done != null)
                done.run();
            return;
        }

        boolean found = false;
        int status = -1;

        // With a null session list the attachment is neither matched nor inserted; only the status
        // handling and notifications below run.
        if (self.messages != null) {
            for (int i = 0; i < self.messages.size(); i++) {
                JalverexChatObject obj = self.messages.get(i);
                if (obj instanceof JalverexAttachment) {
                    JalverexAttachment tr = (JalverexAttachment) obj;

                    if (tr.isSameAttachment(attachment)) {
                        found = true;
                        status = tr.attachmentStatus;
                        break;
                    }
                }
            }

            if (!found) {
                // When cached, the cache holds this same object, so the status changes made below
                // also show in loadedCache and in what the next saveToCache writes.
                self.insertObject(attachment, contactId, !fromHistory);
            } else {
                if (status != attachment.attachmentStatus) {
                    self.updateAttachment(attachment, contactId);
                }
                if (self.messageCallbacks != null) {
                    for (int i = 0; i < self.messageCallbacks.size(); i++) {
                        JalverexCallbackCapsule capsule = self.messageCallbacks.get(i);

                        JalverexChatStorageManager.JalverexChatMessageCallback cb = (JalverexChatStorageManager.JalverexChatMessageCallback) capsule.callback;
                        if (cb != null) {
                            cb.onAttachment(attachment);
                        }
                    }
                }

                if (JalverexCore.manager().messageCallback != null) {
                    JalverexCore.manager().messageCallback.onAttachment(attachment);
                }
                if (done != null) {
                    done.run();
                }
                return;
            }
        }
        // Status 4 is set before the dispatch, so anything that reads the attachment before the
        // main-thread check sees 4 rather than 3.
        if (attachment.attachmentType == 1 && attachment.attachmentStatus == 3) {
            attachment.attachmentStatus = 4;

            // On this path done runs only inside the async image callback, and the method
            // returns without waiting for it.
            JalverexUtils.dispatch_on_main_thread(new Runnable() {
                                                     @Override
                                                     public void run() {
                                                         // isCached with width and height 0 looks up the same
                                                         // cache key that the two-argument ImageLoader.get
                                                         // below uses.
                                                         boolean cached = JalverexAPIManager.manager().getNetworkImageLoader().isCached(attachment.url, 0, 0);
                                                         if (cached == false) {
                                                             JalverexAPIManager.manager().getNetworkImageLoader().get(attachment.url, new ImageLoader.ImageListener() {
                                                                 @Override
                                                                 public void onErrorResponse(VolleyError error) {
                                                                     // On a failed load the status becomes 2 and the
                                                                     // attachment is reported with it.
                                                                     attachment.attachmentStatus = 2;
                                                                     if (JalverexChatStorageManager.this.messageCallbacks != null) {
                                                                         for (int i = 0; i < JalverexChatStorageManager.this.messageCallbacks.size(); i++) {
                                                                             JalverexCallbackCapsule capsule = JalverexChatStorageManager.this.messageCallbacks.get(i);

                                                                             JalverexChatStorageManager.JalverexChatMessageCallback cb = (JalverexChatStorageManager.JalverexChatMessageCallback) capsule.callback;
                                                                             if (cb != null) {
                                                                                 cb.onAttachment(attachment);
                                                                             }
                                                                         }
                                                                     }

                                                                     if (JalverexCore.manager().messageCallback != null) {
                                                                         JalverexCore.manager().messageCallback.onAttachment(attachment);
                                                                     }
                                                                     if (done != null) {
                                                                         done.run();
                                                                     }
                                                                 }

                                                                 @Override
                                                                 public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                                                                     // A response sets status 3 and reports the
                                                                     // attachment.
                                                                     attachment.attachmentStatus = 3;
                                                                     if (JalverexChatStorageManager.this.messageCallbacks != null) {
                                                                         for (int i = 0; i < JalverexChatStorageManager.this.messageCallbacks.size(); i++) {
                                                                             JalverexCallbackCapsule capsule = JalverexChatStorageManager.this.messageCallbacks.get(i);

                                                                             JalverexChatStorageManager.JalverexChatMessageCallback cb = (JalverexChatStorageManager.JalverexChatMessageCallback) capsule.callback;
                                                                             if (cb != null) {
                                                                                 cb.onAttachment(attachment);
                                                                             }
                                                                         }
                                                                     }

                                                                     if (JalverexCore.manager().messageCallback != null) {
                                                                         JalverexCore.manager().messageCallback.onAttachment(attachment);
                                                                     }
                                                                     if (done != null) {
                                                                         done.run();
                                                                     }
                                                                 }
                                                             });
                                                         } else {
                                                             // The URL is already in the loader cache, so the
                                                             // status goes back to 3 and the attachment is
                                                             // reported at once without a request.
                                                             attachment.attachmentStatus = 3;
                                                             if (JalverexChatStorageManager.this.messageCallbacks != null) {
                                                                 for (int i = 0; i < JalverexChatStorageManager.this.messageCallbacks.size(); i++) {
                                                                     JalverexCallbackCapsule capsule = JalverexChatStorageManager.this.messageCallbacks.get(i);

                                                                     JalverexChatStorageManager.JalverexChatMessageCallback cb = (JalverexChatStorageManager.JalverexChatMessageCallback) capsule.callback;
                                                                     if (cb != null) {
                                                                         cb.onAttachment(attachment);
                                                                     }
                                                                 }
                                                             }

                                                             if (JalverexCore.manager().messageCallback != null) {
                                                                 JalverexCore.manager().messageCallback.onAttachment(attachment);
                                                             }
                                                             if (done != null) {
                                                                 done.run();
                                                             }
                                                         }
                                                     }
                                                 }

            );
            return;

        } else {
            // Attachments outside the type 1, status 3 case are reported with their status
            // unchanged.
            if (self.messageCallbacks != null) {
                for (int i = 0; i < self.messageCallbacks.size(); i++) {
                    JalverexCallbackCapsule capsule = self.messageCallbacks.get(i);

                    JalverexChatStorageManager.JalverexChatMessageCallback cb = (JalverexChatStorageManager.JalverexChatMessageCallback) capsule.callback;
                    if (cb != null) {
                        cb.onAttachment(attachment);
                    }
                }
            }

            if (JalverexCore.manager().messageCallback != null) {
                JalverexCore.manager().messageCallback.onAttachment(attachment);
            }

        }
        if (done != null) {
            done.run();
        }
    }

    void updateAttachment(JalverexAttachment attachment, String contactId) {
        _updateAttachment(attachment, contactId);
    }


    /**
     * Replaces the newest session entry that isSameAttachment matches, first in the list and then
     * in the cache by elementID. It needs a non-null session list, which manageAttachment has
     * already checked before it calls updateAttachment.
     */
    void _updateAttachment(JalverexAttachment updatedAttachment, String contactId) {
        JalverexAttachment oldAttachment = null;

        for (int index = this.messages.size() - 1; index >= 0; index--) {
            JalverexChatObject entry = this.messages.get(index);
            if (entry instanceof JalverexAttachment) {
                JalverexAttachment tr = (JalverexAttachment) entry;
                if (tr.isSameAttachment(updatedAttachment)) {
                    oldAttachment = tr;
                    break;
                }
            }
        }
        if (oldAttachment != null) {
            this.update(oldAttachment, updatedAttachment, contactId, true);
        }
    }


    /**
     * Empties the session state and the stored history; the three lists are set to null and
     * rebuilt lazily. ignoredMessageIds, pendingAcks, conversations and the registered callbacks
     * are kept.
     */
    public void clearHistory() {
        JalverexLog.VDLog("Clearing storage manager History");
        if (this.messages != null) {
            this.messages.clear();
            this.messages = null;
        }
        if (this.contactIdsInMessages != null) {
            this.contactIdsInMessages.clear();
            this.contactIdsInMessages = null;
        }
        if (this.notifiedMessageIds != null) {
            this.notifiedMessageIds.clear();
            this.notifiedMessageIds = null;
        }

        this.clearStorageCache();
    }

    /**
     * Stores null under "chatHistory" and drops both in-memory forms, so the next read goes back
     * to storage.
     */
    public void clearStorageCache() {
        JalverexLog.VDLog("StorageManager removing local storage");
        JalverexConfigurationManager.manager().saveString(null, "chatHistory", false);
        this.loadedCache = null;
        this.previousTranscripts = null;
    }

    /**
     * Sends the typing state to every registered callback and to the core callback; nothing is
     * stored.
     */
    public void manageComposingState(boolean isTyping) {
        if (this.messageCallbacks != null) {
            for (int i = 0; i < this.messageCallbacks.size(); i++) {
                JalverexCallbackCapsule capsule = this.messageCallbacks.get(i);

                JalverexChatStorageManager.JalverexChatMessageCallback cb = (JalverexChatStorageManager.JalverexChatMessageCallback) capsule.callback;
                if (cb != null) {
                    cb.onIsTypingEvent(isTyping);
                }
            }
        }
        if (JalverexCore.manager().messageCallback != null) {
            JalverexCore.manager().messageCallback.onIsTypingEvent(isTyping);
        }
    }


    /**
     * Puts or removes the contact's transcript in loadedCache itself, creating a map only when
     * loadedCache is null. It does not read storage, so callers load the cache first. A null
     * contactId gives a new empty map, which saveToCache then stores in place of the whole cache.
     */
    HashMap<String, ArrayList<JalverexChatObject>> updateCacheContainer(ArrayList<JalverexChatObject> transcript, String contactId) {
        HashMap<String, ArrayList<JalverexChatObject>> cache;
        if (contactId != null) {
            cache = this.loadedCache;
            if (cache == null) {
                cache = new HashMap<>();
            }

            if (transcript != null) {
                cache.put(contactId, transcript);
            } else {
                cache.remove(contactId);
            }

            return cache;
        } else {
            return new HashMap<>();
        }
    }

    /**
     * Appends one object to the contact's stored transcript unless it is already there, then
     * saves. getLocalCache both loads storage when needed and supplies the copy that is extended.
     */
    void cacheObject(JalverexChatObject obj, String contactId) {
        JalverexLog.VELog("cacheObj " + obj.elementID + " " + contactId);

        ArrayList<JalverexChatObject> transcript = this.getLocalCache(contactId);
        ArrayList<JalverexChatObject> newTranscript = new ArrayList<JalverexChatObject>();

        if (isAlreadyThere(transcript, obj)) {
            JalverexLog.VDLog("cacheObj transcript already here, skipping" + obj);
            return;
        }

        if (transcript != null) {
            newTranscript.addAll(transcript);
            JalverexLog.VDLog("cacheObj current transcript" + transcript);
        }
        newTranscript.add(obj);

        this.saveToCache(newTranscript, contactId);
    }

    /**
     * Puts the transcript into loadedCache, or removes the contact when transcript is null. It
     * then rewrites the whole "chatHistory" string from every contact's transcript, so each call
     * serializes all cached history.
     */
    void saveToCache(ArrayList<JalverexChatObject> transcript, String contactId) {
        if (transcript != null)
            JalverexLog.VDLog("saveToCache " + contactId + " " + transcript.size());
        else
            JalverexLog.VDLog("saveToCache " + contactId + " null");


        this.loadedCache = this.updateCacheContainer(transcript, contactId);
        JSONObject json = new JSONObject();

        // The keys are walked over a copy of the map.
        HashMap<String, ArrayList<JalverexChatObject>> cacheCopy = new HashMap<>(loadedCache);
        for (String key : cacheCopy.keySet()) {
            JSONArray msgsArray = getJsonArrayFromMessages(cacheCopy, key);
            if (msgsArray != null) {
                JalverexUtils.putJSONArray(json, key, msgsArray);
            }
        }

        String jsonString = json.toString();
        JalverexConfigurationManager.manager().saveString(null, "chatHistory", false);
        JalverexConfigurationManager.manager().saveString(jsonString, "chatHistory", false);
        JalverexLog.VDLog("saveToCache done " + jsonString.length());
    }

    /**
     * Removes the contact's transcript from loadedCache and from storage.
     */
    void removeCache(String contactId) {
        this.saveToCache(null, contactId);
    }

    /**
     * Replaces the newest cached entry whose elementID matches oldObj case-insensitively, then
     * saves; with no match nothing is written. A cached JalverexBotMessage is never swapped for
     * newObj. It keeps its place and instead gains each ack of oldObj it does not already hold.
     */
    void replaceObjectInCache(JalverexChatObject oldObj, JalverexChatObject newObj, String contactId) {
        if (oldObj == null) return;

        ArrayList<JalverexChatObject> transcript = this.getLocalCache(contactId);
        ArrayList<JalverexChatObject> newTranscript = new ArrayList<JalverexChatObject>();
        if (transcript != null) {
            newTranscript.addAll(transcript);
        }

        int found = -1;
        JalverexChatObject entry;
        for (int index = newTranscript.size() - 1; index >= 0; index--) {
            entry = newTranscript.get(index);
            if (entry.elementID.equalsIgnoreCase(oldObj.elementID)) {
                found = index;

                if (entry instanceof JalverexBotMessage) {
                    if (oldObj.acks != null) {
                        for (JalverexChatAck ack : oldObj.acks) {
                            if (entry.acks == null || !entry.acks.contains(ack)) {
                                entry.addAck(ack);
                            }
                        }
                    }
                    newObj = entry;
                }
                break;
            }
        }

        if (found >= 0) {
            newTranscript.set(found, newObj);
            this.saveToCache(newTranscript, contactId);
        }
    }


    /**
     * Loads from cache when the contact is missing. An empty transcript is created only when the
     * contact is the current Jalverex contact; otherwise the result can be null.
     */
    public JalverexContactTranscript getPreviousTranscript(String contactId, String conversationId) {
        // A full reload happens when the map is missing or has no entry for this contact. The
        // reload rebuilds the map from the cache, so a transcript created below for another
        // contact is lost if it was never stored.
        if (this.previousTranscripts == null || this.previousTranscripts.get(contactId) == null) {
            this.loadPreviousTranscripts();
        }
        if (this.previousTranscripts.get(contactId) == null) {
            if (Jalverex.getContact() != null && Jalverex.getContact().contactID.equalsIgnoreCase(contactId)) {
                JalverexContactTranscript transcript = new JalverexContactTranscript();
                transcript.contactID = contactId;
                transcript.conversationID = conversationId;
                this.previousTranscripts.put(contactId, transcript);
                JalverexLog.VDLog("getPreviousTranscript created new" + this.previousTranscripts.get(contactId));
            }
        }
        JalverexLog.VDLog("getPreviousTranscript " + this.previousTranscripts.get(contactId));
        return this.previousTranscripts.get(contactId);
    }

    /**
     * Builds a fresh map with one transcript per cached contact and sets only contactID;
     * conversationID stays as transcriptFromObjectArray left it.
     */
    void loadPreviousTranscripts() {
        JalverexLog.VDLog("loadPreviousTranscript called");
        this.previousTranscripts = new HashMap<String, JalverexContactTranscript>();

        HashMap<String, ArrayList<JalverexChatObject>> cacheTranscripts = getLocalCacheForTranscripts();
        if (cacheTranscripts != null) {
            for (String contactId : cacheTranscripts.keySet()) {
                ArrayList<JalverexChatObject> msgs = cacheTranscripts.get(contactId);
                if (msgs != null) {
                    JalverexContactTranscript transcript = JalverexContactTranscript.transcriptFromObjectArray(msgs);
                    transcript.contactID = contactId;
                    this.previousTranscripts.put(contactId, transcript);
                }
            }
        }
    }

    /**
     * Puts the transcript into the map. Storage is written only when the contact had no transcript
     * before, and then every transcript in the map is saved. Replacing an existing transcript
     * changes memory only.
     */
    public void setPreviousTranscript(String contactId, JalverexContactTranscript transcript) {
        if (contactId == null) return;
        if (transcript == null) return;

        // Loading first means a later storePreviousTranscripts writes the already stored
        // transcripts back along with the new one, instead of only this one.
        if (this.previousTranscripts == null) {
            this.loadPreviousTranscripts();
        }
        boolean isNew = this.previousTranscripts.get(contactId) == null;
        this.previousTranscripts.put(contactId, transcript);

        if (isNew) {
            this.storePreviousTranscripts();
        }
    }

    /**
     * Calls saveToCache once per contact, and each call rewrites the full string. Example: three
     * transcripts cause three full writes, the last holding all three.
     */
    void storePreviousTranscripts() {
        if (this.previousTranscripts != null) {
            for (String contactId : this.previousTranscripts.keySet()) {
                JalverexContactTranscript transcript = this.previousTranscripts.get(contactId);
                if (transcript != null) {
                    this.saveToCache(transcript.getMessages(), contactId);
                }
            }
        }
    }


    /**
     * onNewMessage and onSendMessage are called from manageMessage, and onNewPresence from
     * managePresence. onAckReceived comes from manageChatAck, onAttachment from manageAttachment
     * and onIsTypingEvent from manageComposingState. The same methods are called on the core
     * messageCallback.
     */
    public interface JalverexChatMessageCallback {
        void onNewMessage(JalverexMessage message);

        void onNewPresence(JalverexPresence presence);

        void onAckReceived(JalverexChatAck ack);

        void onAttachment(JalverexAttachment attachment);

        void onSendMessage(JalverexMessage message);

        void onIsTypingEvent(boolean isTyping);
    }

    /**
     * Receives a copy of the session list after a history load, through notifyHistoryLoaded.
     */
    public interface JalverexHistoryLoadedCallback {
        void onHistoryLoaded(ArrayList<JalverexChatObject> messages);
    }
}
