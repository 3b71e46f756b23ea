/*
 * Manages one visitor's chat session with an agent over the shared XMPP connection. It keeps the
 * contact ID, host and key, opens the connection, and routes sent and received messages, presences
 * and typing states to the chat storage manager and then to registered listeners. Actions from the
 * server start location sharing, canned questions, transfers, custom actions and screenshots, each
 * gated by an SDK feature flag and by a user authorization saved through the configuration
 * manager. A 200 ms timer watches foreground/background state: going to the background sends a
 * background event and disconnects, and returning reconnects. connect() must run before any sender
 * works, and terminate() clears the session's identity.
 */
package com.jalverex.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.jalverex.sdk.internal.JalverexChatActivity;
import com.jalverex.sdk.internal.JalverexLog;
import com.jalverex.sdk.internal.JalverexXMPPUtils;
import com.jalverex.sdk.internal.managers.JalverexAPIManager;
import com.jalverex.sdk.internal.managers.JalverexChatStorageManager;
import com.jalverex.sdk.internal.managers.JalverexConfigurationManager;
import com.jalverex.sdk.internal.managers.JalverexLocalizationManager;
import com.jalverex.sdk.internal.managers.JalverexLocationManager;
import com.jalverex.sdk.internal.managers.JalverexNotificationManager;
import com.jalverex.sdk.internal.managers.JalverexXMPPConnection;
import com.jalverex.sdk.model.JalverexAgent;
import com.jalverex.sdk.model.JalverexCannedQuestion;
import com.jalverex.sdk.model.JalverexCustomAction;
import com.jalverex.sdk.model.JalverexEvent;
import com.jalverex.sdk.model.JalverexGeoLocation;
import com.jalverex.sdk.model.JalverexMessage;
import com.jalverex.sdk.model.JalverexPage;
import com.jalverex.sdk.model.JalverexPresence;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;

public class JalverexContact {
	public String contactID = null;
	public JalverexAgent currentAgent = null;
	public JalverexChatActivity chatActivity;
	public boolean isShowingChat;
	public boolean isTerminated;
	public boolean chatEndedByAgent;
	/**
	 * Counts messages received while no chat activity is attached and is pushed as the badge
	 * value; nothing in this class resets it.
	 */
	public int unreadMessages = 0;
	
	private String host = null;
	private String key = null;
	/**
	 * Packet ID of a pending one-shot geo request; while set, location fixes go out as RESULT
	 * replies to it instead of new SET events.
	 */
	private String geoRequestID;
	private Timer timerIsTyping;
	private boolean terminating;
	private boolean transferring;
 
	private JalverexXMPPConnection currentConnection = null;
	private JalverexContact contact = null;
	private JalverexChatStorageManager storageManager;
	private JalverexContactConnectionStateCallbacks connectionCallbacks = null;
	private ArrayList<JalverexContactEventCallbacks> contactEventsCallbackList = null;
	
	/**
	 * When true, every new location fix is forwarded, not just the one answering a request.
	 */
	private boolean autoGeoEnabled;
	/**
	 * Both authorizations start false unless loaded through _setAuthorizations; while false, the
	 * matching server request shows a popup instead of acting.
	 */
	private boolean geoUserAuthorization;
	private boolean screenUserAuthorization;
	private Timer backgroundTimer;
	/**
	 * Last sampled background state; starts false, so a contact that connects while the app is
	 * already in the background gets onBackground on the first timer tick.
	 */
	private boolean isInBackground = false;
	/**
	 * Set when the background handler disconnects on purpose, so onDisconnected keeps the
	 * connection reference and the chat view for the later reconnect.
	 */
	private boolean disconnectionRequestedOnBackground = false;
	
	public JalverexContact(String contactID, String host, String serviceKey) {
		this.contactID = contactID;
		this.host = host;
		this.key = serviceKey;
		// The storage manager is taken from its singleton before the object is used by any
		// callback.
		_init();
		contact = this;
	}
	
