/*
 * Keeps one process-wide manager that talks to the back end through a Volley request queue, loads
 * the remote configuration into JalverexConfigurationManager, creates and restores the active
 * JalverexContact, and runs two repeating timers. The first manager() call builds the queue, a
 * ten-entry bitmap cache and a background queue. asyncGetConfig then downloads the configuration,
 * and only its success path calls didFinishGettingConfiguration, which sends any stored push token
 * and starts the agent-availability poll and the side-tab visibility logger. Every request goes
 * through executeJalverexRequest with a URL from getURLString, and replies come back through
 * JalverexResponse handlers. stop() cancels both timers, tears down the contact and clears the
 * singleton, so the next manager() call builds a fresh instance.
 */
package com.jalverex.sdk.internal.managers;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.jalverex.sdk.Jalverex;
import com.jalverex.sdk.JalverexContact;
import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.JalverexBackgroundQueue;
import com.jalverex.sdk.internal.JalverexLog;
import com.jalverex.sdk.internal.JalverexRequest;
import com.jalverex.sdk.model.datacollection.JalverexDataCollection;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interacts with the back-end services provided by Jalverex.
 * <p> 
 * It can be used to retrieve service remote configuration and to get contact descriptors. It is also in charge of keeping sync the state of the 
 * active contact by running two timers. The first timer fetches every 20 seconds the number of available agents for the target service. The second 
 * timer periodically sends to the back-end an event telling whether the side tab is currently showing in the host application.  
 * 
 */
public class JalverexAPIManager {
	
	///
	// PRIVATE PROPERTIES
	
	private static JalverexAPIManager sInstance = null;
	/**
	 * Raised by the two-argument createNewContact before dispatch, and lowered again when the
	 * new-contact request succeeds or fails, so isCreatingContact reports a chat creation still in
	 * flight.
	 */
	private boolean mIsCreatingContact = false;
	
	/**
	 * The single active contact; null means none is held. It is set by setContact after a
	 * chat-type creation or by restorePendingContact, and cleared by destroyContact and stop.
	 */
	private JalverexContact currentContact;
	/**
	 * Becomes true only after a successful configuration download. Until then sendPushToken just
	 * stores the token, and didFinishGettingConfiguration picks it up later.
	 */
	private boolean didFetchConfiguration = false;
	/**
	 * Set just before the token request goes out, whatever its result. asyncSendPushToken is
	 * reached only while this is false, so each manager instance makes at most one token request.
	 */
	private boolean didSendPushToken = false;
	private RequestQueue mRequestQueue = null;
	private ImageLoader mImageLoader = null;
	private ImageLoader.ImageCache mImageCache = null;
	private Timer mediaTimer = null;
	private Timer widgetLoggerTimer = null;
	private JalverexBackgroundQueue backgroundQueue;
	/**
	 * Poll period in seconds; startMediaFetcher multiplies it by 1000, so 20 gives a 20000 ms
	 * period.
	 */
	private long mediaTimerDelay = 20;
	private JalverexProactivityCallbacks proactivityCallbacks;
	/**
	 * Last agent count parsed from a state response. Every failed poll resets it to 0, and
	 * getNumberOfAvailableChats returns it.
	 */
	private int numOfChats = 0;
	
	///
	// Singleton
	
	/** 
	 * Returns a reference to the manager singleton.
	 * 
	 * @return a reference to the <code>JalverexAPIManager</code> object associated to the application
	 */
	public static JalverexAPIManager manager() {
		// Runs init() once, on first use. After stop() nulls sInstance, the next call builds a new
		// manager with a new request queue and new timers.
		if (sInstance == null) {
			sInstance = new JalverexAPIManager();
			sInstance.init();
		}
		return sInstance;
	}
	
	/**
	 * Cancels both timers before the contact's view is hidden, its connection closed and the
	 * singleton cleared. Unlike destroyContact, it leaves the saved contact, the open-chat flag
	 * and the chat history in place.
	 */
	public void stop() {
		stopMediaFetcher();
		stopWidgetLogger();
		if (currentContact != null) {
			currentContact.hideView(false);
			currentContact.destroyConnection();
			currentContact = null;
		}
		sInstance = null;
	}
	
