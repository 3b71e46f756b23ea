package com.jalverex.sdk.internal;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.LruCache;

import com.jalverex.sdk.Jalverex;
import com.jalverex.sdk.JalverexContact;
import com.jalverex.sdk.JalverexOptions;
import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.image.JalverexImageLoader;
import com.jalverex.sdk.internal.requests.JalverexJSONArrayRequest;
import com.jalverex.sdk.internal.requests.JalverexJSONObjectRequest;
import com.jalverex.sdk.internal.requests.JalverexMultipartJSONObjectRequest;
import com.jalverex.sdk.model.JalverexContactInfo;
import com.jalverex.sdk.model.JalverexContactTranscript;
import com.jalverex.sdk.model.JalverexConversation;
import com.jalverex.sdk.model.JalverexCustomerToken;
import com.jalverex.sdk.model.JalverexPendingCustomerTokenSetting;
import com.jalverex.sdk.model.chat.JalverexAttachment;
import com.jalverex.sdk.model.chat.JalverexChatObject;
import com.jalverex.sdk.model.datacollection.JalverexDataCollection;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * [Internal] Here we do the heavy lifting 
 *
 */
public class JalverexAPIManager
{
	    private JalverexContact currentContact;
	    private JalverexConversation currentConversation;
    
    public JalverexContact contact()
    {
        return currentContact;
    }
    
    public JalverexConversation conversation()
    {
        return currentConversation;
    }
    
    /**
     * Set the current contact. If the contact was resumed from a conversation, that conversation becomes the current one.
     * @param contact
     */
    public void setContact(JalverexContact contact) 
    {
    	currentContact = contact;
    	if (currentContact != null && currentContact.isResumedFromConversation)
    	{
    		String convId = currentContact.conversationID;
    		setCurrentConversation(convId);
    		}
    	else 
    	{
    		setCurrentConversation(null);
    		}
    	}
    
    /**
     * Set the conversation that is currently connected to the whole chat system.
     * @param conversationId
     */
    public void setCurrentConversation(String conversationId)
    {
        currentConversation = JalverexChatStorageManager.manager().getConversation(conversationId);
        JalverexLog.VDLog("setConversation " + conversationId + currentConversation);
    }
    
    /**
     * Lazily created by manager() and cleared by stop(), so the next manager() call after stop()
     * builds and initialises a fresh instance.
     */
    private static JalverexAPIManager sInstance; 
	/**
	 * Gets the shared instance.
	 * 
	 * @return An instance of <code>JalverexAPIManager</code>
	 */
	public static synchronized JalverexAPIManager manager()
	{
    	// The method is synchronized, so concurrent first calls cannot create two instances.
    	// init() runs before the instance is returned, so callers never see it uninitialised
    	// unless init() bailed out for lack of an Application.
    	if( sInstance == null )
    	{
    		sInstance = new JalverexAPIManager();
    		sInstance.init();
    	}
    
		return sInstance;
    }
    
    /**
     * Release the shared instance
     */
    public void stop()
    {
    	this.stopMediaFetcher();
    	this.stopWidgetLogger();
        this.stopConversationChecker();
        this.stopWaitingForToken();
    	
    	// terminate(true) runs before currentConversation and sInstance are cleared, so the
    	// contact can still reach this manager while it shuts down.
    	if (this.currentContact != null) this.currentContact.terminate(true);
    	
    	this.currentConversation = null;
    	// Only the static reference is dropped. Anyone still holding this object keeps a stopped
    	// manager whose timers are cancelled, while its request queue and background queue are
    	// left as they are.
    	sInstance = null;
    }
    
    private boolean mIsCreatingContact = false;
    
    private RequestQueue mRequestQueue = null;
    private ImageLoader mImageLoader = null;
    private ImageLoader.ImageCache mImageCache = null;
    
    private Timer mediaTimer = null;
    private Timer widgetLoggerTimer = null;
    private Timer waitForTokenTimer = null;
    private Timer conversationCheckTimer = null;
    private JalverexBackgroundQueue backgroundQueue;
    
    private JalverexCustomerToken customerToken;
    
    /**
     * In seconds. The value is multiplied by 1000 when scheduled, so 20 gives one availability
     * poll every 20 000 ms.
     */
    private long mediaTimerDelay = 20;
    /**
     * In seconds. The conversation checker polls every 10 × 1000 = 10 000 ms.
     */
    private long conversationTimerDelay = 10;
    
    /**
     * Server time compared to device time.
     */
    public long serverTimeDiff = 0;
    private boolean isRestoringContactFromConversation = false;
    
    private boolean didInit = false;
    /**
     * The XMPP host specified in the campaign (or null if not set)
     */
    private String configXMPPHost = null;

    /**
     * List of contacts that have been closed (there's no point in trying to reconnect them, they have been closed by the user)
     */
    private ArrayList<String> closedContactIds = new ArrayList<String>();
    
    /**
     * The last conversation hash sent by persistence
     */
    public String lastConversationHash = null;
    
    private JalverexProactivityCallbacks proactivityCallbacks;
    
    private void init()
    {
        Application app = JalverexConfigurationManager.manager().getSharedApplication(); 
        // Without an Application there is no Context for Volley, so init() returns with didInit
        // still false. executeJalverexRequest then calls init() again on the next request.
        if( app == null || didInit ) return;
        
        Context context = app.getApplicationContext();
        
        mRequestQueue = Volley.newRequestQueue(context);
        
        mImageCache = new ImageLoader.ImageCache() {
            // Holds at most 10 bitmaps. LruCache counts entries here, not bytes, because sizeOf is
            // not overridden.
            private final LruCache<String, Bitmap>
                mCache = new LruCache<String, Bitmap>(10);
            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                mCache.put(url, bitmap);
            }
            @Override
            public Bitmap getBitmap(String url) {
                return mCache.get(url);
                }
            };
        mImageLoader = new JalverexImageLoader(mRequestQueue, mImageCache);        
        