	public void setAgent(JalverexAgent jalverexAgent) {
		currentAgent = jalverexAgent;
	}
	
	/**
	 * Returned as Object so callers outside the SDK do not depend on the connection type.
	 */
	public Object _getCurrentConnection() {
		return currentConnection;
	}
	
	/**
	 * Only the location and screen keys are read; other keys are ignored and a missing key leaves
	 * its flag unchanged. Values under these keys must be non-null, since they are unboxed into
	 * booleans.
	 */
	public void _setAuthorizations(HashMap<String, Boolean> auths) {
		Iterator<String> it = auths.keySet().iterator();
		
		while (it.hasNext()) {
			String k = it.next();
			if (k != null && k.equals(JalverexConfigurationManager.JalverexSDK_Contact_LocationAuth))
				geoUserAuthorization = auths.get(k);
			if (k != null && k.equals(JalverexConfigurationManager.JalverexSDK_Contact_ScreenAuth))
				screenUserAuthorization = auths.get(k);
		}
	}
	
	/**
	 * Both flags are written together so saving one authorization never drops the other.
	 */
	public void _saveAuthorizations() {
		HashMap<String, Boolean> auths = new HashMap<String, Boolean>();
		auths.put(JalverexConfigurationManager.JalverexSDK_Contact_LocationAuth, geoUserAuthorization);
		auths.put(JalverexConfigurationManager.JalverexSDK_Contact_ScreenAuth, screenUserAuthorization);
		JalverexConfigurationManager.manager().saveContactAuthorizations(auths);
	}
	
	public JalverexAgent getAgent() {
		return currentAgent;
	}
	
	public boolean _hasAgent() {
		return (currentAgent != null);
	}
	
	public void setConnectionStateCallbacks(JalverexContactConnectionStateCallbacks connectionCallback) {
		connectionCallbacks = connectionCallback;
	}
	
	/**
	 * Each call appends, so the same listener added twice is notified twice; the list has no
	 * removal method.
	 */
	public void setContactEventCallbacks(JalverexContactEventCallbacks contactEventsCallback) {
		if (contactEventsCallbackList == null)
    		contactEventsCallbackList = new ArrayList<JalverexContactEventCallbacks>();
		contactEventsCallbackList.add(contactEventsCallback);
	}
	