	private void init() {
		// JalverexConfigurationManager must already hold the Application, since its context is
		// needed to build the Volley queue.
		Application application = JalverexConfigurationManager.manager().getSharedApplication();
		Context context = application.getApplicationContext();
		mRequestQueue = Volley.newRequestQueue(context);
		mImageCache = new ImageLoader.ImageCache() {
		    // LruCache with the default size measure counts entries, so at most 10 bitmaps, keyed
		    // by URL, are kept, and the least recently used one is evicted first.
		    private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(10);
		    
		    public void putBitmap(String url, Bitmap bitmap) {
		        mCache.put(url, bitmap);
		    }
		    
		    public Bitmap getBitmap(String url) {
		        return mCache.get(url);
		    }
		};
		// The loader shares the request queue and the cache above, and both are handed out through
		// the getters below.
		mImageLoader = new ImageLoader(mRequestQueue, mImageCache);
		// Serial worker used by asyncLogEvent and createNewContact to build requests off the
		// caller's thread.
		backgroundQueue = new JalverexBackgroundQueue();
	}
	
	public void destroyContact() {
		destroyContact(true);
	}
	
	/**
	 * Marks the contact terminated, optionally hides its view, and drops the reference. It then
	 * stores false for the open-chat flag, deletes the saved contact and clears the chat history.
	 * These persistence steps run even when no contact is held.
	 */
	public void destroyContact(boolean hide, boolean keepHistory) {
		
		if (currentContact != null) {
			currentContact.isTerminated = true;
			if (hide) {
				currentContact.hideView(true);
			}
			currentContact = null;
		}
		JalverexConfigurationManager.manager().saveBoolean(false, JalverexConfigurationManager.JalverexSDK_ConfigurationOpenChat);
		JalverexConfigurationManager.manager().deleteSavedContact();
		JalverexChatStorageManager.manager().clearHistory();
	}
	
	public void destroyContact(boolean hide) {
		destroyContact(hide, false);
	}
	
	/**
	 * Checks sInstance first, so a static query never creates the manager as a side effect.
	 */
	public static boolean _hasContact() {
		if (JalverexAPIManager.sInstance == null) {
			return false;
		}
		return JalverexAPIManager.manager().hasContact();
	}
	