        backgroundQueue = new JalverexBackgroundQueue("ApiManager Queue");
        didInit = true;
        
    }

    /**
     * Shortcut for {@link #destroyContact(boolean) destroyContact(true)}: hide and destroy the current contact,
     * delete the saved contact and set the pendingCustomerToken if any.
     */
    public void destroyContact()
    {
    	this.destroyContact(true);
    }

	/**
     * If there's a current contact, mark it as terminated and keep track of its contact ID
     * so that the same contact does not get reconnected in the future.
     * In any case, delete the saved contact.
     * This will effectively ensure that in case of reconnection  we will get a new contact.
     * The last action of this method is to set the pendingCustomerToken if any.
     * 
     * @param hide - Make the chat view disappear and clear the chat history.
     * @param keepHistory - Not used.
     */
    public void destroyContact(boolean hide, boolean keepHistory)
    {
        if( currentContact != null )
        {
        	((JalverexContactCore) currentContact).isTerminated = true;
        	
        	String contactId = currentContact.contactID;
        	if (contactId != null)
        	{
        		// Guards against a null list, because the field is non-final and could be
        		// replaced.
        		if (this.closedContactIds == null)
        		{
        			this.closedContactIds = new ArrayList<String>();
        			}
        		if (!this.closedContactIds.contains(contactId))
        		{
        			this.closedContactIds.add(contactId);
        			}
        		}
        	
        	
            if( hide )
            {
                currentContact.hideView(true);
                // The contact is cleared only when hide is true, so hasContact() stays true after
                // destroyContact(false).
                currentContact = null;
                
                // Clear history
                JalverexChatStorageManager.manager().clearHistory();
                }
            }
        
        // The open-chat flag, the saved contact and the pending token are always handled, even
        // when there was no current contact.
        JalverexConfigurationManager.manager().saveBoolean(false, 
                JalverexConfigurationManager.JalverexSDK_ConfigurationOpenChat, 
                false);
        
        // Make sure we delete any saved contact.
        JalverexConfigurationManager.manager().deleteSavedContact();
        
        // This must come last. It may restart the conversation checker, and that checker returns
        // early while Jalverex.getContact() is still non-null.
        this.setPendingCustomerToken();
        }
    
    /**
     * If there's a current contact, destroy it. This will effectively ensure that in case of reconnection 
     * we will get a new contact.
     * This is a shortcut for {@link #destroyContact(boolean, boolean) destroyContact(hide, false)}
     * @see #destroyContact()
     * @see #destroyContact(boolean, boolean)
     */
    public void destroyContact(boolean hide)
    {
        destroyContact(hide, false);
        }
    
    /**
     * Static check that never creates the singleton. It returns false when the manager was never
     * started or was stopped.
     */
    public static boolean _hasContact()
    {
    	if (sInstance == null) return false;
    	return manager().hasContact();
    	}
    
    /**
     * Checks if there is a contact.
     * @return Whether or not there is a live contact. True even if contact is disconnected.
     */
    public boolean hasContact()
    {
        return currentContact != null;
        }
    
    /**
     * Checks if there is an active connected contact
     * @return Whether or not there is a connected contact
     */
    public boolean hasActiveContact()
    {
        // Short-circuit evaluation already guarantees currentContact is non-null before
        // isConnected() is called.
        return hasContact() && (hasContact() ? currentContact.isConnected() : false);
        }
    
    /**
     * Checks if the contact creation is in progress.
     * @return Whether or not the contact creation is in progress.
     */
	public boolean isCreatingContact() {
		return mIsCreatingContact;
	}

	/**
     * The shared volley queue
     * @return The shared volley queue
     */
    public RequestQueue getNetworkRequestQueue()
    {
        return mRequestQueue;
    }
    
    /**
     * Image loader
     * @return The shared image loader
     */
    public ImageLoader getNetworkImageLoader()
    {
        return mImageLoader;
    }
    
    /**
     * Image cache
     * @return The shared image cache
     */
    public ImageLoader.ImageCache getNetworkImageCache()
    {
        return mImageCache;
    }
    
    /**
     * Asks the remote configuration.
     */
    public void asyncGetConfig()
    {
        String url = getURLString("config");
        JSONObject params = null;
        
        // A saved contact ID and VVCU from an earlier session are sent with the config request, so
        // the server can answer about that pending contact.
        String pendingContactID = JalverexConfigurationManager.getSavedContactID();
        String originalVVCU = JalverexConfigurationManager.getSavedContactVVCU();
        if (pendingContactID != null)
        {
            url += "?cid=" + pendingContactID;
            JalverexLog.VDLog("pendingCONTACT " + url);
            }
        
        if (originalVVCU != null)
        {
            if (params == null) params = new JSONObject();
            JalverexUtils.putJSONString(params, "vvcu", originalVVCU);
            JalverexLog.VDLog("pendingCONTACT originalvvcu " + url);
            }
        
        
        // Reset the pending chat/live chat.
        JalverexConfigurationManager.manager().saveRemoteConfigurationString(JalverexConfigurationManager.JalverexSDK_ConfigurationPendingChat, null);
        
        executeJalverexRequest(Method.GET, url, params, new JalverexResponse<Object>() {public void onSuccess(Object resData) {
            
            
        	
        	JSONObject responseObject = (JSONObject)resData;
            
            if (responseObject != null)
            {
                JalverexLog.VDLog("getAsyncConfig OK " + responseObject.toString());
                
                // Keys at the top level are stored by type. JSONObject values are handled only
                // when the key is "cfg" or "availableMedia"; any other object, and any value of
                // another type such as Long, Double or JSONArray, is ignored.
                Iterator<?> mainKeys = responseObject.keys();
                
                while( mainKeys.hasNext() ) {
                    String key = (String)mainKeys.next();
                    Object value = JalverexUtils.getObjectFromJSON(responseObject, key);
                    // getObjectFromJSON can return null for a boolean key, so the value is looked
                    // up again as a Boolean before the type dispatch. That fallback may also
                    // return null, in which case the key is skipped.
                    if (value == null)
                    {
                        Boolean bVal = JalverexUtils.getJSONBoolean(responseObject, key);
                        value = bVal;
                        }
                    if (value instanceof JSONObject)
                    {
                        JSONObject valueObject = (JSONObject)value;
                        
                        if (key.equalsIgnoreCase("cfg"))
                        {
                            Iterator<?> innerKeys = valueObject.keys();
                            while (innerKeys.hasNext())
                            {
                                String inKey = (String)innerKeys.next();
                                // Inner values are read as objects. A "theme" or "strings" entry
                                // that is not an object comes back null and is skipped by the
                                // instanceof checks.
                                JSONObject inValue = JalverexUtils.getJSONObject(valueObject, inKey);
                                
                                if (inKey.equalsIgnoreCase("theme"))
                                {
                                    if (inValue instanceof JSONObject)
                                    {
                                        Iterator<?> subKeys = inValue.keys();
                                        while (subKeys.hasNext())
                                        {
                                            String subKey = (String)subKeys.next();
                                            String subValue = JalverexUtils.getJSONString(inValue, subKey);
                                            
                                            // Theme entries are flattened into the same remote
                                            // configuration store as top-level strings. A theme
                                            // key can therefore overwrite a top-level key of the
                                            // same name, or be overwritten by it, depending on
                                            // iteration order.
                                            JalverexConfigurationManager.manager().saveRemoteConfigurationString(subKey, subValue);
                                            JalverexLog.VDLog("Configuration: " + subKey + " - " + subValue);
                                            }
                                        }
                                    }
                                else if (inKey.equalsIgnoreCase("strings"))
                                {
                                    if (inValue instanceof JSONObject)
                                    {
                                        Iterator<?> langKeys = inValue.keys();
                                        while (langKeys.hasNext())
                                        {
                                            String lang = (String)langKeys.next();
                                            JSONObject subValue = JalverexUtils.getJSONObject(inValue, lang);
                                            if (subValue instanceof JSONObject)
                                            {
                                                JSONObject langObject = subValue;
                                                Iterator<?> langStringKeys = langObject.keys();
                                                while (langStringKeys.hasNext())
                                                {
                                                    String _key = (String)langStringKeys.next();
                                                    String _value = JalverexUtils.getJSONString(langObject, _key);
                                                    
                                                    // Stored per language code, as lang → key → value.
                                                    JalverexConfigurationManager.manager().setRemoteString(lang, _key, _value);
                                                    JalverexLog.VDLog("Configuration Lang: " + lang + " -> "+ _key + " - " + _value);
                                                    }
                                                }
                                            }
                                    }
                                }
                            
                            }
                            }
                        else if (key.equalsIgnoreCase("availableMedia"))
                        {
                        	// Save the remote media configuration
                            Iterator<?> innerKeys = valueObject.keys();
                            while (innerKeys.hasNext())
                            {
                                String inKey = (String)innerKeys.next();
                                String inValue = JalverexUtils.getJSONString(valueObject, inKey);
                                
                                JalverexConfigurationManager.manager().saveRemoteMediaConfiguration(inKey, inValue);
                                }
                            }
                        
                        }
                    else if (value instanceof String)
                    {
                        String valueString = (String)value;
                        JalverexConfigurationManager.manager().saveRemoteConfigurationString(key, valueString);
                        }
                    else if (value instanceof Boolean)
                    {
                        Boolean valueBoolean = (Boolean)value;
                        JalverexConfigurationManager.manager().saveRemoteConfigurationString(key, valueBoolean.toString());
                        }
                    else if (value instanceof Integer)
                    {
                        Integer intValue = (Integer)value;
                        JalverexConfigurationManager.manager().saveRemoteConfigurationString(key, intValue.toString());
                        }
                    else if (value instanceof Float)
                    {
                        Float floatValue = (Float)value;
                        JalverexConfigurationManager.manager().saveRemoteConfigurationString(key, floatValue.toString());
                        }
                    }
                }
            
            // Read after the whole response has been stored, so the host from this response is
            // used for resumed contacts.
            JalverexAPIManager.this.configXMPPHost = JalverexConfigurationManager.manager().getConfigurationString("xmppHost", null);
            
			if (JalverexCore.manager().startCallback != null)
			{
			JalverexUtils.dispatch_async(new Runnable() {public void run() {
				// responseObject may be null here. mapResponseObjectForConfig returns an empty
				// object in that case.
				JalverexCore.manager().startCallback.onStartSuccess(mapResponseObjectForConfig(responseObject));
				}});
			}
            // This runs even when the response body was null. It marks the configuration as
            // fetched and starts the token wait, the conversation checker or the polling.
            manager().didFinishGettingConfiguration();
            JalverexCore._notifyConfigurationResult(true, null);
            }
            
        public void onFailure(com.android.volley.VolleyError error) 
        {
            String errorMessage;
            JalverexLog.VDLog("getAsyncConfig", "NOK " + error.toString());
            JalverexLog.VELog("Failed to download the configuration.");
            JalverexLog.VELog("Possible reasons:");
            JalverexLog.VELog("- Jalverex was started with wrong accountID and serviceID.");
            JalverexLog.VELog("- Jalverex servers are currently unreachable.");
   			JalverexLog.VELog("- The app package name is not the same as configured in the Campaign.");
            JalverexLog.VELog("- Your device is not connected to the Internet.");
            errorMessage = "Failed to download the configuration.";
            int statusCode = 0;
            JSONObject data = new JSONObject();
            Jalverex.JalverexStartCallback.JalverexStartErrorReason reason = Jalverex.JalverexStartCallback.JalverexStartErrorReason.UNKNOWN_ERROR;
            if (error.networkResponse != null)
            {
                errorMessage += " Status code: " + error.networkResponse.statusCode;
                statusCode = error.networkResponse.statusCode;
                
                if (error.networkResponse.data != null)
                {
                    String jsonString = null;
                    try
                    {
                        // The charset comes from the response headers and defaults to utf-8. An
                        // unknown charset leaves jsonString null and data stays an empty object.
                        jsonString = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers, "utf-8"));
                    	}
                    catch (UnsupportedEncodingException e)
                    {
                        jsonString = null;
                    	} 
                    
                    if (jsonString != null)
                    {
                        data = JalverexUtils.jsonObjectFromString(jsonString);
                        }
                    }
                
                // Only 412, 401 and 404 are mapped to specific reasons. Any other status, or no
                // response at all, is reported as UNKNOWN_ERROR.
                if (statusCode == 412)
                {
                	reason = Jalverex.JalverexStartCallback.JalverexStartErrorReason.CLOSED_OPENING_HOURS;
                    }
                else if (statusCode == 401)
                {
                	reason = Jalverex.JalverexStartCallback.JalverexStartErrorReason.WRONG_PACKAGE_NAME;
                	}
                else if( statusCode == 404 )
                {
                    reason = Jalverex.JalverexStartCallback.JalverexStartErrorReason.CAMPAIGN_NOT_FOUND;
                    }
                }
            
			if (JalverexCore.manager().startCallback != null)
			{
				// Captured as final copies so the Runnable can use them.
				final Jalverex.JalverexStartCallback.JalverexStartErrorReason finalReason = reason;
				final int finalStatusCode = statusCode;
                final JSONObject finalData = mapResponseObjectForConfig(data);
				JalverexUtils.dispatch_async(new Runnable() {public void run() {
	                JalverexCore.manager().startCallback.onStartError(finalReason, finalStatusCode, finalData);
                    }});
				}
            
            JalverexCore._notifyConfigurationResult(false, errorMessage);
            }
        
        });
        }

	/**
	 * Builds the object passed to the start callbacks, containing only "openingHours" and
	 * "timezone". They are read from "cfg" when present, otherwise from "data". A null input gives
	 * an empty object. When "cfg" is present, "data" is never read even if "cfg" lacks these keys.
	 */
	private JSONObject mapResponseObjectForConfig(JSONObject responseData) 
	{
		JSONObject out = new JSONObject();
		if (responseData != null)
		{
			JSONObject cfg = JalverexUtils.getJSONObject(responseData, "cfg");
			JSONObject data = JalverexUtils.getJSONObject(responseData, "data");
			JSONObject openingHours = null;
			String timezone = null;
			if (cfg != null)
			{
				openingHours = JalverexUtils.getJSONObject(cfg, "openingHours");
				timezone = JalverexUtils.getJSONString(cfg, "timezone");
				}
			else if (data != null)
			{
				openingHours = JalverexUtils.getJSONObject(data, "openingHours");
				timezone = JalverexUtils.getJSONString(data, "timezone");
				}
			
			JalverexUtils.putObjectToJSON(out, "openingHours", openingHours);
			JalverexUtils.putJSONString(out, "timezone", timezone);
			}
		return out;
		}

	public void startMediaFetcher()
    {
        // Clear any previous timer
        stopMediaFetcher();
        JalverexLog.VDLog("StartMediaFetcher....");
        
        // If the core is not started, it's useless to start the media timer.
        if (JalverexCore.manager().isStarted() == false)
        {
            return;
            }
        
    
        
        this.mediaTimer = new Timer();
        TimerTask doAsynchronousTask = new TimerTask() 
        {       
        	@Override
        	public void run() 
        	{
        		JalverexLog.VDLog("GetMedia", "Running....");
        		JalverexUtils._isMainThread("GetMedia - async - running");
        		manager().asyncGetMedia();
        		}
        	};
        // The first run is immediate, then the task repeats every mediaTimerDelay seconds. It runs
        // on the Timer thread, and asyncGetMedia hands the work to backgroundQueue.
        mediaTimer.schedule(doAsynchronousTask, new Date( System.currentTimeMillis() ), mediaTimerDelay*1000);
        }
    
    public void stopMediaFetcher()
    {
        if (mediaTimer != null)
        {
            mediaTimer.cancel();
            mediaTimer.purge();
            mediaTimer = null;
            }
        }
    
    
    /**
     * Start a timer that will check if there are conversations to be restored and then 
     * resume the first one if there is a zombie contact not connected.
     *
     * Note: this should be called only if we have a token
     */
    public void startConversationChecker()
    {
        // Clear any previous timer
        stopConversationChecker();
        
        // If the core is not started, it's useless to start the conversation checker.
        if (JalverexCore.manager().isStarted() == false)
        {
            return;
            }
        
        
        // All three conditions must hold. A token is needed to query conversations, no live
        // contact may exist, and the configuration must already be fetched. Otherwise the checker
        // is left stopped.
        if (customerToken == null || Jalverex.getContact() != null || didFetchConfiguration == false) return;
        
        // A separate queue from the manager's own backgroundQueue is created on every start, so
        // result handling does not wait behind requests.
        final JalverexBackgroundQueue backgroundQueue = new JalverexBackgroundQueue("Check Conversation Queue");
        
        // This object will perform all its work in the background queue
        final CheckConversationResultAction checkResultAction = new CheckConversationResultAction() {public void onConversations(final ArrayList<JalverexConversation> conversations) {
        	
            // Process the result on the background queue.
            JalverexUtils.dispatch_async(new Runnable() { public void run() {
                
                // Pick the first conversation.
                
                JalverexConversation conversation = (conversations != null && conversations.size() > 0 ? conversations.get(0) : null);
                
                // Consider that a contact either exist already locally or it could be restored from the API
                if (conversation != null)
                {
                	// Once a remote conversation exists, availability polling and widget logging
                	// stop. They are restarted only when a later check finds no conversation.
                	stopMediaFetcher();
                    stopWidgetLogger();
                    
                    // Save the loaded conversation
                    JalverexChatStorageManager.manager().saveConversation(conversation);
                    
                    // The conversation is saved and made current even when a live contact exists
                    // or a restore is under way. The early returns below only skip the resume.
                    JalverexAPIManager.manager().setCurrentConversation(conversation.conversationID);

                    String currentLiveContactId = (Jalverex.getContact() != null ? Jalverex.getContact().contactID : null);
                    if (currentLiveContactId != null) return;

                    // This check runs twice, here and inside the contact branch, so that a poll
                    // arriving during a slow transcript download does not start a second resume.
                    if (isRestoringContactFromConversation) return;

                    JalverexLog.VDLog("Checking conversation... result -> " + conversations);
                    	
                    // If we have a contactInfo we can restore
                    // ContactId we have to restore should NOT be inside the closedContactIds
                    if (conversation.currentContactInfo != null)
                    {
                    	if (isRestoringContactFromConversation) return;

                        // The user closed this contact earlier, so it is left alone and the
                        // checker keeps polling.
                        if (closedContactIds.contains(conversation.currentContactInfo.contactID)) return;
                    	
                    	isRestoringContactFromConversation = true;
                        // The checker is stopped before the blocking wait below, so no further
                        // polls arrive while the resume is in progress.
                        stopConversationChecker();
                        
                        // Make sure we have transcript of the closed contacts
                        ArrayList<JalverexContactInfo> transcriptsToPull = conversation.contactsInfoWithNoTranscript();
                        
                        try
                        {
                        	final CountDownLatch startSignal = new CountDownLatch(1);
                            // One count per missing transcript. With zero, await() returns at
                            // once. If any transcript callback never fires, this thread blocks
                            // forever and the isRestoringContactFromConversation flag stays true.
                            final CountDownLatch doneSignal = new CountDownLatch(transcriptsToPull.size());
                            final JalverexBackgroundQueue transcriptQueue = new JalverexBackgroundQueue("Jalverex Download transcript Queue");
                            
							JalverexUtils.dispatch_async(new Runnable() 
							{
	                            @Override
	                            public void run() 
	                            {
	                            	try 
	                            	{
										// The worker waits for startSignal, so no download begins
										// until both latches are ready.
										startSignal.await();
									} 
	                            	catch (InterruptedException e1) 
									{
										return;
									} 
	                                
									for (final JalverexContactInfo info : transcriptsToPull) 
	                            	{
	                            		info.getTranscript(new JalverexContactInfo.JalverexContactInfoTranscriptCallback() {
											public void onTranscript (JalverexContactTranscript transcript, boolean fromHistory)
											{
												doneSignal.countDown();
												}
											});
	                            		}
	                            	// The transcript queue is told to stop once every download has
	                            	// been requested, not after they finish. Completion is tracked
	                            	// by doneSignal.
	                            	transcriptQueue.requestStop();
	                                }
	                            }, transcriptQueue);
                            
                            // Start the downloads and wait for all the transcripts.
                            startSignal.countDown();
                            doneSignal.await();
                        	}
                        catch (InterruptedException e) 
                        	{/* We should not go here */}
                        
                    	// The resumed contact gets no key, which is why null is passed. The XMPP
                    	// host comes from the campaign configuration.
                    	JalverexContact resumedContact = new JalverexContact(conversation.currentContactInfo.contactID, configXMPPHost, null, conversation.currentContactInfo.customerExternalId);
                    	resumedContact.isResumed = true;
                    	resumedContact.isResumedFromConversation = true;
                    	resumedContact.conversationID = conversation.conversationID;
                    	resumedContact.originalVVCU = conversation.currentContactInfo.originalVVCU;
                    	resumedContact.currentAgent = conversation.currentContactInfo.currentAgent;
                    	// The flag is cleared only after resumeContact returns. Polls that arrive
                    	// in between are dropped by the checks above.
                    	resumeContact(resumedContact, true);
                    	isRestoringContactFromConversation = false;
                    	}
                    else
                    {
                        if (manager().proactivityCallbacks != null)
                        {
                            // Set just the (possibily) stored conversation. No contact
                            manager().proactivityCallbacks.onPersistence(conversation, null, false);
                            }
                    	}
                	}
            	else
            	{
            		manager().setCurrentConversation(null);
                    if (manager().proactivityCallbacks != null) manager().proactivityCallbacks.onPersistence(null, null, false);
    		        // Polling is restarted only if it is not already running, because this branch
    		        // repeats on every check that finds nothing.
    		        if (mediaTimer == null) startMediaFetcher();
    		        if (widgetLoggerTimer == null) startWidgetLogger();
            		}
                }}, backgroundQueue);
            }};
    	
        conversationCheckTimer = new Timer();
        TimerTask doAsynchronousTask = new TimerTask() 
        {       
            @Override
            public void run() 
            {
                // The token can be cleared by setPendingCustomerToken while the timer is live, so
                // each tick checks it again.
                if (customerToken == null) return;
                JalverexLog.VDLog("checkConversation", "Running....");
                JalverexUtils._isMainThread("checkConversation - async - running");
                
                String tok = null;
                // A failure to read the token leaves tok null. checkConversations then reports
                // success with null, which the result handler treats as "no conversation".
                try { tok = customerToken.getToken(); } catch (Exception e) { }
                
                manager().checkConversations(tok, new JalverexResponse<ArrayList<JalverexConversation>>() {
                	public void onSuccess(ArrayList<JalverexConversation> conversations) 
                	{
                		checkResultAction.onConversations(conversations);
            		}
            	@Override
                public void onFailure(VolleyError error) {}
            	});
                }
            };
        conversationCheckTimer.schedule(doAsynchronousTask, new Date( System.currentTimeMillis() ), conversationTimerDelay*1000);
        }
    
    public void stopConversationChecker()
    {
        if (conversationCheckTimer != null)
        {
            conversationCheckTimer.cancel();
            conversationCheckTimer.purge();
            conversationCheckTimer = null;
            }
        }
    
    
    /**
     * Start a timer that sends periodic information about the status of the tab (shown/hidden). Stop any previous timer.
     */
    public void startWidgetLogger()
    {
        stopWidgetLogger();
        
        try {
            this.widgetLoggerTimer = new Timer();
            TimerTask doAsynchronousTask = new TimerTask() 
            {       
                    @Override
                public void run() 
                    {
                    JalverexUtils._isMainThread("WidgetLogger");
                        // When a custom side tab or its hook logging is used, the state is read
                        // directly on the timer thread. The built-in tab is queried on the main
                        // thread.
                        if (JalverexCore.manager()._customSideTabHooksLogIsEnabled() || JalverexCore.manager()._isUsingCustomSideTab())
                        {
                            if (JalverexCore.manager()._customSideTabWasShowing())
                            {
                                // Event value "1" means the tab was showing and "0" means it was
                                // hidden.
                                asyncLogEvent("1");
                                }
                            else
                            {
                                asyncLogEvent("0");
                                }
                            }
                        else
                        {
                            JalverexUtils.dispatch_on_main_thread(new Runnable() {
                                @Override
                                    public void run() 
                                    {
                                    if (JalverexCore.manager().isShowingSideTab())
                                    {
                                    asyncLogEvent("1");
                                    }
                                else
                                    {
                                    asyncLogEvent("0");
                                    }
                                    }});
                        }
                    }
                };
            // Runs every 2 minutes, starting immediately.
            widgetLoggerTimer.schedule(doAsynchronousTask, new Date( System.currentTimeMillis() ), JalverexInternalValues.JalverexSideTabLoggingIntervalMillis);
            }
        catch (Exception e)
        {
            e.printStackTrace();
            }
        }
    
    public void stopWidgetLogger()
    {
        if (widgetLoggerTimer != null)
        {
            widgetLoggerTimer.cancel();
            widgetLoggerTimer.purge();
            widgetLoggerTimer = null;
        	}
        }
    
    public void stopWaitingForToken()
    {
        if (waitForTokenTimer != null)
        {
        	waitForTokenTimer.cancel();
        	waitForTokenTimer.purge();
        	waitForTokenTimer = null;
        	}    	
        }

  /**
   * If there is a push token, we send it now. Then, depending on the waitForToken option:
   * - No value specified (-1) or the customer token is already set: run the standard behaviour right away.
   * - waitForToken set with the WAIT_UNTIL_TOKEN_IS_SET value: do nothing, the app will set the token explicitly.
   * - waitForToken set with any other value: create a timer that runs the standard behaviour when the waiting expires.
   * Standard behaviour is: check for conversations (if there is a custom token) or start the mediaFetcher (if no custom token)
   */
  private boolean didFetchConfiguration = false;
  private boolean didSendPushToken = false;
    
  private void didFinishGettingConfiguration()
  {
      // Set the configuration has been downloaded
      didFetchConfiguration = true;

      // Set the push token
      String pushToken = JalverexConfigurationManager.manager().getString(JalverexConfigurationManager.JalverexSDK_ConfigurationPushToken);
      // The token was stored by sendPushToken while the configuration was not yet fetched.
      // didFetchConfiguration is now true, so this call sends it.
      if (pushToken != null) sendPushToken(pushToken);
      
      // WAIT_FOR_TOKEN is in milliseconds. -1 means no wait, the WAIT_UNTIL_TOKEN_IS_SET sentinel
      // means wait indefinitely, and any other value is a one-shot delay.
      long waitForTokenTimeoutMilliseconds = JalverexCore.manager().options.getNumber("WAIT_FOR_TOKEN", -1).longValue();
      if (waitForTokenTimeoutMilliseconds != -1L && customerToken == null)
      {
          if (waitForTokenTimeoutMilliseconds == JalverexOptions.WAIT_UNTIL_TOKEN_IS_SET.longValue())
          {
              JalverexLog.VELog("waitForToken set to JalverexOptions.WAIT_UNTIL_TOKEN_IS_SET, doing nothing till we wait for customer token");
              }
          else
          	{
              JalverexLog.VDLog("waitForToken: " + waitForTokenTimeoutMilliseconds);
              // Run the standard behaviour when the waiting expires
              waitForTokenTimer = new Timer();
              // One-shot task. For example, 5000 runs the standard behaviour after 5 seconds if no
              // token has arrived by then.
              waitForTokenTimer.schedule(doAfterWaitingForTokenTask(), waitForTokenTimeoutMilliseconds);
          	}
      	}
      else
      {
          // No particular settings or we got the token already. Start the standard behaviour
          _doAfterWaitingForToken();
          }
  }
  
  /**
   * Creates a new task to be executed when the timer is fired
   * @return The task running the standard behaviour and stopping the waiting timer
   */
  public TimerTask doAfterWaitingForTokenTask()
  {
      return new TimerTask() {
          public void run() {
              _doAfterWaitingForToken();
              // The timer is cancelled from inside its own task, which just releases it after this
              // single run.
              stopWaitingForToken();
              }
      };
  }
  
  /**
   * This is the standard behaviour: with a customer token, check for remote conversations; without
   * one, poll availability and log the widget state.
   */
  private void _doAfterWaitingForToken()
  {
      // If it's not been fetched, do nothing. This happens when the token is set before the configuration has been fetched.   	
      if (!didFetchConfiguration) return;  	

      JalverexLog.VDLog("JalverexApiManager", "doAfterWaitingForTokenTask running....");
      
      // With or without a token, if we have a token we have to do something
      if (customerToken != null)
      {
          // Check for an existing conversation for this contact.
          manager().startConversationChecker();
      	}
      else 
      {
          // We don't check for conversations 
          manager().startMediaFetcher();
          manager().startWidgetLogger();
      	}
      }
    

    /**
     * Contains the number of currently available chats.
     */
    private int numOfChats = 0;
    public int getNumberOfAvailableChats()
    {
		return numOfChats;
	}

	/**
     * Log an event with a value specified.
     * @param event
     */
    public void asyncLogEvent(final String event)
    {
        final JalverexAPIManager self = this;
        JalverexUtils.dispatch_async(new Runnable() { public void run() {
            // A null event is dropped on the background queue, so no request is made.
            if (event == null) return;
            String urlString = getURLString("log");
            urlString += "?ev=" + event;
            self.executeJalverexRequest(Method.GET, urlString, null, new JalverexResponse<Object>()
                {public void onSuccess(Object responseObject) {
                    JalverexLog.VDLog("EventLog -> OK");
					}
				public void onFailure(VolleyError error) {
					JalverexLog.VDLog("EventLog -> FAIL " + error.networkResponse);
					}
                });
            }}, backgroundQueue);
        }
    
    
	public void asyncGetMedia()
    {
		JalverexUtils.dispatch_async(new Runnable() {
	         public void run() {
	        	  _asyncGetMedia();
	        	  }}, backgroundQueue);
    	}
    
    private void _asyncGetMedia()
    {
        String urlString = JalverexConfigurationManager.manager().getConfigurationString(
                JalverexConfigurationManager.JalverexSDK_ConfigurationAgentAvailiability, null);
        if (urlString != null)
        {
            String baseURL = JalverexConfigurationManager.manager().getConfigurationString(
                    JalverexConfigurationManager.JalverexSDK_ConfigurationApiBaseURL, null);
            
            // The availability path is relative and is appended to the API base URL. This assumes
            // the base URL is configured whenever the availability path is.
            urlString = baseURL.concat(urlString);
        }
        else
        {
            urlString = JalverexConfigurationManager.manager().getConfigurationString(
                    JalverexConfigurationManager.JalverexSDK_ConfigurationMediaURL, null);
            
            if (urlString == null)
            {
                urlString = getURLString("state");
            }
            else
            {
                // The service ID is appended with '&' or '?', depending on whether the URL already
                // has a query string.
                if( urlString.contains("?") )
                {
                    urlString = urlString.concat("&");
                }
                else
                {
                    urlString = urlString.concat("?");
                }

                urlString = urlString.concat("service=" 
                        + JalverexCore.manager().getServiceID());
            }
        }

        executeJalverexRequest(Method.GET, urlString, null, new JalverexResponse<Object>()
                {public void onSuccess(Object resData) {
                    JSONObject responseObject = (JSONObject)resData;
                	JalverexUtils._isMainThread("Async Get Media Response");
                    JalverexLog.VDLog("asyncGetMedia", "OK " + responseObject.toString());
                	
                	// A value greater than 0 is reported as availability.
                	int chats = JalverexUtils.getNumberFromAgentAvailabilityPayload(responseObject, "chat");
                	manager().numOfChats = chats;
    				if (manager().proactivityCallbacks != null)
    				{
    					manager().proactivityCallbacks.notifyNewAgentAvailability(chats > 0, chats, responseObject);
    					}
                }

                public void onFailure(com.android.volley.VolleyError error) {

                    JalverexLog.VDLog("asyncGetMedia", "NOK " + error.toString());
                	// On failure the count is reset to 0 and a null payload is passed, as
                	// documented for the callback.
                	manager().numOfChats = 0;
    				if (manager().proactivityCallbacks != null)
    				{
    					manager().proactivityCallbacks.notifyNewAgentAvailability(false, 0, null);
    					}
                    }
                });
        }
    
    /**
     * Callbacks that allow asynchronous tasks performed somewhere in the code to notify the calling
     * module or part of the code. 
     *
     */
    public interface JalverexProactivityCallbacks {

        /**
         * Callback method that notifies when a new fetch of media calls has been done and if chats availability has beeen retrieved from
         * api and the availability value.
         * 
         * @param availability - Is there chat availability?
         * @param numOfChats - Number of available chats.
         * @param responseObject - The JSONObject returned by the availability API call. If availability could not be obtained, it's null
         */
        public void notifyNewAgentAvailability(boolean availability, int numOfChats, JSONObject responseObject);
        
        /**
         * Notify that a contact or a conversation (history) were found from a persistence remote store. 
         * @param conversation
         * @param resumedContact
         * @param disconnectedContact - TRUE if the resumed contact was restored from a remote conversation.
         */
        public void onPersistence(JalverexConversation conversation, JalverexContact resumedContact, boolean disconnectedContact);
        }

    public void setProactivityCallbacks(JalverexProactivityCallbacks callback)
    {
    	this.proactivityCallbacks = callback;
    	}
    
    /**
     * Creates a new chat contact. The creation is performed on the background queue.
     */
    public void createNewContact(JalverexDataCollection dataCollection, Jalverex.JalverexContactCreationCallback callback)
    {
        // The creating-contact flag is set only through this overload. It is cleared in both
        // response handlers of asyncNewContact, so calling the four-argument overload directly can
        // clear a flag it never set.
        mIsCreatingContact = true;
        createNewContact(dataCollection, "chat", null, callback);
    	}
    /**
     * Creates a new contact with a specific type. The creation is performed on the background queue.
     * @param dataCollection
     * @param type
     * @param callback
     */
    public void createNewContact(final JalverexDataCollection dataCollection, final String type, final JSONObject inParams, final Jalverex.JalverexContactCreationCallback callback)
    {
    	JalverexUtils.dispatch_async(new Runnable() {
            public void run() {
            	manager().asyncNewContact(dataCollection, type, inParams, callback);
    	}}, backgroundQueue);
    }
    
    public JalverexCustomerToken getCustomerToken()
    {
    	return customerToken;
    	}
    
    
    /**
     * If there's a pendingCustomerToken, set it as the token in use and delete the pendingCustomer token
     */
    void setPendingCustomerToken()
    {
        // If required, set the pendingCustomerToken
        boolean shouldResetVVCU = false;
        boolean shouldRemoveExternalId = false;
        
    	if (JalverexCore.manager().pendingCustomerToken != null)
    	{
    		JalverexLog.VDLog("Pending customer token - found");
            JalverexPendingCustomerTokenSetting setting = JalverexCore.manager().pendingCustomerToken;
            // The pending setting is consumed before it is applied, so it is applied at most once.
            JalverexCore.manager().pendingCustomerToken = null;
            
            // Type 0: set the token
            if( setting.type == 0 )
            {
	            JalverexLog.VDLog("Pending customer token - SET");
	            String oldExternalId = JalverexConfigurationManager.manager().getCustomerTokenExternalId();
		        customerToken = setting.token;
		        String newExternalId = (customerToken != null ? customerToken.getParsedValue("id") : null);
		        // Save the new external id
	            JalverexConfigurationManager.manager().saveCustomerTokenExternalId(newExternalId);
		        JalverexLog.VDLog("Pending customer token - cust_id old:" + oldExternalId + " new:" + newExternalId);
		        
		        // If there was an external id and it changed, reset the vvcu/vvct
		        if (oldExternalId != null && !oldExternalId.equalsIgnoreCase(newExternalId))
		        {
		        	JalverexLog.VDLog("Pending customer token - different customer id old:" + oldExternalId + " new:" + newExternalId);
		            shouldResetVVCU = true;
		            }
            }
            // Type 1: unset the token
            else if( setting.type == 1 )
            {
                
            	// Type 1 unsets the token and always resets the VVCU, the VVCT and the stored
            	// external ID. Any other type changes nothing except restarting the checker.
            	customerToken = null;
            	shouldResetVVCU = true;
            	shouldRemoveExternalId = true;
            	
                JalverexLog.VDLog("Pending customer token - unset customer token");
            	}
	        
            if (shouldResetVVCU) 
            {
                JalverexLog.VDLog("pending customer token - resetting vvcu/vvct");
	            JalverexConfigurationManager.manager().resetVVCU();
	            JalverexConfigurationManager.manager().resetVVCT();
	            }
            
            if (shouldRemoveExternalId) {
                JalverexConfigurationManager.manager().resetCustomerTokenExternalId();
            	}
            
            // Restart the conversation checker with the new token.
	        this.startConversationChecker();
	        }
    	}
    
    
    /**
     * Actually performs the creation. Runs on the background queue, not main.
     * Any pending customer token is applied first.
     */
    private void asyncNewContact(JalverexDataCollection dataCollection, final String type, final JSONObject inParams, final Jalverex.JalverexContactCreationCallback callback)
    {
        JalverexLog.VDLog("CREATING CONTACT", "Creating a contact");
        
        
        // Set a valid customer token, if there is a pending one.
        // This will clean up the customer token if needed and restart the ConversationChecker
        this.setPendingCustomerToken();
        
    	JSONObject params = new JSONObject();
    	
        String nick = null;
        
        if( dataCollection == null )
        {
        	// "data" is always sent as a JSON string, never as a nested array.
        	JalverexUtils.putObjectToJSON(params, "data", "[]");
        	}
        else
        {
        	JalverexUtils.putObjectToJSON(params, "data", dataCollection.jsonRepresentation().toString());
        	
            if( dataCollection.getNickname() != null )
            {
                nick = dataCollection.getNickname();
            }
        	}
        
        
        
        // The nickname falls back in order: data collection, app label, bundle name, then
        // "Android".
        if( nick == null )
        {
            nick = JalverexUtils.getApplicationLabel();
            
            if( nick == null )
            {
                nick = JalverexUtils.applicationBundleName();
                }
            
            if( nick == null )
            {
                nick = "Android";
            	}
        	}
        
        JalverexUtils.putObjectToJSON(params, "nick", nick);
        
        
        String contactColor = JalverexConfigurationManager.manager().getContactColor();
        if( contactColor != null )
        {
            JSONObject colorObject = new JSONObject();
            JalverexUtils.putJSONString(colorObject, "color", contactColor); 
            
            // The colour object is serialised to a string before being sent.
            JalverexUtils.putJSONString(params, "contact_color", colorObject
                    .toString());
            }
        
        if( type != null )
        {
        	JalverexUtils.putObjectToJSON(params, "type", type);
        	}
        
        // Passed in the create, some parameters
        if( inParams != null )
        {
        	// Caller parameters are applied last and override defaults with the same key, such as
        	// "nick" or "type". Null values are skipped.
        	Iterator<?> keys = inParams.keys();
        	while( keys.hasNext() ) 
        	{
                String key = (String)keys.next();
                Object value = JalverexUtils.getObjectFromJSON(inParams, key);
        		JalverexLog.VDLog("Key " + key + " - > " + value);
        		if (value != null)
        		{
        			JalverexUtils.putObjectToJSON(params, key, value);
        			}
        		}
        	}
        
        // Pass the customerToken if relevant
        if( customerToken != null && customerToken.getToken() != null)
        {
        	JalverexUtils.putJSONString( params , "customerToken", customerToken.getToken() );
        }
        
        JalverexLog.VDLog("API", params.toString());

        executeJalverexRequest(Method.POST, getURLString("new_contact"), params,
                new JalverexResponse<Object>()
                {
                    public void onSuccess(Object resData) 
                    {
                        // A response arriving after the core stopped is dropped entirely. The
                        // callback is never invoked and mIsCreatingContact stays true.
                        if (JalverexCore.manager().isStarted() == false) return;
                        
                        JSONObject responseObject = (JSONObject)resData;
                        JalverexLog.VDLog("asyncNewContact", "OK " + responseObject.toString());
                        JSONObject json = responseObject;
                        String id = JalverexUtils.getJSONString(json, "id");
                        String host = JalverexUtils.getJSONString(json, "host");
                        String key = JalverexUtils.getJSONString(json, "key");
                        String conversationId = JalverexUtils.getJSONString(json, "conv_id");
                        String custExtId = JalverexUtils.getJSONString(json, "cust_ext_id");
                        JalverexContact contact = new JalverexContact(id, host, key, custExtId);
                        contact.originalVVCU = JalverexConfigurationManager.manager().getVVCU();                        
                        contact.conversationID = conversationId;
                        // Only "chat" contacts become the current contact and clear local history.
                        // Other types are handed to the callback only.
                        if (type != null && type.equalsIgnoreCase("chat")) 
                        {
                        	JalverexChatStorageManager.manager().clearHistory();
                            JalverexAPIManager.manager().setContact(contact);
                        	}
                        if( callback != null )
                        {
                        	callback.onCreationSuccess(contact);
                        	}
                        
                        manager().mIsCreatingContact = false;
                        }

                    public void onFailure(VolleyError error) 
                    {
                        if (JalverexCore.manager().isStarted() == false) return;
                        
                        JalverexLog.VDLog("asyncNewContact", "NOK " + error.toString());
                        if( callback != null )
                        {
                        	callback.onCreationFailure();
                        	}
                        
                        // Restart conversation checker - have another try to recover from a remote chat
                        if (manager().customerToken != null)
                        {
                        	manager().startConversationChecker();
                            }

                        manager().mIsCreatingContact = false;
                    	}
                    });
    	}
    
    
	private void executeJalverexRequest(int method, final String url, JSONObject jsonRequest, final JalverexResponse<Object> jalverexResponse)
	{
	    // init() is retried lazily when it could not run at construction time, for example because
	    // no Application was set yet.
	    if( mRequestQueue == null && didInit == false )
	    {
	    	init();
	    	}
    
	    if( mRequestQueue == null )
	    {
	        // The failure is delivered asynchronously on the background queue, the same thread
	        // type as normal responses, so callers see one threading model.
	        JalverexUtils.dispatch_async(new Runnable() {
	             public void run() {
	                if( jalverexResponse != null )
	                {
	                    jalverexResponse.onFailure(new VolleyError("Cannot perform request because the request queue is not initialized"));
	                	}}}, backgroundQueue);
	        return;
	    	}
	    
	    mRequestQueue.add(new JalverexJSONObjectRequest(method, url, jsonRequest, 
	        new Response.Listener<JSONObject>() 
	            {public void onResponse(final JSONObject response)
	            		{
	                	// Volley delivers on its own delivery thread. Every callback is moved to
	                	// backgroundQueue, so response handlers run serially there.
	                	JalverexUtils.dispatch_async(new Runnable() { public void run() {
	                        JalverexUtils._isMainThread("volley response OK");
	                		JalverexLog.VDLog("HTTP (OK)-> Request:" + url.toString());
	                        if( jalverexResponse != null )
	                        {
	                            jalverexResponse.onSuccess(response);
	                        	}
	                        }}, backgroundQueue);
	                }
	            }
	        , new Response.ErrorListener()
	            {
	                public void onErrorResponse(final VolleyError error) {
	                    JalverexUtils.dispatch_async(new Runnable() { public void run() {
	                        JalverexUtils._isMainThread("volley response error");
	                        JalverexLog.VDLog("HTTP (FAIL)-> Request:" + url.toString() + " Error:" + error.getMessage() + " Status code: " + (error.networkResponse != null ? error.networkResponse.statusCode+"" : "UNKNOWN"));
	                        if( jalverexResponse != null )
	                        {
	                            jalverexResponse.onFailure(error);
	                        	}}}, backgroundQueue);
	                }
	            }));
	    	}
	
	/**
	 * Same contract as executeJalverexRequest, but for endpoints that return a JSON array.
	 */
	private void executeJalverexRequestForJSONArray(int method, final String url, JSONArray jsonRequest, final JalverexResponse<Object> jalverexResponse)
	{
	    if( mRequestQueue == null && didInit == false )
	    {
	    	init();
	    	}
	    
	    if( mRequestQueue == null )
	    {
	        JalverexUtils.dispatch_async(new Runnable() {
	             public void run() {
	                if( jalverexResponse != null )
	                {
	                    jalverexResponse.onFailure(new VolleyError("Cannot perform request because the request queue is not initialized"));
	                	}
	             }}, backgroundQueue);
	        return;
	    	}
	    
	    mRequestQueue.add(new JalverexJSONArrayRequest(method, url, jsonRequest, 
	        new Response.Listener<JSONArray>() 
	            {public void onResponse(final JSONArray response)
	            		{
	                	JalverexUtils.dispatch_async(new Runnable() { public void run() {
	                        JalverexUtils._isMainThread("volley response OK");
	                		JalverexLog.VDLog("HTTP (OK)-> Request:" + url.toString());
	                        if( jalverexResponse != null )
	                        {
	                            jalverexResponse.onSuccess(response);
	                        	}}}, backgroundQueue);
	                }
	            }
	        , new Response.ErrorListener()
	            {
	                public void onErrorResponse(final VolleyError error) {
	                    JalverexUtils.dispatch_async(new Runnable() { public void run() {
	                        JalverexUtils._isMainThread("volley response error");
	                        JalverexLog.VDLog("HTTP (FAIL)-> Request:" + url.toString() + " Error:" + error.getMessage() + " Status code: " + (error.networkResponse != null ? error.networkResponse.statusCode+"" : "UNKNOWN"));
	                        if( jalverexResponse != null )
	                        {
	                            jalverexResponse.onFailure(error);
	                        	}}}, backgroundQueue);
	                }
	            }));
	    	}
    
    private String getURLString(String service)
    {
    	// Falls back to the public host when no base URL is configured. The shape is
    	// host/a/{account}/api/mobile/{service}/{service name}.
    	String host = JalverexConfigurationManager.manager().getConfigurationString(JalverexConfigurationManager.JalverexSDK_ConfigurationApiBaseURL, "https://www.jalverex.com");
    	String acct_id = JalverexCore.manager().getAccountID();
    	String serv_id = JalverexCore.manager().getServiceID();
    	
    	String url = host + "/a/" + acct_id + "/api/mobile/" + serv_id + "/" + service;
    	
    	JalverexLog.VDLog("JalverexApiManager", url);
    	return url;
    	}

    private String getURLforApiV3(String resource)
    {
    	String host = JalverexConfigurationManager.manager().getConfigurationString(JalverexConfigurationManager.JalverexSDK_ConfigurationApiBaseURL, "https://www.jalverex.com");
    	String acct_id = JalverexCore.manager().getAccountID();
    	
    	// The v3 public API is addressed per account, with no service ID in the path.
    	String url = host + "/a/" + acct_id + "/api/v3/public/" + resource;
    	
    	JalverexLog.VDLog("JalverexApiManager", "getURLforApiV3: " + url);
    	return url;
    	}
    
    /**
     * Set the push notifications token.
     * 
     * @param pushToken The String representing the push token, as a result from
     *            asynchronous and internal SDK registration.
     */
    public void sendPushToken(String pushToken)
    {
        // Before the configuration is fetched, the token is only stored.
        // didFinishGettingConfiguration sends it later.
        if (this.didFetchConfiguration)
        {
            asyncSendPushToken(pushToken);
        
            // Delete the stored token
            JalverexConfigurationManager.manager().saveString(null, JalverexConfigurationManager.JalverexSDK_ConfigurationPushToken);
        	}
    
        // Save it for later if it's a new token
        JalverexConfigurationManager.manager().saveString(pushToken, JalverexConfigurationManager.JalverexSDK_ConfigurationPushToken);
    	}

    /**
     * Sends the push notification token to the Jalverex server, or clears it if the token is null.
     * 
     * @param pushToken The String representing the push token, as a result from
     *            asynchronous and internal SDK registration.
     */
    private void asyncSendPushToken(final String pushToken)
    {
        
        // Nothing is sent unless push notifications are enabled in the remote configuration.
        if (JalverexConfigurationManager.manager().getConfigurationBoolean(
                JalverexConfigurationManager.JalverexSDK_ConfigurationPushNotifications,
                false))
        {
            String urlString = getURLString("clear_token");
            int requestType = Method.GET;
            JSONObject params = null;
            
            // A null token clears the server registration with a GET to clear_token. Otherwise the
            // token is POSTed to set_token.
            if( pushToken != null )
            {
                urlString = getURLString("set_token");
                requestType = Method.POST;
                params = new JSONObject();
                JalverexUtils.putJSONString(params, "token", pushToken);
            	}
            
            didSendPushToken = true;
            JalverexLog.VDLog("Sending push token " + pushToken);
            executeJalverexRequest(requestType, urlString, params,
                    new JalverexResponse<Object>()
                    {
                        public void onSuccess(Object responseObject) {
                            JalverexLog.VDLog("PushToken -> OK");
                        	}
                        
                        public void onFailure(VolleyError error) {
                            JalverexLog.VDLog("PushToken -> NOK");
                        	}
                        });
        	}
    	}

    /**
     * Check if there is a pending contact that can be restored.
     * 
     * @return A Boolean to check if there is a pending chat to restore.
     */
    public boolean hasPendingContact()
    {
    	String pendingString = JalverexConfigurationManager.manager().getConfigurationString(JalverexConfigurationManager.JalverexSDK_ConfigurationPendingChat, null);
        JalverexLog.VDLog("hasPendingContact - id: " + pendingString);
    	// The pending-chat value is stored as a string. Only "true", ignoring case, counts; a
    	// missing value means false.
    	return Boolean.parseBoolean(pendingString);
    	}

    /**
     * Check if there is a valid remote configuration, except cached copy.
     * 
     * @return  A Boolean if there is a remote configuration.
     */
    public boolean hasRemoteConfiguration() {
		return didFetchConfiguration;
	}

    /**
     * Retrieve the, if available, pending contact. If there is no pending contact, this will return NULL.
     * 
     * @return A <code>JalverexContact</code> or NULL if no pending contact.
     */
    public JalverexContact getPendingContact()
    {
    	return JalverexConfigurationManager.getSavedContact();
    	}
    
    /**
     * Resume and connect a pending contact. If history is set to be loaded, load it.
     * 
     * @param loadHistory A Boolean if chat history should be loaded.
     */
    void resumeContact(final JalverexContact contact, boolean loadHistory)
    {
        if (contact != null)
        {
            // The contact becomes current before the history callback is registered and the
            // history is loaded, so loadHistory receives it.
            JalverexAPIManager.manager().setContact(contact);
            JalverexChatStorageManager.manager().addHistoryLoadedCallback(new JalverexChatStorageManager.JalverexHistoryLoadedCallback() {
            	public void onHistoryLoaded(ArrayList<JalverexChatObject> messages) 
            	{

                    // Notify that we found a remote conversation (possibly without a contact)
                    if (JalverexAPIManager.manager().proactivityCallbacks != null)
                    {
                        JalverexConversation conversation = JalverexChatStorageManager.manager().getConversation(contact.conversationID);
                        JalverexAPIManager.manager().proactivityCallbacks.onPersistence(conversation, contact, contact.isResumedFromConversation);
                        }
                    if (JalverexCore.getContactCore() != null) JalverexCore.getContactCore().ackAllMessagesAsReceived();

                    // If we have a side tab, we need to refresh the view as it was showing before asking and retrieving chat history
                    JalverexUtils.dispatch_on_main_thread(new Runnable() {
        				public void run() 
        				{
        					JalverexCore.manager().refreshSideTab();
							Jalverex.showSideTab();
    						}});
                    
                    // The callback unregisters itself after one use. It is registered with this
                    // manager as owner.
                    JalverexChatStorageManager.manager().unregisterHistoryLoadedCallbacks(JalverexAPIManager.this);
            		}}, this);
            
            // currentContact is the contact just set, unless setContact was changed concurrently.
            if (loadHistory == true) JalverexChatStorageManager.manager().loadHistory(currentContact);
            if (currentContact != null)
            {
            	// connect() is skipped when the contact is already connected or connecting, so
            	// resuming twice does not open a second connection.
            	if (!currentContact.isConnected() && !currentContact.isConnecting()) 
                    {
                        currentContact.connect();
                    	}
                	}
        	}
        }
    
    /**
     * Restore the saved contact with the previously stored authorizations, if any, and resume it.
     */
    public void restorePendingContact()
    {
        JalverexContact contact = getPendingContact();
        // A null pending contact skips the authorizations. resumeContact ignores null.
        if (contact != null)
        {
            HashMap<String, Boolean> auths = JalverexConfigurationManager.manager().getContactAuthorizations();
            ((JalverexContactCore)contact)._setAuthorizations(auths);
        	}
        
        resumeContact(contact, true);
    	}

	public void asyncStoreSurvey(final String contactId, JalverexDataCollection dataCollection, final Jalverex.JalverexSurveyCallback callback)
	{
    	JSONObject params = new JSONObject();
    	
        if( dataCollection == null )
        {
        	JalverexUtils.putObjectToJSON(params, "data", "[]");
        	}
        else
        {
        	JalverexUtils.putObjectToJSON(params, "data", dataCollection.jsonRepresentation().toString());
        	}
    	
        if( contactId != null )
        {	
        	JalverexUtils.putObjectToJSON(params, "cid", contactId);
            }
    	
		executeJalverexRequest(Method.POST, getURLString("storeSurvey"), params,
                new JalverexResponse<Object>()
                {
                    public void onSuccess(Object resData) 
                    {
                        if (JalverexCore.manager().isStarted() == false) return;
                        
                        JSONObject responseObject = (JSONObject)resData;
                        JalverexLog.VDLog("asyncStoreSurvey", "OK " + responseObject.toString());
                        
                        if (callback != null) 
                        {
                            callback.onSurveyResult(contactId, true);
                        	}
                    	}

                    public void onFailure(VolleyError error) 
                    {
                        if (JalverexCore.manager().isStarted() == false) return;
                        
                        JalverexLog.VDLog("asyncStoreSurvey", "NOK " + error.toString());
                        if (callback != null)
                        {
                            callback.onSurveyResult(contactId, false);
                        	}
                    	}
		});
		
		
	}
    
	public void asyncRequestWebRTCToken(final String contactId, final JalverexWebRTCTokenCallback callback)
	{
		String url = getURLString("webrtc");
		// contactId is concatenated as-is, so a null ID is sent as the text "null".
		url += "?cid=" +  contactId;
                
        executeJalverexRequest(Method.GET, url, null, new JalverexResponse<Object>()
        {
            public void onSuccess(Object resData) {
                JSONObject responseObject = (JSONObject)resData;
                JalverexLog.VDLog("webrtc token", "OK " + responseObject.toString());
                
                if (callback != null)
                {
                	
                	JSONObject dict;
					try {
						// The response is re-parsed into a new JSONObject, so the callback
						// receives a separate copy.
						dict = new JSONObject( responseObject.toString() );
					} catch (JSONException e) {
						dict = null;
						}
                	if (dict == null) callback.onTokenFailure();
                	else callback.onTokenSuccess(dict);
                    }
                
            }

            public void onFailure(VolleyError error) {
            	
                JalverexLog.VDLog("webrtc token", "NOK " + error.toString());
                
                if (callback != null) callback.onTokenFailure();
                
                }
            });		
	}
	
    public interface JalverexWebRTCTokenCallback
    {
        public void onTokenSuccess(JSONObject webRTCToken);
    	public void onTokenFailure();
        }
    
    public void sendClear(String reason) 
    {
    	sendClear(reason, null);
    	}
    
    public void sendClear(String reason, final Runnable callback) 
    {
		String url = getURLString("clear");
		String cid = (JalverexCore.getContactCore() != null ? JalverexCore.getContactCore().contactID : null);
        // Without a current contact, no request is made and the callback is never run.
        if (cid == null) return;
		// The reason text is appended without encoding.
		url = (url + "?cid=") + cid + "&reason=" + reason;
		
        executeJalverexRequest(Method.GET, url, null, new JalverexResponse<Object>()
            {public void onSuccess(Object responseObject) {
            	JalverexLog.VDLog("Clear", "OK");
                if (callback != null) callback.run();
                }

            public void onFailure(VolleyError error) 
            {
				JalverexLog.VDLog("Clear", "Failure");
                // The callback runs on both success and failure, so callers can continue
                // regardless of the outcome.
                if (callback != null) callback.run();
                }
            });
        }
    
    public void uploadAttachment(JalverexAttachment attachment, final JalverexResponse<JSONObject> jalverexResponse)
    {
        String url = getURLString("attach");
        
        JalverexContactCore contact = JalverexCore.getContactCore();
        String cId = (contact != null ? contact.contactID : null);
        String originalVVCU = (contact != null ? contact.originalVVCU : null);
        
        JSONObject params = null;
        
        // The ID is appended even when null, which gives "cid=null".
        url += "?cid=" + cId;
        if (attachment.description != null)
        {
        	url += "&desc=" + Uri.encode(attachment.description);
            }
        
        url += "&ref=" + attachment.referenceId;
        
        if (originalVVCU != null)
        {
            params = new JSONObject();
            JalverexUtils.putJSONString(params, "vvcu", originalVVCU);
            }
        
        JalverexMultipartJSONObjectRequest multiPartRequest = new JalverexMultipartJSONObjectRequest(url, params, null,
                new Response.Listener<JSONObject>()
                {
                public void onResponse(JSONObject response) 
                    {
                    if( response != null )
                        {
                        // Check status
                        int status = JalverexUtils.getJSONInt(response, "status");
                        // A JSON "status" above 200 is treated as failure, and onFailure receives
                        // null instead of a VolleyError.
                        if (status > 200)
                            {
                        	if( jalverexResponse != null )
                        		{
                            	jalverexResponse.onFailure(null);
                        		}
                            }
                    	else
                    		{
                        	if( jalverexResponse != null )
                        		{
                            	jalverexResponse.onSuccess(response);
                        		}
                    		}
                        }
                    }
                },
                new Response.ErrorListener()
                {
                public void onErrorResponse(VolleyError error) 
                    {
                	if( jalverexResponse != null )
                		{
                    	jalverexResponse.onFailure(error);
                		}
                    }
                },
                attachment.filename, attachment.filepath, attachment.fileUri, attachment.mimeType);
		
        
		// Unlike the other requests, there is no null check or lazy init() here, and the callbacks
		// run on Volley's delivery thread instead of backgroundQueue.
		mRequestQueue.add(multiPartRequest);
        
        }

    /**
     * Check for conversations for a given customer token
     * @param customerToken
     * @param jalverexResponse
     */
    public void checkConversations(String customerToken, final JalverexResponse<ArrayList<JalverexConversation>> jalverexResponse)
    {
        // A missing token is reported synchronously as success with null. The checker handles null
        // the same way as an empty list.
        if (customerToken == null)
        {
            JalverexLog.VDLog("checkConversations, no customer token");
            if( jalverexResponse != null ) jalverexResponse.onSuccess(null);
            return;
            }
        
        String url = getURLforApiV3("conversations");
        url += "?vvcu=" + JalverexConfigurationManager.manager().getVVCU() + "&channel=nativeMobile&full=1&tok=" + customerToken;
        executeJalverexRequestForJSONArray(Method.GET, url, null, new JalverexResponse<Object>()
        {
        public void onSuccess(Object resData)
            {
            JalverexLog.VDLog("checkConversations OK " + resData);
            // Only the first conversation of the array is used. An empty array gives an empty
            // list.
            if (resData != null && resData.getClass() == JSONArray.class)
            {
            	JSONArray responseArray = (JSONArray)resData;
                
            	// Take the first conversation only.
                JSONObject firstConversation = (JSONObject)JalverexUtils.getObjectFromJSONArray(responseArray, 0);
                if (firstConversation != null)
                {
                	JalverexConversation conversation = JalverexConversation.conversationFromJSON(firstConversation);

                    // Build list of one conversation only
                    ArrayList<JalverexConversation> conversations = new ArrayList<JalverexConversation>();
                    conversations.add(conversation);
                        
                    if( jalverexResponse != null )
                		{
                    	jalverexResponse.onSuccess(conversations);
                		}
                    }
                else
            	{
                    if( jalverexResponse != null )
                    {
                    jalverexResponse.onSuccess(new ArrayList<JalverexConversation>());
                    }
                    }
                }
            }

        public void onFailure(VolleyError error) {
            JalverexLog.VDLog("checkConversations NOK, no conversations" + error);
            // Failures are reported as success with an empty list. The checker then treats them as
            // "no conversation" and restarts polling.
            if( jalverexResponse != null ) jalverexResponse.onSuccess(new ArrayList<JalverexConversation>());
            }
            });
        }
    
    /**
     * Load the transcript of a contact of a conversation.
     * @param contactInfo
     * @param jalverexResponse
     */
    public void getContactTranscript(final JalverexContactInfo contactInfo, final JalverexResponse<JalverexContactTranscript> jalverexResponse)
        {
		String url = getURLforApiV3("conversations");
		url += "/" + contactInfo.conversationID;
        url += "/transcript";
        url += "/" + contactInfo.contactID;
        
        // customerToken must be set here. The caller passes the manager's token, and a null token
        // would fail on getToken().
        url += "?full=1&tok=" + customerToken.getToken();
        
        executeJalverexRequestForJSONArray(Method.GET, url, null, new JalverexResponse<Object>()
            {
            public void onSuccess(Object resData)
                {
                JalverexLog.VDLog("getContactTranscript", "OK " + contactInfo.contactID);
                if (resData != null && resData.getClass() == JSONArray.class)
                {
                	final JSONArray responseArray = (JSONArray)resData;
                    
                    // Parsing the transcript is moved off the response callback and dispatched
                    // again.
                    JalverexUtils.dispatch_async(new Runnable() {
                        public void run() {
                    
			JalverexContactTranscript transcript = JalverexContactTranscript.transcriptFromJSONArray(responseArray, contactInfo);
                            if( jalverexResponse != null ) jalverexResponse.onSuccess(transcript);
                            }});
		}					
                }

            public void onFailure(VolleyError error) {
                JalverexLog.VDLog("getContactTranscript", "NOK, no conversations" + error);
                if( jalverexResponse != null ) jalverexResponse.onFailure(error);
            	}
            });
        }

    /**
     * Helper interface definition for a callback.
     */
    public interface JalverexResponse<T> 
    {
        /**
         * Called when the operation is successful.
         * 
         * @param responseObject The operation response object.
         */
        public void onSuccess(T responseObject);

        /**
         * Called when the operation fails. No exceptions caught in here are
         * recoverable.
         * 
         */
        public void onFailure(VolleyError error);
    	}
    
    interface CheckConversationResultAction 
    {
        /**
         *
         * @param conversations
         */
        public void onConversations(ArrayList<JalverexConversation> conversations);
        }
    }