	public void connect() {
		// The media fetcher and any earlier background timer are stopped first; terminate(true)
		// starts the media fetcher again.
		JalverexAPIManager.manager().stopMediaFetcher();
		stopBackgroundCheckTimer();
		
		// Login user is three parts joined by '|', e.g. "<VVCU>|<SDK name>|<SDK version>".
		String user = JalverexConfigurationManager.manager().getVVCU() + "|" + JalverexUtils._getJalverexSDKName() + "|" + JalverexUtils._getJalverexSDKVersion(); 
		currentConnection = JalverexXMPPConnection.currentConnection();
		currentConnection.setEncryptionKey(key);
		
		final JalverexContact self = this;
		currentConnection.setMessageCallbacks(new JalverexXMPPConnection.XMPPMessageCallbacks() {
			
			@Override
			public void onSendPresence(JalverexPresence presence) {}
			
			@Override
			public void onSendMessage(JalverexMessage message) {
				// Each sent message is stored first, then every non-null listener is told in
				// registration order.
				storageManager.manageMessage(message, false);
				if (contactEventsCallbackList != null) {
	    			for (int idx = 0; idx < contactEventsCallbackList.size(); idx++) {
	    				JalverexContactEventCallbacks cb = contactEventsCallbackList.get(idx);
	    				if (cb != null)
	    					cb.onMessageSent(message);
	        		}
	    		}
			}
			
			@Override
			public void onReceivePresence(JalverexPresence presence) {
				storageManager.managePresence(presence, false);
				if (contactEventsCallbackList != null) {
	    			for (int idx = 0; idx < contactEventsCallbackList.size(); idx++) {
	    				JalverexContactEventCallbacks cb = contactEventsCallbackList.get(idx);
	    				if (cb != null)
	    					cb.onAgentPresence(presence);
	        		}
	    		}
				// An ONLINE presence ends the transfer state set by a "transferred" action.
				if (presence.type == JalverexPresence.ONLINE) {
					self.transferring = false;
				}
			}
			
			@Override
			public void onReceiveMessage(JalverexMessage message) {
				storageManager.manageMessage(message, false);
				if (contactEventsCallbackList != null) {
	    			for (int idx = 0; idx < contactEventsCallbackList.size(); idx++) {
	    				JalverexContactEventCallbacks cb = contactEventsCallbackList.get(idx);
	    				if (cb != null)
	    					cb.onMessageReceived(message);
	        		}
	    		}
				// Unread count grows only while no chat activity is attached, e.g. three messages
				// with the chat closed give a badge of 3.
				if (self.chatActivity == null) {
					self.unreadMessages++;
					Jalverex.manager().setBadgeValue(self.unreadMessages);
				}
			}
			
			@Override
			public void onIsTyping(boolean isTyping) {
				storageManager.manageComposingState(isTyping);
				if (contactEventsCallbackList != null) {
	    			for (int idx = 0; idx < contactEventsCallbackList.size(); idx++) {
	    				JalverexContactEventCallbacks cb = contactEventsCallbackList.get(idx);
	    				if (cb != null)
	    					cb.onAgentTyping(isTyping);
	        		}
	    		}
			}
			
			@Override
			public void onSendAction(JalverexCustomAction action) {
				if (contactEventsCallbackList != null) {
	    			for (int idx = 0; idx < contactEventsCallbackList.size(); idx++) {
	    				JalverexContactEventCallbacks cb = contactEventsCallbackList.get(idx);
	    				if (cb != null)
	    					cb.onCustomActionSent(action);
	        		}
	    		}
			}
			
			@Override
			public void onReceiveAction(JalverexEvent event) {
				JalverexLog.VDLog("Contact", "onReceiveAction " + event.eventName + "  " + event.eventSubname);
				// Lowercased with a fixed English locale so matching does not change with the
				// device language.
				String actionName = event.eventName.toLowerCase(Locale.ENGLISH);
				// Only SET requests for "autogeo" and "question" are acknowledged here, with a
				// RESULT carrying the same packet ID; the ack goes out before the feature checks,
				// so it is sent even when the feature is off.
				if (event.type == IQ.Type.SET && (actionName.equals("autogeo") || actionName.equals("question"))) {
					// Request ACK to server
					JalverexEvent resp = new JalverexEvent();
					resp.type = IQ.Type.RESULT;
					resp.packetID = event.packetID;
					sendEvent(resp);
				}
				if (actionName.equals("autogeo")) {
					if (!Jalverex.manager()._isLocationFeatureEnabled()) {
						return;
					}
					String freqStrig = (String)event.attributes.get("freq");
					// A missing "freq" attribute counts as 0. Without authorization a popup asks
					// first; with it, 0 turns location off and any other value, e.g. "30", calls
					// enableLocationService(true, true, 30.0, null) for continuous updates.
					double freq = (freqStrig != null) ? Double.parseDouble(freqStrig) : 0;
					if (!self.geoUserAuthorization)
						self.showGeoAuthorizationPopup(freq, null, true);
					else if (freq == 0)
						self.enableLocationService(false, false, freq, null);
					else
						self.enableLocationService(true, true, freq, null);
				} else if (actionName.equals("geo")) {
					if (!Jalverex.manager()._isLocationFeatureEnabled()) {
						return;
					}
					// A one-shot request keeps its packet ID so the next fix is sent as the reply
					// to it.
					if (!self.geoUserAuthorization)
						self.showGeoAuthorizationPopup(0, event.packetID, false);
					else
						self.enableLocationService(false, true, 0, event.packetID);
				} else if (actionName.equals("question")) {
					// A question without data is dropped after its ack.
					if (event.eventData == null) {
						return;
					}
					
					if (!Jalverex.manager()._isCannedQuestionFeatureEnabled()) {
						return;
					}
					
					JalverexCannedQuestion question = new JalverexCannedQuestion(event.packetID, event.eventData);
					// Both answering and cancelling send an "answer" GET with the question's
					// packet ID and JSON, so the server gets a reply either way.
					question.showAlert(new JalverexCannedQuestion.JalverexCannedQuestionResponseCallback() {
						
						@Override
						public void onSuccess(JalverexCannedQuestion question) {
							JalverexLog.VDLog("Question", "OnSuccess " + question);
							JalverexEvent response = new JalverexEvent();
							response.packetID = question.packetID;
							response.eventData = question.jsonRepresentation();
							response.eventName = "answer";
							response.type = IQ.Type.GET;
							sendEvent(response);
						}
						
						@Override
						public void onCancel(JalverexCannedQuestion question) {
							JalverexLog.VDLog("Question", "onCancel");
							JalverexEvent response = new JalverexEvent();
							response.packetID = question.packetID;
							response.eventData = question.jsonRepresentation();
							response.eventName = "answer";
							response.type = IQ.Type.GET;
							sendEvent(response);
						}
					});
				} else if (actionName.equals("transferred")) {
					// Both old and new IDs are required; stored history moves to the new ID and
					// the new ID is saved, so a later connect() uses it.
					JSONObject data = (JSONObject)event.eventData;
					if (data != null) {
						String oldID = JalverexUtils.getJSONString(data, "old_id");
						String newID = JalverexUtils.getJSONString(data, "new_id");
						if (oldID != null && newID != null) {
							JalverexLog.VDLog("Transfer -> old:" + oldID + " new:" + newID);
				        	JalverexChatStorageManager.manager().moveHistory(oldID, newID);
				        	self.contactID = new String(newID);
							self.transferring = true;
							
							JalverexConfigurationManager.manager().saveContactID(newID);
						}
					}
				} else if (actionName.equals("custom")) {
					// The callback is looked up by the event's subname; codes with no registered
					// callback are silently ignored.
					String code = event.eventSubname;
					Jalverex.JalverexCustomActionCallback cb = Jalverex.manager().getCustomActionCallback(code);
					if (cb != null) {
						JalverexCustomAction customAction = new JalverexCustomAction(event.packetID, code, event.eventData);
						cb.onAction(customAction);
					}
				} else if (actionName.equals("screenshot")) {
					if (!Jalverex.manager()._isScreenshotFeatureEnabled()) {
						return;
					}
					// Same pattern as location: ask first without authorization, otherwise capture
					// right away.
					if (!self.screenUserAuthorization)
						self.showScreenshotAuthorizationPopup(event.packetID);
					else
						self.takeScreenshot(event.packetID);
				}
			}
		});
		currentConnection.setConnectionCallbacks(new JalverexXMPPConnection.XMPPConnectionCallbacks() {
			
			@Override
        	public void onDisconnecting() {
        		if (connectionCallbacks != null)
        			connectionCallbacks.onDisconnecting();
        	}
			
			@Override
			public void onDisconnected(final int reason, String errorMessage) {
				if (connectionCallbacks != null)
        			connectionCallbacks.onDisconnected(reason, errorMessage);
				
				// Every disconnect reports both a close from the other side and termination to
				// each listener.
				if (contactEventsCallbackList != null) {
	    			for (int idx = 0; idx < contactEventsCallbackList.size(); idx++) {
	    				JalverexContactEventCallbacks cb = contactEventsCallbackList.get(idx);
	    				if (cb != null) {
							cb.onCloseFromOtherPeer();
							cb.onTerminate();
	    				}
	        		}
	    		}
				
				// The switch has only a default branch, so every reason is handled alike: unless
				// the agent ended the chat or the background handler asked for the disconnect, the
				// reference is dropped and the chat view closed.
				switch (reason) {
					default:
						if (!chatEndedByAgent && !disconnectionRequestedOnBackground) {
							currentConnection = null;
							if (isShowingChat)
								hideView(false);
						}
						break;
				}
			}
			
			@Override
			public void onConnectionDidFailAuthentication() {
				if (connectionCallbacks != null)
        			connectionCallbacks.onConnectionDidFailAuthentication();
				if (contactEventsCallbackList != null) {
	    			for (int idx = 0; idx < contactEventsCallbackList.size(); idx++) {
	    				JalverexContactEventCallbacks cb = contactEventsCallbackList.get(idx);
	    				if (cb != null)
							cb.onCloseFromOtherPeer();
	        		}
	    		}
			}
			
			@Override
			public void onConnecting() {
				if (connectionCallbacks != null)
        			connectionCallbacks.onConnecting();
			}
			
			@Override
			public void onConnected() {
				// Re-read from the singleton so this contact holds whichever instance is current
				// after connecting.
				currentConnection = JalverexXMPPConnection.currentConnection();
				if (connectionCallbacks != null)
					connectionCallbacks.onConnected();
			}
			
			@Override
			public void onAuthenticated() {
				if (connectionCallbacks != null)
        			connectionCallbacks.onAuthenticated();
			}

			@Override
			public void onReconnecting() {
				// Same refresh on reconnect, so later sends use the current instance.
				currentConnection = JalverexXMPPConnection.currentConnection();
			}
		});
		
		// Contact data is saved before connecting.
		JalverexConfigurationManager.manager().saveContactData(contactID, host, key);
		currentConnection.connect(host, user, contactID);
		
		// Started after connect so state changes are only tracked for a live session.
		startBackgroundCheckTimer(new AppInBackgroundCallback() {
			public void onForeground() {
				self.disconnectionRequestedOnBackground = false;
				if (self.currentConnection != null) {
					self.currentConnection.reconnect();
					self.currentConnection.startPingTimer();
				}
				JalverexAPIManager.manager().startWidgetLogger();
				JalverexNotificationManager.dismissNotifications();
			}
			
			public void onBackground() {
				// The disconnect steps run as the send callback of the background event. When the
				// connection is not connected, sendBackground sends nothing and this callback
				// never runs, so no disconnect happens and the flag stays false.
				sendBackground(new Runnable() {
					@Override
					public void run() {
						self.disconnectionRequestedOnBackground = true;
						if (self.currentConnection != null) {
							self.currentConnection.disconnect();
							self.currentConnection.stopPingTimer();
						}
						JalverexAPIManager.manager().stopWidgetLogger();
						JalverexNotificationManager.dismissNotifications();
					}
				});
			}
		});
		JalverexNotificationManager.dismissNotifications();
	}
	
