/*
 * Keeps the chat transcript for the current contact as an in-memory list of messages and
 * presences, mirrored into a single "chatHistory" preference as JSON holding a "chat" array and
 * the owning "contactID". New items come in through manageMessage and managePresence, which run on
 * a private background queue, add the item via add and then notify the registered callback. Live
 * items are written through persist, which rewrites the whole stored array each time, while items
 * from history are only put in memory. retrieve and loadHistory rebuild the list from storage by
 * replaying each stored entry through the same manage methods with fromHistory set.
 */
package com.jalverex.sdk.internal.managers;

import com.jalverex.sdk.Jalverex;
import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.JalverexBackgroundQueue;
import com.jalverex.sdk.internal.JalverexLog;
import com.jalverex.sdk.model.JalverexAgent;
import com.jalverex.sdk.model.JalverexChatObject;
import com.jalverex.sdk.model.JalverexMessage;
import com.jalverex.sdk.model.JalverexPresence;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JalverexChatStorageManager {
    /**
     * Created lazily; manager() also calls init, so the list and queue exist before first use.
     */
    private static JalverexChatStorageManager sInstance = null;
    /**
     * Transcript in arrival order; retrieve and clearHistory replace it with a new list, so a list
     * obtained earlier from getMessages may no longer be the one in use.
     */
    private ArrayList<JalverexChatObject> messages;
    /**
     * Loading, moving and managing items are dispatched onto this queue.
     */
    private JalverexBackgroundQueue backgroundQueue;
    private JalverexChatMessageCallback messageCallback = null;
    
    public static JalverexChatStorageManager manager() {
        if (sInstance == null) {
            sInstance = new JalverexChatStorageManager();
            sInstance.init();
        }
        return sInstance;
    }
    
    public void init() {
        messages = new ArrayList<JalverexChatObject>();
        backgroundQueue = new JalverexBackgroundQueue();
    }
    
    public void setMessageCallbacks(JalverexChatMessageCallback callback) {
        messageCallback = callback;
    }
    
    /**
     * Returns the live list itself, so changes made through it affect what persist writes next.
     */
    public List<JalverexChatObject> getMessages() {
        return messages;
    }
    
    public void loadHistory(final String contactID) {
        JalverexUtils.dispatch_async(new Runnable() {
            @Override
            public void run() {
                retrieve(contactID);
            }
        }, backgroundQueue);
    }
    
    /**
     * Re-tags the stored history of contact from as belonging to contact to, keeping the array
     * unchanged; nothing happens when to is null or retrieveMessages finds no history for from.
     * The in-memory list is not touched.
     */
    public void moveHistory(final String from, final String to){
    	JalverexUtils.dispatch_async(new Runnable() {
            @Override
            public void run() {
                if(to == null) return;
            	JalverexLog.VDLog("moving history messages...");
                JSONArray messageArray = retrieveMessages(from);
                if (messageArray != null) {
                    JSONObject json = new JSONObject();
                    JalverexUtils.putJSONArray(json, "chat", messageArray);
                    JalverexUtils.putJSONString(json, "contactID", to);
                    String jsonString = json.toString();
                    // A null string removes the key in SharedPreferences, then the new JSON is
                    // committed; persist writes the key in the same two steps.
                    JalverexConfigurationManager.manager().saveString(null, "chatHistory");
                    JalverexConfigurationManager.manager().saveString(jsonString, "chatHistory");
                }
            }
        }, backgroundQueue);
    	
    }
    
    /**
     * Runs on the caller's thread, although the manage calls it makes queue their work, so the
     * list fills in after this returns.
     */
    public void retrieve(String contactID) {
        JalverexLog.VDLog("Retrieving messages...");
        JSONArray messageArray = retrieveMessages(contactID);
        if (messageArray != null) {
            // A fresh list is created before replay, so items added by the queued manage calls go
            // into it rather than the old one.
            messages = new ArrayList<JalverexChatObject>();
            for (int i = 0; i < messageArray.length(); i++) {
                JSONObject jsonObject = (JSONObject) JalverexUtils.getObjectFromJSONArray(messageArray, i);
                String type = JalverexUtils.getJSONString(jsonObject, "type");
                // Stored "type" values are compared with Class.toString(), which yields "class "
                // followed by the full class name; entries with any other type are skipped.
                if (type.equalsIgnoreCase(JalverexMessage.class.toString())) {
                    JalverexMessage msg = new JalverexMessage(jsonObject);
                    manageMessage(msg, true);
                }
                else if (type.equalsIgnoreCase(JalverexPresence.class.toString())) {
                    JalverexPresence presence = new JalverexPresence(jsonObject);
                    JalverexAgent agent = presence.agent;
                    managePresence(presence, true);
                }
            }
        } else if (messages != null) {
            for (int i = 0; i < messages.size(); i++) {
                Object msg = messages.get(i);
                if (msg != null) {
                    if (msg.getClass().toString().equalsIgnoreCase(JalverexMessage.class.toString())) {
                        manageMessage((JalverexMessage) msg, true);
                    }
                    else if (msg.getClass().toString().equalsIgnoreCase(JalverexPresence.class.toString())) {
                        managePresence((JalverexPresence) msg, true);
                    }
                }
            }
        }
    }
    
    /**
     * Returns the stored chat array only when the saved contactID equals contactID ignoring case;
     * a null contactID, missing or unparsable JSON, or another contact's history all give null.
     */
    public JSONArray retrieveMessages(String contactID){
    	JalverexLog.VDLog("retrieving Messages...");
    	String jsonString = JalverexConfigurationManager.manager().getString("chatHistory");
    	if(jsonString != null){
    		JSONObject json = null;
            try {
                json = new JSONObject(jsonString);
            } catch (JSONException e) {
                // unreadable history is treated as no history
            }
            if (json != null) {
                JSONArray messageArray = JalverexUtils.getJSONArray(json, "chat");
                String jsonContactID = JalverexUtils.getJSONString(json, "contactID");
                if (contactID != null && contactID.equalsIgnoreCase(jsonContactID) && messageArray != null) {
                    return messageArray;
                }
            }
    	}
    	return null;
    }
    
    public void persist() {
        persist(messages);
    }
    
    /**
     * Uses the current contact's contactID; with no contact the next overload drops the object.
     */
    public void persist(JalverexChatObject obj) {
    	String contactID = null;
    	if(Jalverex.getContact() != null)
    		contactID = Jalverex.getContact().contactID;
    	persist(obj,contactID);
    }
    
    /**
     * Does nothing when contactID is null, not even the in-memory add. Otherwise it appends obj
     * and rewrites the whole "chatHistory" value from every item in the list, so each call costs
     * in proportion to the transcript length.
     */
    public void persist(JalverexChatObject obj, String contactID) {
    	if(contactID == null) return;
        // Objects are matched by elementID ignoring case, or as an object the list already holds;
        // other objects with a null elementID never count as duplicates.
        if(isAlreadyThere(messages, obj) || messages.contains(obj)) {
            return;
        }
        JalverexLog.VDLog("persisting messages...");
        messages.add(obj);
        
        JSONArray cache = getJsonArrayFromMessages();
        JSONObject json = new JSONObject();
        JalverexUtils.putJSONArray(json, "chat", cache);
        JalverexUtils.putJSONString(json, "contactID", contactID);
        String jsonString = json.toString();
        JalverexConfigurationManager.manager().saveString(null, "chatHistory");
        JalverexConfigurationManager.manager().saveString(jsonString, "chatHistory");
        
    }
    
    /**
     * Serialises each item through its jsonObject and stamps a "type" field from className, which
     * retrieve later compares with the model class names.
     */
    public JSONArray getJsonArrayFromMessages() {
        JSONArray array = new JSONArray();
        for (int i = 0; i < messages.size(); i++) {
            JalverexChatObject obj = messages.get(i);
            JSONObject jsonObj = obj.jsonObject();
            JalverexUtils.putJSONString(jsonObj, "type", obj.className());
            array.put(jsonObj);
        }
        return array;
    }
    
    /**
     * Matches on the "elementID" field ignoring case, so a stored "ab" matches a searched "AB";
     * when either side lacks the field, the pair never matches.
     */
    public boolean isAlreadyThere(JSONArray collection, JSONObject object) {
        if (collection == null) return false;
        if (object == null) return false;
        
        String elementID = JalverexUtils.getJSONString(object, "elementID");
        for (int i = 0; i < collection.length(); i++) {
            JSONObject collectionObject = (JSONObject) JalverexUtils.getObjectFromJSONArray(collection, i);
            String id = JalverexUtils.getJSONString(collectionObject, "elementID");
            if (elementID != null && id != null && elementID.equalsIgnoreCase(id)) return true;
        }
        return false;
    }
    
    /**
     * Same rule as the JSON overload, applied to the objects' elementID fields.
     */
    public boolean isAlreadyThere(ArrayList<JalverexChatObject> collection, JalverexChatObject object) {
        if (collection == null) return false;
        if (object == null) return false;
        
        String elementID = object.elementID;
        for (int i = 0; i < collection.size(); i++) {
            JalverexChatObject collectionObject = collection.get(i);
            String id = collectionObject.elementID;
            if (elementID != null && id != null && elementID.equalsIgnoreCase(id)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * contactID is read once, so every object in the batch is stored under the same contact.
     */
    public void persist(List<JalverexChatObject> objects) {
        String contactID = null;
        if (Jalverex.getContact() != null) contactID = Jalverex.getContact().contactID;
        for (int i = 0; i < objects.size(); i++) {
            persist(objects.get(i), contactID);
        }
    }
    
    public void add(JalverexChatObject object, boolean fromHistory) {
        // If the list is null, it is created again here.
        if (messages == null) messages = new ArrayList<JalverexChatObject>();
        // A duplicate by elementID stops here without logging or storing.
        if (isAlreadyThere(messages, object)) return;
        
        if (object instanceof JalverexMessage) {
            JalverexMessage m = (JalverexMessage) object;
            // Logging dereferences timestamp, and agent for presences, so these must be set on any
            // object passed here.
            JalverexLog.VDLog("ChatStorage [ MESSAGE |  " + (fromHistory ? "H" : "NOT_H") + " ] " + m.messageText + " ts:" + m.timestamp.getTime() + " id:" + m.elementID);
        }
        if (object instanceof JalverexPresence) {
            JalverexPresence p = (JalverexPresence) object;
            JalverexLog.VDLog("ChatStorage [ PRESENCE |  " + (fromHistory ? "H" : "NOT_H") + " ] " + p.agent.name + " ts:" + p.timestamp.getTime() + " id:" + p.elementID);
        }
        
        // Live items go through persist, which adds them to memory and to storage, and with no
        // current contact drops them entirely; history items are only appended in memory because
        // they are already stored.
        if (!fromHistory) {
            persist(object);
        }else{
            messages.add(object);
        }
    }
    
    /**
     * Memory only; the stored history still holds the object until the next persist rewrites it
     * from the list.
     */
    public void remove(JalverexChatObject object) {
        if (messages != null) {
            messages.remove(object);
        }
    }
    
    // Messages
    
    public void manageMessage(final JalverexMessage message, final boolean fromHistory) {
        if (message == null) {
            return;
        }
        // The callback fires after add even when add skipped a duplicate: onSendMessage for
        // outgoing messages and onNewMessage otherwise.
        final JalverexChatStorageManager self = this;
        JalverexUtils.dispatch_async(new Runnable() {
            @Override
            public void run() {
                self.add(message, fromHistory);
                if(self.messageCallback != null){
                    if(message.isOutgoing) self.messageCallback.onSendMessage(message);
                    else self.messageCallback.onNewMessage(message);
                }
            }
        }, backgroundQueue);
    }
    
    /**
     * Runs synchronously on the caller's thread, unlike the queued loaders, and removes the stored
     * key.
     */
    public void clearHistory(){
    	JalverexLog.VDLog("Clearing History");
    	messages = new ArrayList<JalverexChatObject>();
    	JalverexConfigurationManager.manager().saveString(null, "chatHistory");
    }
    
    // Presences
    
    public void managePresence(final JalverexPresence presence, final boolean fromHistory) {
        if (presence == null) {
            return;
        }
        final JalverexChatStorageManager self = this;
        JalverexUtils.dispatch_async(new Runnable() {
            @Override
            public void run() {
                // Any ONLINE presence, live or from history, makes its agent the contact's current
                // agent before the duplicate check below.
                if (presence.type == JalverexPresence.ONLINE) {
                    JalverexAPIManager.manager().contact().setAgent(presence.agent);
                }
                boolean ignore = false;
                // Live presences only: the newest presence in the list is found, and if it is
                // ONLINE with the same non-null agent name, the new presence is neither stored nor
                // reported, whatever its own type. For example, if the last presence is ONLINE
                // from agent "A", a new one from "A" is dropped and one from "B" is added.
                if(!fromHistory){
                    JalverexPresence lastPresence = null;
                    if (messages != null) {
                        for (int i = messages.size() - 1; i >= 0; i--) {
                            JalverexChatObject obj = messages.get(i);
                            if (obj instanceof JalverexPresence) {
                                lastPresence = (JalverexPresence) obj;
                                break;
                            }
                        }
                    }
                    if (lastPresence != null && lastPresence.type == JalverexPresence.ONLINE) {
                        JalverexAgent lastAgent = lastPresence.agent;
                        JalverexAgent currentAgent = presence.agent;
                        if (lastAgent != null && lastAgent.name != null && currentAgent != null && currentAgent.name != null && lastAgent.name.equals(currentAgent.name)) {
                            ignore = true;
                        }
                    }
                }
                if (!ignore) {
                    self.add(presence, fromHistory);
                }
                if (self.messageCallback != null && !ignore) {
                    self.messageCallback.onNewPresence(presence);
                }
            }
        }, backgroundQueue);
        
    }
    
    /**
     * Not queued, so the typing callback runs on the caller's thread.
     */
    public void manageComposingState(boolean isTyping) {
        if(messageCallback != null) messageCallback.onIsTypingEvent(isTyping);
    }
    // Callbacks
    
    public interface JalverexChatMessageCallback {
        /**
         * onNewMessage, onSendMessage and onNewPresence are invoked from the background queue;
         * onIsTypingEvent runs on the thread that calls manageComposingState.
         */
        public void onNewMessage(JalverexMessage message);
        public void onNewPresence(JalverexPresence presence);
        public void onSendMessage(JalverexMessage message);
        public void onIsTypingEvent(boolean isTyping);
    }
}