	public boolean hasContact() {
		if (currentContact != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * True only when a contact is held and reports itself connected; a held but disconnected
	 * contact gives false.
	 */
	public boolean hasActiveContact() {
		boolean hasContact = hasContact();
		boolean contactIsConnected = false;
		if (hasContact) {
			 contactIsConnected = currentContact.isConnected();
		}
		if (hasContact && contactIsConnected) {
			return true;
		}
		return false;
	}
	
	public boolean isCreatingContact() {
		return mIsCreatingContact;
	}
	
	public RequestQueue getNetworkRequestQueue() {
		return mRequestQueue;
	}
	
	public ImageLoader getNetworkImageLoader() {
		return mImageLoader;
	}
	
	public ImageLoader.ImageCache getNetworkImageCache() {
		return mImageCache;
	}
	
    ///
    // API
	
	public void asyncGetConfig() {
		JSONObject params = null; //no params
		String url = this.getURLString("config");
		// When a contact ID was saved earlier, it is appended as the cid query parameter, giving a
		// URL such as .../config?cid=<saved id>.
		String pendingContactID = JalverexConfigurationManager.getSavedContactID();
		if (pendingContactID != null) {
			url = url + "?cid=" + pendingContactID;
			JalverexLog.VDLog("pendingCONTACT " + url);
		}
		// Stores null under the pending-chat key before the request is sent, ahead of any value
		// the response may write.
		JalverexConfigurationManager.manager().saveRemoteConfigurationString(JalverexConfigurationManager.JalverexSDK_ConfigurationPendingChat, null);
		executeJalverexRequest(Request.Method.GET, url, params, new JalverexResponse() {

			@Override
			public void onSuccess(JSONObject responseObject) {
				JalverexLog.VDLog("getAsyncConfig", "OK " + responseObject.toString());
				
				if (responseObject != null) {
					
					@SuppressWarnings("unchecked")
					Iterator<String> mainKeys = (Iterator<String>)responseObject.keys();
					while (mainKeys.hasNext()) {
						String key = mainKeys.next();
						
						// Each top-level key is read as a generic object first, and as a boolean
						// when that yields null. Strings are stored flat under their own key, and
						// booleans are stored as "true" or "false". Nested objects are walked one
						// level deeper.
						Object value = JalverexUtils.getObjectFromJSON(responseObject, key);
						if (value == null) {
							value = JalverexUtils.getJSONBoolean(responseObject, key);
						}
						
						if (value instanceof JSONObject) {
							JSONObject valueObject = (JSONObject)value;
							@SuppressWarnings("unchecked")
							Iterator<String> innerKeys = valueObject.keys();
							while (innerKeys.hasNext()) {
								String inKey = innerKeys.next();
								
								JSONObject inValue = JalverexUtils.getJSONObject(valueObject,inKey);
								// Only two inner keys are handled. Entries under theme are saved
								// as flat configuration strings, and strings holds per-language
								// tables; any other inner key is ignored.
								if (inKey.equalsIgnoreCase("theme")) {
									if (inValue instanceof JSONObject) {
										@SuppressWarnings("unchecked")
										Iterator<String> subKeys = inValue.keys();
										while (subKeys.hasNext()) {
											String subKey = subKeys.next();
											
											String subValue = JalverexUtils.getJSONString(inValue,subKey);
											JalverexConfigurationManager.manager().saveRemoteConfigurationString(subKey, subValue);
											JalverexLog.VDLog("Configuration: " + subKey + " - " + subValue);
										}
									}
									
								} else if (inKey.equalsIgnoreCase("strings")) {
									if (inValue instanceof JSONObject) {
										@SuppressWarnings("unchecked")
										Iterator<String> langKeys = inValue.keys();
										while (langKeys.hasNext()) {
											// Each language key maps to an object of text pairs.
											// For example, strings.en.title = X becomes
											// setRemoteString("en", "title", "X").
											String lang  = (String)langKeys.next();
											Object subValue = JalverexUtils.getJSONObject(inValue,lang);
											if (subValue instanceof JSONObject) {
												JSONObject langObject = (JSONObject) subValue;
												@SuppressWarnings("unchecked")
												Iterator<String> langStringKeys = langObject.keys();
												while (langStringKeys.hasNext()) {
													String _key = langStringKeys.next();
													String _value = JalverexUtils.getJSONString(langObject, _key);
													JalverexConfigurationManager.manager().setRemoteString(lang, _key, _value);
													JalverexLog.VDLog("Configuration Lang: " + lang + " -> " + _key + " - " + _value);
												}
											}
										}
									}
								}
								
							}
							
						} else if (value instanceof String) {
							String valueString = (String)value;
							JalverexConfigurationManager.manager().saveRemoteConfigurationString(key, valueString);
							
						} else if (value instanceof Boolean) {
							Boolean valueBoolean = (Boolean)value;
							JalverexConfigurationManager.manager().saveRemoteConfigurationString(key, valueBoolean.toString());
						}
						
					}
					
				}
				
				// This is the only caller of didFinishGettingConfiguration. On failure, neither
				// timer is started from here and a stored push token stays unsent.
				JalverexAPIManager.manager().didFinishGettingConfiguration();
			}

			@Override
			public void onFailure(VolleyError error) {
				JalverexLog.VDLog("getAsyncConfig", "NOK " + error.toString());
				JalverexLog.VELog("Failed to download the configuration.");
				JalverexLog.VELog("Possible reasons:");
				JalverexLog.VELog("- Jalverex was started with wrong accountID and serviceID.");
				JalverexLog.VELog("- Jalverex servers are currently unreachable.");
				JalverexLog.VELog("- Your device is not connected to the Internet.");
			}
			
		});
	}
	
	public void startMediaFetcher() {
		// Cancels any earlier timer first, so repeated calls never stack pollers. The first run is
		// due at once, then one follows every mediaTimerDelay seconds on the Timer's own thread.
		stopMediaFetcher();
		mediaTimer = new Timer();
		TimerTask doAsynchronousTask = new TimerTask() {
				@Override
				public void run() {
					JalverexLog.VDLog("GetMedia", "Running....");
					JalverexUtils._isMainThread("GetMedia - async - running");
					// Runs on the Timer thread; asyncGetMedia only enqueues a Volley request, so
					// each tick returns quickly.
					JalverexAPIManager.manager().asyncGetMedia();
				}
			};
			
		// Scheduling with a start date uses fixed-delay execution, so a late tick pushes the
		// following ones back instead of bunching them.
		mediaTimer.schedule(doAsynchronousTask, new Date(System.currentTimeMillis()), mediaTimerDelay * 1000);
	}
	
	public void stopMediaFetcher() {
		if (mediaTimer != null) {
			// A cancelled Timer cannot be reused; purge drops its tasks, and the field is nulled
			// so startMediaFetcher creates a new one.
			mediaTimer.cancel();
			mediaTimer.purge();
			mediaTimer = null;
		}
	}
    
	public void startWidgetLogger() {
		stopWidgetLogger();
		widgetLoggerTimer = new Timer();
		TimerTask doAsynchronousTask = new TimerTask() {
		    @Override
		    public void run() {
		        JalverexUtils._isMainThread("WidgetLogger");
		        // When custom side-tab hook logging is on, or a custom side tab is in use,
		        // visibility is read straight from the recorded flag on the timer thread.
		        // Otherwise the built-in side tab is queried on the main thread. Either way, "1"
		        // means showing and "0" means hidden.
		        if (Jalverex.manager()._customSideTabHooksLogIsEnabled() ||
		        		Jalverex.manager()._isUsingCustomSideTab()) {
		        	if (Jalverex.manager()._customSideTabWasShowing()) {
		        		JalverexAPIManager.this.asyncLogEvent("1");
		        	} else {
		        		JalverexAPIManager.this.asyncLogEvent("0");
		        	}
		        } else {
					JalverexUtils.dispatch_on_main_thread(new Runnable() {
						@Override
						public void run() {
							if (Jalverex.manager().isShowingSideTab()) {
								JalverexAPIManager.this.asyncLogEvent("1");
	        				} else {
	        					JalverexAPIManager.this.asyncLogEvent("0");
	        				}
						}
						
					});
		        }
		    }
		};
		
		// First report at once, then one every 120 * 1000 = 120000 ms, i.e. two minutes.
		widgetLoggerTimer.schedule(doAsynchronousTask, new Date(System.currentTimeMillis()), 120 * 1000); 
	}

	public void stopWidgetLogger() {
		if (widgetLoggerTimer != null) {
			widgetLoggerTimer.cancel();
			widgetLoggerTimer.purge();
			widgetLoggerTimer = null;
		}
	}
	
	private void didFinishGettingConfiguration() {
		// Must be set before sendPushToken runs, because that method only sends once the
		// configuration is marked fetched; otherwise it would just save the token again.
		didFetchConfiguration = true;
		
		String pushToken = JalverexConfigurationManager.manager().getString(JalverexConfigurationManager.JalverexSDK_ConfigurationPushToken);
		if (pushToken != null) {
			this.sendPushToken(pushToken);
		}
		manager().startMediaFetcher();
		manager().startWidgetLogger();
	}
	
	public int getNumberOfAvailableChats() {
		return numOfChats;
	}
	
    /**
     * A null event returns without any request. Otherwise the value is appended as the ev query
     * parameter, e.g. .../log?ev=1. The request is built on backgroundQueue, and Volley delivers
     * the reply on the main thread.
     */
    public void asyncLogEvent(final String event) {
		final JalverexAPIManager self = this;
		JalverexUtils.dispatch_async(new Runnable() {
			@Override
			public void run() {
				if (event == null) {
					return;
				}
				String urlString = JalverexAPIManager.this.getURLString("log");
				urlString += "?ev=" + event;
				self.executeJalverexRequest(Request.Method.GET, urlString, null, new JalverexResponse() {

					@Override
					public void onSuccess(JSONObject responseObject) {
						JalverexLog.VDLog("EventLog -> OK");
					}

					@Override
					public void onFailure(VolleyError error) {
						JalverexLog.VDLog("EventLog -> FAIL " + error.networkResponse);								
					}
					
				});
				return;
			}
			
		}, backgroundQueue);
    }
	
	public void asyncGetMedia() {
		// A media URL from the remote configuration takes precedence and gets the service ID
		// appended as the service parameter. Without one, the default state endpoint from
		// getURLString is used.
		String urlString = JalverexConfigurationManager.manager().getConfigurationString(JalverexConfigurationManager.JalverexSDK_ConfigurationMediaURL, null);
		if (urlString == null) {
			urlString = this.getURLString("state");
		} else {
			urlString = urlString + "?service=" + Jalverex.manager().getServiceID();
		}
		executeJalverexRequest(Request.Method.GET, urlString, null, new JalverexResponse() {

			@Override
			public void onSuccess(JSONObject responseObject) {
				JalverexUtils._isMainThread("Async Get Media Response");
				JalverexLog.VDLog("asyncGetMedia", "OK " + responseObject.toString());
				// The count is stored on the current singleton and forwarded with availability set
				// to chats > 0. For example, a reply with chat: 3 yields
				// notifyNewAgentAvailability(true, 3, reply).
				int chats = JalverexAPIManager.this.getMediaReadAgentValue(responseObject);
				JalverexAPIManager.manager().numOfChats = chats;
				if (JalverexAPIManager.manager().proactivityCallbacks != null) {
					JalverexAPIManager.manager().proactivityCallbacks.notifyNewAgentAvailability(chats > 0, chats, responseObject);
				}
			}

			@Override
			public void onFailure(VolleyError error) {
				JalverexLog.VDLog("asyncGetMedia", "NOK " + error.toString());
				// Any failure counts as no agents, and listeners receive (false, 0, null) with no
				// media object.
				JalverexAPIManager.manager().numOfChats = 0;
				
				if (JalverexAPIManager.manager().proactivityCallbacks != null) {
					JalverexAPIManager.manager().proactivityCallbacks.notifyNewAgentAvailability(false,0,null);
				}
			}
			
		});
	}
	
	/**
	 * Reads chat as an int first, and when that throws, as a boolean mapped to 1 or 0. A missing
	 * or unparsable value, or a null object, yields 0. For example, {"chat":true} gives 1,
	 * {"chat":"3"} gives 3 through org.json coercion, and {"chat":"x"} gives 0.
	 */
	private int getMediaReadAgentValue(JSONObject json) {
		int numOfChat = 0;
		if (json != null) {
			try {
				numOfChat = json.getInt("chat");
			} catch (JSONException ie) {
				try {
					boolean hasChat = json.getBoolean("chat");
					numOfChat = (hasChat) ? 1 : 0;
				} catch (JSONException e) {
				}
			}
		}
		return numOfChat;
	}
	
	public void setProactivityCallbacks(JalverexProactivityCallbacks callback) {
		proactivityCallbacks = callback;
	}
	
	///
	// Call back interface
	
	interface JalverexResponse {
		public void onSuccess(JSONObject responseObject);
		public void onFailure(VolleyError error);
	}
	
	public void createNewContact(JalverexDataCollection dataCollection, Jalverex.JalverexContactCreationCallback callback) {
		mIsCreatingContact = true;
		// Always asks for a chat-type contact with no extra parameters.
		createNewContact(dataCollection, "chat", null, callback);
	}
	
	public void createNewContact(final JalverexDataCollection dataCollection, final String type, final JSONObject inParams, final Jalverex.JalverexContactCreationCallback callback) {
		// Hands the work to backgroundQueue so that the body is built off the caller's thread; the
		// callback fires later from the Volley reply.
		JalverexUtils.dispatch_async(new Runnable() {
			
			@Override
			public void run() {
				JalverexAPIManager.manager().asyncNewContact(dataCollection, type, inParams, callback);
				return;
			}
		},backgroundQueue);
		
	}
	
	@SuppressWarnings("unchecked")
	private void asyncNewContact(JalverexDataCollection dataCollection, final String type, final JSONObject inParams,  
			final Jalverex.JalverexContactCreationCallback callback) {
		JalverexLog.VDLog("CREATING CONTACT", "Creating a contact");
		JSONObject params = new JSONObject();
		String nick = null;
		// The data field carries the collection's JSON serialized as a single string, or the
		// literal "[]" when no collection is given.
		if (dataCollection == null) {
			JalverexUtils.putObjectToJSON(params, "data", "[]");
		} else {
			JalverexUtils.putObjectToJSON(params, "data", dataCollection.jsonRepresentation().toString());
			if (dataCollection.getNickname() != null) {
				nick = dataCollection.getNickname();
			}
		}
		// The nickname falls back in order: the collection's nickname, the application label, the
		// bundle name, and finally "Android".
		if (nick == null) {
			nick = JalverexUtils.getApplicationLabel();
			if (nick == null) {
				nick = JalverexUtils.applicationBundleName();
			}
			if (nick == null) {
				nick ="Android";
			}
		}
		JalverexUtils.putObjectToJSON(params, "nick", nick);

		JSONObject colorObject = new JSONObject();
		JalverexUtils.putJSONString(colorObject, "color", JalverexConfigurationManager.manager().getContactColor());

		if (type != null) {
			JalverexUtils.putObjectToJSON(params, "type", type);
		}
		// Caller parameters are copied last, so they overwrite data, nick or type under the same
		// key; keys whose value reads as null are skipped.
		if (inParams != null) {
			Iterator<String> keys = inParams.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object value = JalverexUtils.getObjectFromJSON(inParams,key);
				JalverexLog.VDLog("Key " + key + " - > " + value);
				if (value != null) {
					JalverexUtils.putObjectToJSON(params, key, value);
				}
			}
		}

		JalverexLog.VDLog("API", params.toString());
		executeJalverexRequest(Request.Method.POST, getURLString("new_contact"), params, new JalverexResponse() {

			@Override
			public void onSuccess(JSONObject responseObject) {
				JalverexLog.VDLog("asyncNewContact", "OK " + responseObject.toString());
				
				String id = JalverexUtils.getJSONString(responseObject, "id");
				String host = JalverexUtils.getJSONString(responseObject, "host");
				String key = JalverexUtils.getJSONString(responseObject, "key");
				
				JalverexContact contact = new JalverexContact(id, host, key);
				
				// Only chat contacts become the active contact and wipe the stored history; other
				// types are only handed to the callback.
				if (type != null && type.equalsIgnoreCase("chat")) {
					JalverexChatStorageManager.manager().clearHistory();
					JalverexAPIManager.manager().setContact(contact);
				}
				if (callback != null) {
					callback.onCreationSuccess(contact);
				}
				// Lowered after the callback has run, so code inside onCreationSuccess still sees
				// isCreatingContact() as true.
				JalverexAPIManager.manager().mIsCreatingContact = false;
			}

			@Override
			public void onFailure(VolleyError error) {
				JalverexLog.VDLog("asyncNewContact", "NOK " + error.toString());
				if (callback != null) {
					callback.onCreationFailure();
				}
				JalverexAPIManager.manager().mIsCreatingContact = false;
			}
			
		});
	}
	
	private void executeJalverexRequest(int method, String url, JSONObject jsonRequest,
			final JalverexResponse jalverexResponse) {
		// Every call becomes one JalverexRequest on the shared queue. A null handler still sends
		// the request but drops the reply.
		mRequestQueue.add(new JalverexRequest(method,
				url,
				jsonRequest,
				new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// Volley delivers these callbacks on the main thread, so every JalverexResponse
				// handler runs there.
				JalverexUtils._isMainThread("volley response OK");
				if (jalverexResponse != null) {
					jalverexResponse.onSuccess(response);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				JalverexUtils._isMainThread("volley response error");
				if (jalverexResponse != null) {
					jalverexResponse.onFailure(error);
				}
			}
		}));
	}
	
	
	private String getURLString(String service) {
		// The base URL comes from the configuration and falls back to the built-in host. The
		// result has the form base/a/<account>/api/mobile/<service>/<endpoint>.
		String host = JalverexConfigurationManager.manager().getConfigurationString(JalverexConfigurationManager.JalverexSDK_ConfigurationApiBaseURL, "https://www.jalverex.com");
		String acct_id = Jalverex.manager().getAccountID();
		String serv_id = Jalverex.manager().getServiceID();
		
		String url = host + "/a/" + acct_id + "/api/mobile/" + serv_id + "/" + service;
		JalverexLog.VDLog("JalverexApiManager", url);
		return url;
	}
	