	/**
	 * Reuses the existing connection when there is one; after onDisconnected has cleared it, a
	 * full connect() rebuilds the callbacks.
	 */
	public void reconnect() {
		if (currentConnection != null) {
			if (!currentConnection.isConnected())
				currentConnection.reconnect();
		} else
			connect();
	}
	
	public void destroyConnection() {
		// Destroys the shared singleton only when this contact holds a connection.
		if (currentConnection != null)
			JalverexXMPPConnection.destroyConnection();
	}
	
	private void _init() {
		storageManager = JalverexChatStorageManager.manager();
	}
	
	public void terminate() {
		terminate(true);
	}
	
	public JalverexChatStorageManager _getStorageManager() {
		return storageManager;
	}
	
	/**
	 * The terminate packet is sent before the connection is destroyed, since nothing can be sent
	 * after. With hideView, the chat also closes, the media fetcher restarts and the API manager
	 * drops the contact. Afterwards the contact holds no connection, ID, host or key.
	 */
	public void terminate(boolean hideView) {
		if (currentConnection != null)
			currentConnection.sendTerminate();
		
		terminating = true;
		JalverexXMPPConnection.destroyConnection();
		
		if (Jalverex.manager()._isLocationFeatureEnabled())
			JalverexLocationManager.manager().stopLocationFetching();
		
		if (hideView) {
			hideView(true);
			JalverexAPIManager.manager().startMediaFetcher();
			JalverexAPIManager.manager().destroyContact(true);
		}
		
		currentConnection = null;
		contactID = null;
		host = null;
		key = null;
	}
	