	/**
	 * Sends only once the configuration is fetched, and only once per instance. In every other
	 * case a non-null token is saved, so a token given before the configuration arrives is sent by
	 * didFinishGettingConfiguration. A null token with the configuration ready becomes a
	 * clear_token request.
	 */
	public void sendPushToken(String pushToken) {
		if (didFetchConfiguration && !didSendPushToken) {
			this.asyncSendPushToken(pushToken);
		} else {
			if (pushToken != null) {
				JalverexConfigurationManager.manager().saveString(pushToken, JalverexConfigurationManager.JalverexSDK_ConfigurationPushToken);
			}
		}
	}
	
	private void asyncSendPushToken(String pushToken) {
		String urlString = getURLString("clear_token");
		int requestType = Request.Method.GET;
		JSONObject params = null;
		// A null token yields a GET to clear_token with no body; any other token yields a POST to
		// set_token with the body {"token": <token>}.
		if (pushToken != null) {
			urlString = getURLString("set_token");
			requestType = Request.Method.POST;
			params = new JSONObject();
			JalverexUtils.putJSONString(params, "token", pushToken);
		}
		
		// Marked before the reply arrives, so a failed request is not retried through
		// sendPushToken.
		didSendPushToken = true;
		executeJalverexRequest (requestType, urlString, params, new JalverexResponse() {

			@Override
			public void onSuccess(JSONObject responseObject) {
				JalverexLog.VDLog("PushToken -> OK");
			}

			@Override
			public void onFailure(VolleyError error) {
				JalverexLog.VDLog("PushToken -> NOK");
			}
		});
	}
	