	/**
	 * Records whether updates are continuous and which request they answer, then asks the SDK to
	 * switch location on or off at the given frequency.
	 */
	private void enableLocationService(boolean autogeo, boolean enable, double frequency, String requestID) {
		autoGeoEnabled = autogeo;
		geoRequestID = requestID;
		Jalverex.manager()._enableLocationService(enable, frequency);
	}
	
	public void _newGeoLocation(JalverexGeoLocation location) {
		// Fixes are forwarded only for continuous sharing or a pending request.
		if (autoGeoEnabled || geoRequestID != null)
			_sendGeoLocation(location);
	}
	
	/**
	 * Built on the main thread on the current activity. "No" does nothing, so the request gets no
	 * answer; "OK" saves the authorization and then makes the same choice as onReceiveAction would
	 * have.
	 */
	private void showGeoAuthorizationPopup(final double freq, final String requestID, final boolean autogeo) {
		final JalverexContact self = this;
		JalverexUtils.dispatch_on_main_thread(new Runnable() {
			@Override
			public void run() {
				Activity act = Jalverex.manager().getCurrentActivity();
				AlertDialog.Builder alert = new AlertDialog.Builder(act);
				String okBtn = JalverexLocalizationManager.manager().getLocalizedString("button_ok");
				String cancelBtn = JalverexLocalizationManager.manager().getLocalizedString("button_no");
				String message = JalverexLocalizationManager.manager().getLocalizedString("alert_location_request_message");
				String title = JalverexLocalizationManager.manager().getLocalizedString("alert_location_request_title");
				alert.setTitle(title);
				alert.setMessage(message);

				alert.setNegativeButton(cancelBtn, new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int which) {
					    // do nothing
					  }
				});

				alert.setPositiveButton(okBtn, new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int which) {
						  self.geoUserAuthorization = true;
						  self._saveAuthorizations();
						  if (autogeo) {
							if (freq == 0)
								self.enableLocationService(false, false, freq, requestID);
							else
								self.enableLocationService(true, true, freq, null);
						  } else
							self.enableLocationService(false, true, 0, requestID);
					  }
				});
				alert.show();
			}
		});
	}

	private void takeScreenshot(final String requestID) {
		final JalverexContact self = this;
		// The shown state is read from the global contact; an open chat is closed first so the
		// capture shows the app screen behind it.
		final boolean wasShowingChat = Jalverex.getContact().isShowingChat;
		if (wasShowingChat && self.chatActivity != null) {
			self.chatActivity.finish();
			Jalverex.getContact().isShowingChat = false;
			self.chatActivity = null;
		}
		
		JalverexUtils.dispatch_async(new Runnable() {
			@Override
			public void run() {
				// Wait up to 3 seconds for the chat activity to leave the foreground
				try {
					// Polls every 100 ms, at most 30 times, until the current activity is no
					// longer the chat activity; on timeout or interrupt it goes on and captures
					// anyway.
					int time = 3000;
					while (Jalverex.manager().getCurrentActivity() != null && (Jalverex.manager().getCurrentActivity() instanceof JalverexChatActivity) && time > 0) {
						int w = 100;
						Thread.sleep(w);
						time -= w;
					}
				} catch (InterruptedException e) {}
				
				JalverexUtils.dispatch_on_main_thread(new Runnable() {
					
					@Override
					public void run() {
						// The capture runs on the main thread, and the page event takes the
						// request's packet ID so it answers that request.
						final JalverexPage page = JalverexPage._takeCurrentPage();
						if (page != null)
							page.getEvent().packetID = requestID;
						
						// The chat is reopened only if it was shown before the capture, and the
						// page is then sent off the main thread.
						if (wasShowingChat) {
							showView(false);
						}
						
						if (page != null) {
							JalverexUtils.dispatch_async(new Runnable() {
								@Override
								public void run() {
									_sendPage(page);
								}
							});
						}
					}
				});
			}
		});
	}
	
	private void showScreenshotAuthorizationPopup(final String requestID) {
		final JalverexContact self = this;
		JalverexUtils.dispatch_on_main_thread(new Runnable() {
			@Override
			public void run() {
				Activity act = Jalverex.manager().getCurrentActivity();
				AlertDialog.Builder alert = new AlertDialog.Builder(act);
				String okBtn = JalverexLocalizationManager.manager().getLocalizedString("button_ok");
				String cancelBtn = JalverexLocalizationManager.manager().getLocalizedString("button_no");
				String message = JalverexLocalizationManager.manager().getLocalizedString("alert_screenshot_request_message");
				String title = JalverexLocalizationManager.manager().getLocalizedString("alert_screenshot_request_title");
				alert.setTitle(title);
				alert.setMessage(message);

				alert.setNegativeButton(cancelBtn, new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int which) {
					    // do nothing
					  }
				});

				alert.setPositiveButton(okBtn, new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int which) {
						self.screenUserAuthorization = true;
						self._saveAuthorizations();
					    self.takeScreenshot(requestID);
					  }
				});
				alert.show();
			}
		});
	}
	
	private interface AppInBackgroundCallback {
		public void onForeground();
		public void onBackground();
	}
	
	/**
	 * Any earlier timer is cancelled first so only one runs. The first check runs at once and then
	 * every 200 ms on the timer thread, and callbacks fire only when the sampled state changes.
	 */
	private void startBackgroundCheckTimer(final AppInBackgroundCallback cb) {
		stopBackgroundCheckTimer();
		backgroundTimer = new Timer();
		backgroundTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				boolean wasInBkg = isInBackground;
				isInBackground = JalverexUtils.isInBackground(Jalverex.getContext());
				if (wasInBkg != isInBackground) {
					if (isInBackground) {
						if (cb != null)
							cb.onBackground();
					} else {
						if (cb != null)
							cb.onForeground();
					}
				}
			}
		}, new Date(System.currentTimeMillis()), 200);
	}
	
	/**
	 * Cancel stops future runs and purge drops the cancelled task; the field is cleared so a new
	 * timer can start.
	 */
	private void stopBackgroundCheckTimer() {
		if(backgroundTimer != null) {
			backgroundTimer.cancel();
			backgroundTimer.purge();
			backgroundTimer = null;
		}
	}
	
	public void sendBackground() {
		sendBackground(null);
	}
	
	/**
	 * Does nothing when not connected; the callback then never runs.
	 */
	public void sendBackground(final Runnable callback) {
		if (currentConnection != null && currentConnection.isConnected()) {
			JalverexEvent bkgEvent = new JalverexEvent();
			bkgEvent.eventName = "background";
			bkgEvent.type = IQ.Type.SET;
			bkgEvent.packetID = JalverexUtils.getRandomUUID();
			currentConnection.send(bkgEvent.getXmppIQ(), callback);
		}
	}
	
	public void showView(boolean animated) {
		// Guards against starting a second chat activity while one is showing.
		if (isShowingChat)
			return;
		
		isShowingChat = true;
		Intent startChat = new Intent(Jalverex.getContext(), JalverexChatActivity.class);
        // NEW_TASK is required because the activity is started from the context returned by
        // Jalverex.getContext().
        startChat.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Jalverex.getContext().startActivity(startChat);
	}
	
	public void hideView(boolean animated) {
		// The saved open-chat flag is cleared only when an activity is attached, but the shown
		// flag is always reset.
		if (chatActivity != null) {
			chatActivity.hide(animated);
			JalverexConfigurationManager.manager().saveBoolean(false, JalverexConfigurationManager.JalverexSDK_ConfigurationOpenChat);
			chatActivity = null;
		}
		isShowingChat = false;
	}
	
	// Public senders methods
	
	public void sendMessage(JalverexMessage message) {
		// Messages are encrypted with the contact key; while disconnected they are dropped without
		// storage or listener calls.
		if (currentConnection != null && currentConnection.isConnected())
			currentConnection.send(message.xmppMessage(key));
	}
	
	public void sendChatState(boolean isTyping) {
		// The first true sends a typing state at once and then every 10 s; a later true while the
		// timer runs reschedules it without an immediate send. false only stops the timer and
		// sends nothing.
		if (isTyping) {
			if(timerIsTyping == null) {
				composingTimerAction();
            } else {
            	timerIsTyping.cancel();
            	timerIsTyping.purge();
            	timerIsTyping = null;
            }
			timerIsTyping = new Timer("com.jalverex.xmpp.timer.isTyping");
			timerIsTyping.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					composingTimerAction();
				}
			}, 10 * 1000, 10 * 1000);
		} else if (timerIsTyping != null) {
			timerIsTyping.cancel();
			timerIsTyping.purge();
			timerIsTyping = null;
		}
	}
	
	private void composingTimerAction() {
		// A null typing message or connection skips the send.
		Message m = JalverexXMPPUtils.generateIsTyping();
		if (m != null && currentConnection != null)
			currentConnection.send(m);
	}
	
	public void sendAction(JalverexCustomAction action) {
		// Null actions are ignored.
		if (action != null)
			sendEvent(action.getEvent());
	}
		
	public void sendEvent(JalverexEvent event) {
		// Events are dropped silently while disconnected or when null.
		if (currentConnection != null && currentConnection.isConnected() && event != null)
			currentConnection.send(event.getXmppIQ());
	}
	
	public void _sendPage(JalverexPage page) {
		if (currentConnection != null && currentConnection.isConnected())
			currentConnection.send(page.getEvent().getXmppIQ());
	}
	
	public void _sendGeoLocation(JalverexGeoLocation location) {
		// With a pending request the fix is a RESULT under its ID, otherwise a new SET with a
		// random UUID. The request ID is not cleared here, so later fixes reuse it until
		// enableLocationService changes it.
		String reqID = geoRequestID;
		IQ.Type type = IQ.Type.RESULT;
		
		if (reqID == null) {
			reqID = JalverexUtils.getRandomUUID();
			type = IQ.Type.SET;
		}
		
		JalverexEvent event = location.getEvent();
		event.packetID = reqID;
		event.type = type;
		sendEvent(event);
	}
	
	public boolean isConnectedAndAuthenticated() {
		return (isConnected() && isAuthenticated());
	}
	
	/**
	 * False when there is no connection.
	 */
	public boolean isConnected() {
		boolean resp = false;
		if (currentConnection != null)
			resp = currentConnection.isConnected();
		return resp;
	}
	
	public boolean isAuthenticated() {
		boolean resp = false;
		if (currentConnection != null)
			resp = currentConnection.isAuthenticated();
		return resp;
	}
	
	public boolean isConnecting() {
		// Reads the connection's field directly; false without a connection.
		if (currentConnection != null)
			return currentConnection.isConnecting;
		return false;
	}
	
	/**
	 * Listeners registered with setContactEventCallbacks; called on whatever thread the connection
	 * reports from.
	 */
	public interface JalverexContactEventCallbacks {
		void onAgentPresence(JalverexPresence presence);
		void onMessageReceived(JalverexMessage message);
		void onMessageSent(JalverexMessage message);
		void onCustomActionSent(JalverexCustomAction action);
		void onAgentTyping(boolean isTyping);
		void onCloseFromOtherPeer();
		void onTerminate();
	}
	
	/**
	 * Single listener for connection state; a new one replaces the old.
	 */
	public interface JalverexContactConnectionStateCallbacks {
		void onDisconnecting();
		void onDisconnected(int reason, String errorMessage);
		void onConnectionDidFailAuthentication();
		void onConnecting();
		void onConnected();
		void onAuthenticated();
	}
}