    ///
    // Contact 
	
	public boolean hasPendingContact() {
		String pendingString = JalverexConfigurationManager.manager().getConfigurationString(JalverexConfigurationManager.JalverexSDK_ConfigurationPendingChat, null);
		JalverexLog.VDLog("PendingString" + pendingString);
		// parseBoolean is true only for a case-insensitive "true"; null or any other text yields
		// false.
		return Boolean.parseBoolean(pendingString);
	}
	
	public boolean hasRemoteConfiguration() {
		return didFetchConfiguration;
	}
	
	public JalverexContact getPendingContact() {
		return JalverexConfigurationManager.getSavedContact();
	}
	
	/**
	 * A saved contact replaces currentContact and receives the stored authorizations. Whichever
	 * contact is then held loads its history and connects only when it is neither connected nor
	 * connecting, so repeat calls do not open a second connection.
	 */
	public void restorePendingContact() {
		JalverexContact contact = this.getPendingContact();
		if (contact != null) {
			HashMap<String, Boolean> auths = JalverexConfigurationManager.manager().getContactAuthorizations();
			currentContact = contact;
			currentContact._setAuthorizations(auths);
			
		}
		if (currentContact != null) {
			if (!currentContact.isConnected() && !currentContact.isConnecting()) {
				JalverexChatStorageManager.manager().loadHistory(currentContact.contactID);
				currentContact.connect();
			}
		}
	}
	
	public interface JalverexProactivityCallbacks {
		/**
		 * Called after each availability poll: (count > 0, count, response) on success, and
		 * (false, 0, null) on failure.
		 */
		public void notifyNewAgentAvailability(boolean availability, int numOfChats, JSONObject media);
	}
	
	public JalverexContact contact() {
		return this.currentContact;
	}
	
	public void setContact(JalverexContact contact) {
		this.currentContact = contact;
	}
}
