package com.jalverex.sdk.internal;

import android.content.Context;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.JalverexBackgroundQueue;
import com.jalverex.sdk.internal.JalverexLog;
import com.jalverex.sdk.internal.JalverexXMPPUtils;
import com.jalverex.sdk.model.JalverexCustomAction;
import com.jalverex.sdk.model.JalverexEvent;
import com.jalverex.sdk.model.bot.JalverexBotMessage;
import com.jalverex.sdk.model.chat.JalverexChatAck;
import com.jalverex.sdk.model.chat.JalverexChatObject;
import com.jalverex.sdk.model.chat.JalverexMessage;
import com.jalverex.sdk.model.chat.JalverexPresence;
import com.jalverex.sdk.model.xmpp.JalverexIQ;
import com.jalverex.sdk.model.xmpp.JalverexIQHandler;
import com.jalverex.sdk.model.xmpp.JalverexIQProvider;
import com.jalverex.sdk.model.xmpp.JalverexXMPPAckExtension;
import com.jalverex.sdk.model.xmpp.JalverexXMPPAckExtensionProvider;
import com.jalverex.sdk.model.xmpp.JalverexXMPPMessage;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ReconnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.android.AndroidSmackInitializer;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Nonza;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.ping.packet.Ping;
import org.json.JSONObject;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.stringprep.XmppStringprepException;

public class JalverexXMPPConnection {

	private XMPPTCPConnection xmppStream = null;
	
	private static String TAG = "JalverexXMPPManager";
	
	private static JalverexXMPPConnection sInstance = null;
	
	private boolean isInitHost = false;
	private boolean isInitListeners = false;
	private boolean isInitParsers = false;
	public boolean isConnecting = false;
	
	public interface XMPPConnectionCallbacks {
		void onConnecting();
		void onConnected();
		void onReconnecting();
		void onAuthenticated();
		void onConnectionDidFailAuthentication();
		void onDisconnecting();
		void onDisconnected(int reason, String error);
	}
	
	public interface XMPPMessageCallbacks {
		void onReceiveMessage(JalverexMessage msg);
		void onSendMessage(JalverexMessage msg);
		void onReceivePresence(JalverexPresence pxs);
		void onSendPresence(JalverexPresence pxs);
		void onIsTyping(boolean isTyping);
		void onReceiveAction(JalverexEvent act);
		void onSendAction(JalverexCustomAction act);
		void onReceiveChatAck(JalverexChatAck ack);
		void onSendChatAck(JalverexChatAck ack);
	}
	
	public void setMessageCallbacks(XMPPMessageCallbacks callbacks){
		this.contactMessageCallbacks = callbacks;
	}
	
	public void setConnectionCallbacks(XMPPConnectionCallbacks callbacks){
		this.connectionCallbacks = callbacks;
	}
	
	private JalverexBackgroundQueue backgroundQueue;
	
	private Timer pingTimer;
	
	private String host = null;
	private String key = null;
	private String password = null;
	private String user = null;
	
	private XMPPMessageCallbacks contactMessageCallbacks = null;
	private XMPPConnectionCallbacks connectionCallbacks = null;

	private StanzaListener sendingListener = null;
	
	/**
	 * Lazily creates the shared instance together with the background queue that connect and send
	 * dispatch onto.
	 */
	public static JalverexXMPPConnection currentConnection() {
		if (sInstance == null) {
			sInstance = new JalverexXMPPConnection();
			sInstance.backgroundQueue = new JalverexBackgroundQueue();
		}

		return sInstance;
	}
	
	/**
	 * Any running timer is cancelled first, so at most one ping timer exists. The first ping fires
	 * at once, then every 20000 ms (20 s).
	 */
	public void startPingTimer() {
		this.stopPingTimer();

		pingTimer = new Timer();
		pingTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				JalverexLog.VDLog("Ping...");
				// Goes through send, so a ping is dropped while the stream is not connected and
				// authenticated.
				send(new Ping());
			}
		}, new Date(System.currentTimeMillis()), 20000);
	}
	
	public void stopPingTimer() {
		if (pingTimer != null) {
			pingTimer.cancel();
			pingTimer.purge();
			pingTimer = null;
		}
	}
	
	/**
	 * Teardown runs asynchronously. Clearing sInstance makes the next currentConnection call build
	 * a fresh instance with its own queue. Nothing happens if there is no stream yet.
	 */
	public static void destroyConnection() {
		JalverexUtils.dispatch_async(new Runnable() {
			
			@Override
			public void run() {
				if (sInstance != null && sInstance.xmppStream != null) {
					sInstance.stopPingTimer();
					sInstance.xmppStream.disconnect();
					sInstance.xmppStream = null;
					sInstance.backgroundQueue.requestStop();
					sInstance.backgroundQueue = null;
					sInstance = null;
				}
			}
		});
	}
	
	/**
	 * Asks the server to end the session with an IQ of type set carrying the "close" event, whose
	 * data holds the reason (close, cancel, abandon or dissuasion) and the contact's duration in
	 * milliseconds, for example {"reason":"cancel","duration":8000}. The callback runs once the
	 * IQ is handed to the stream.
	 */
	public void sendTerminate(String reason, long elapsedMillis, Runnable callback) {
		JalverexEvent event = new JalverexEvent();
		event.type = IQ.Type.set;
		event.eventName = "close";
		JSONObject data = new JSONObject();
		JalverexUtils.putJSONString(data, "reason", reason);
		JalverexUtils.putJSONLong(data, "duration", elapsedMillis);
		event.eventData = data;
		this.send(event.getXmppIQ(), callback);
	}

	private void init(String host) {
		Context context = JalverexConfigurationManager.manager().getSharedApplication().getApplicationContext();
		AndroidSmackInitializer.initialize(context);
		
		this.host = host;

		// The host is both the XMPP domain and the TCP target, on port 5222. TLS is used when the
		// server offers it, otherwise the stream stays plain TCP.
		XMPPTCPConnectionConfiguration.Builder configuration = XMPPTCPConnectionConfiguration.builder();
		try {
			configuration.setXmppDomain(this.host);
		} catch (XmppStringprepException xse) {
			xse.printStackTrace();
		}
		try {
			// Resolved by the platform, which also knows "localhost" and address literals.
			configuration.setHostAddress(InetAddress.getByName(this.host));
		} catch (UnknownHostException uhe) {
			configuration.setHost(this.host);
		}
		configuration.setPort(5222);
		configuration.setSecurityMode(ConnectionConfiguration.SecurityMode.ifpossible);
		// No initial presence and no roster load at login; presence is left to the caller.
		configuration.setSendPresence(false);
		Roster.setRosterLoadedAtLoginDefault(false);
		try {
			SSLContext sslcontent = SSLContext.getInstance("TLS");
			sslcontent.init(null, null, null);
			configuration.setCustomSSLContext(sslcontent);
		} catch (NoSuchAlgorithmException nsae) {
			nsae.printStackTrace();
		} catch (KeyManagementException kme) {
			kme.printStackTrace();
		} catch (SecurityException se) {
			
		}
		// PLAIN is the only SASL mechanism used.
		configuration.addEnabledSaslMechanism("PLAIN");
		xmppStream = new XMPPTCPConnection(configuration.build());
		ReconnectionManager.getInstanceFor(xmppStream).enableAutomaticReconnection();
	}
	
	public void setEncryptionKey(String encryptionKey) {
		this.key = encryptionKey;
	}
	
	public boolean isConnected() {
		if (xmppStream != null) {
			return xmppStream.isConnected();
		}
		return false;
	}
	
	public boolean isAuthenticated() {
		if (xmppStream != null) {
			return xmppStream.isAuthenticated();
		}
		return false;
	}
	
	public boolean isConnectedAndAuthenticated() {
		if (this.isConnected() && this.isAuthenticated()) {
			return true;
		}
		
		return false;
	}

	/**
	 * "encrypted", "ts" and "avatar" get no provider: Smack parses them into
	 * StandardExtensionElement, which JalverexMessage, JalverexBotMessage and JalverexPresence read.
	 */
	private void addParsers() {
		// The chat marker <displayed xmlns='urn:xmpp:chat-markers:0' id='...'/> is a read ack.
		ProviderManager.addExtensionProvider(JalverexXMPPAckExtension.DISPLAYED_NAME, JalverexXMPPAckExtension.NAMESPACE, new JalverexXMPPAckExtensionProvider());
		
		// Both "request" and "event" IQs in this namespace are parsed by the same provider.
		ProviderManager.addIQProvider("request", "http://jalverex.org/xmpp", new JalverexIQProvider());
		ProviderManager.addIQProvider("event", "http://jalverex.org/xmpp", new JalverexIQProvider());
	}
	
	/**
	 * Listeners are attached to the shared instance's stream. Callbacks are read at event time, so
	 * callbacks set later still take effect.
	 */
	private void addListeners() {
		
		currentConnection().xmppStream.addConnectionListener(new AbstractConnectionListener() {

			@Override
			public void authenticated(XMPPConnection connection, boolean resumed) {
				// A login that connect() does not run is the reconnection manager's: the
				// reconnection succeeded.
				if (isConnecting) {
					return;
				}
				JalverexLog.VDLog(TAG, "reconnectionSuccessful");

				if (connectionCallbacks != null) {
					connectionCallbacks.onConnected();
				}
			}

			@Override
			public void connectionClosedOnError(Exception e) {
				JalverexLog.VDLog(TAG, "connectionClosedOnError" + e.toString());
				
				if (connectionCallbacks != null) {
					connectionCallbacks.onDisconnected(2, e.getMessage());
				}
			}

			@Override
			public void connectionClosed() {
				JalverexLog.VDLog(TAG, "connectionClosed");
				
				// Only a normal close stops pinging here; after a close on error the timer keeps
				// running, and its pings are dropped until the stream is authenticated again.
				stopPingTimer();
				if (connectionCallbacks != null) {
					connectionCallbacks.onDisconnected(0, null);
				}
			}
		});

		ReconnectionManager.getInstanceFor(currentConnection().xmppStream).addReconnectionListener(new ReconnectionListener() {

			@Override
			public void reconnectionFailed(Exception e) {
				JalverexLog.VDLog(TAG, "reconnectionFailed");
				
				if (connectionCallbacks != null) {
					// Disconnect reason codes: 0 for a normal close, 2 for a close on error, 3
					// when automatic reconnection gave up, 4 for an authentication failure.
					connectionCallbacks.onDisconnected(3, e.getMessage());
				}
			}

			@Override
			public void reconnectingIn(int seconds) {
				JalverexLog.VDLog(TAG, "reconnectingIn");
				
				if (connectionCallbacks != null) {
					connectionCallbacks.onReconnecting();
				}
			}
		});

		sendingListener = new StanzaListener() {
			
			
			@Override
			public void processStanza(Stanza packet) {
				// Outgoing packets are reported only when message callbacks are set.
				if (contactMessageCallbacks == null) return;
				
				if (packet instanceof Message || packet instanceof JalverexXMPPMessage) {
					// Chat-state, receipt and chat-marker messages are skipped, so onSendMessage
					// sees only content messages.
					if (JalverexXMPPUtils.hasChatState(packet)) {
						return;
					}

					if (JalverexXMPPUtils.isReceipt(packet)) {
						return;
					}

					if (packet.getExtension(JalverexXMPPAckExtension.NAMESPACE) != null) {
						return;
					}
					// Outgoing messages are decoded with the current encryption key, the same as
					// incoming ones.
					JalverexMessage jalverexMessage = new JalverexMessage(packet, currentConnection().key);
					jalverexMessage.isOutgoing = true;
					contactMessageCallbacks.onSendMessage(jalverexMessage);
					JalverexLog.VDLog(TAG,"OUT Message: " + jalverexMessage.messageText);
				} else if (packet instanceof JalverexIQ) {
					JalverexIQ viq = (JalverexIQ) packet;
					JalverexLog.VDLog(TAG,"OUT JALVEREX IQ: " + viq.toXML(null).toString());
					if (viq != null) {
						JalverexEvent event = viq.event;
						// Custom events are reported as actions, except the vvcreq/vvcres
						// protocol ones, which stay internal as on the receiving side.
						if (event != null && event.eventName != null && event.eventName.equalsIgnoreCase("custom")
								&& !"vvcreq".equalsIgnoreCase(event.eventSubname) && !"vvcres".equalsIgnoreCase(event.eventSubname)) {
							JalverexCustomAction act = new JalverexCustomAction(event.packetID, event.eventSubname, event.eventData);
							contactMessageCallbacks.onSendAction(act);
						}
					}
					
				} else if (packet instanceof IQ) {
					IQ iq = (IQ) packet;
					JalverexLog.VDLog(TAG,"OUT IQ: " + iq.toXML(null).toString());
				} else if (packet instanceof Presence) {
					Presence presence = (Presence) packet;
					JalverexLog.VDLog(TAG,"OUT Presence: " + presence.toXML(null).toString());
				}
			}
		};
		currentConnection().xmppStream.addStanzaSendingListener(sendingListener, new StanzaFilter() {
			
			@Override
			public boolean accept(Stanza packet) {
				return true;
			}
		});

		currentConnection().xmppStream.addSyncStanzaListener(new StanzaListener() {

			@Override
			public void processStanza(final Stanza packet) {
				if (packet instanceof Message) {
					final Message msg = (Message) packet;
					final JalverexXMPPMessage jalverexXMPPMessage = new JalverexXMPPMessage(msg);
					// Every incoming message that is not itself an ack (receipt or chat marker) is
					// acknowledged with a delivery receipt, even when no callbacks are set. The
					// receipt is sent on the background queue and dropped if the stream is gone
					// or down.
					if (!JalverexXMPPUtils.isReceipt(msg) && !jalverexXMPPMessage.hasDisplayedChatMarker()) {
						JalverexUtils.dispatch_async(new Runnable() {
							
							@Override
							public void run() {
								Message receipt = JalverexXMPPUtils.generateDeliveryReceipt(msg);
								if (xmppStream != null && xmppStream.isConnected()) {
									try {
										xmppStream.sendStanza(receipt);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}, backgroundQueue);
					}
					if (contactMessageCallbacks != null) {
						// Receipts and chat markers become delivered and read acks. Chat-state
						// messages become typing notifications instead of messages.
						if (JalverexXMPPUtils.isReceipt(msg)) {
							contactMessageCallbacks.onReceiveChatAck(chatAck(JalverexChatAck.JalverexChatAckType.RECEIVED, JalverexXMPPUtils.getReceipt(msg).getId()));
							return;
						}

						if (jalverexXMPPMessage.hasDisplayedChatMarker()) {
							contactMessageCallbacks.onReceiveChatAck(chatAck(JalverexChatAck.JalverexChatAckType.READ, jalverexXMPPMessage.getDisplayedChatMarker().getElementID()));
							return;
						}
						
						if (JalverexXMPPUtils.hasChatState(msg)) {
							contactMessageCallbacks.onIsTyping(JalverexXMPPUtils.isTyping(msg));
						} else {
							// A message that carries the server's JSON in <json xmlns='urn:xmpp:json:0'> is a bot
							// message (body, template or quick replies, sender); with a key, its paths are
							// encrypted as event data's are.
							StandardExtensionElement json = msg.getExtension("json", "urn:xmpp:json:0");
							JalverexMessage jalverexMessage = json == null ? new JalverexMessage(msg, currentConnection().key)
									: new JalverexBotMessage(msg, currentConnection().key, (JSONObject) JalverexUtils.decryptJSON(JalverexUtils.jsonObjectFromString(json.getText()), currentConnection().key));
							contactMessageCallbacks.onReceiveMessage(jalverexMessage);
						}
					}
					
					JalverexLog.VDLog(TAG,"IN Message: " + msg.getBody());
				} else if (packet instanceof IQ) {
					// Jalverex IQs never get here: they are request IQs, which Smack hands to the
					// IQ request handlers only.
					IQ iq = (IQ) packet;
					JalverexLog.VDLog(TAG,"IN IQ: " + iq.toXML(null).toString());
				} else if (packet instanceof Presence) {
					Presence presence = (Presence) packet;
					JalverexPresence jalverexPresence = new JalverexPresence(presence);

					if (contactMessageCallbacks != null) {
						contactMessageCallbacks.onReceivePresence(jalverexPresence);
					}

					JalverexLog.VDLog(TAG,"IN Presence: " + presence.toXML(null).toString());
				}
			}
		}, new StanzaFilter() {
			
			@Override
			public boolean accept(Stanza packet) {
				if (packet instanceof Message || packet instanceof IQ || packet instanceof Presence || packet instanceof JalverexIQ) {
					return true;
				}
				return true;
			}
		});

		// JalverexIQ.getType() always answers get, so Smack looks the handler up under get
		// whatever the IQ's type; the IQ gets no automatic reply (the handler returns null).
		JalverexIQHandler.JalverexIQHandlerI eventHandler = new JalverexIQHandler.JalverexIQHandlerI() {

			@Override
			public IQ handleIQ(IQ packet) {
				if (packet instanceof JalverexIQ) {
					JalverexIQ viq = (JalverexIQ) packet;
					String viqXML = viq.toXML(null).toString();
					JalverexLog.VDLog(TAG,"IN JALVEREX IQ: " + viqXML);
					// The IQ's packet ID and type are copied onto the event so a reply can refer
					// to the original request.
					viq.event.packetID = viq.getStanzaId();
					viq.event.type = iqTypeOf(viqXML);
					if (contactMessageCallbacks != null) {
						contactMessageCallbacks.onReceiveAction(viq.event);
					}
				}
				return null;
			}
		};
		currentConnection().xmppStream.registerIQRequestHandler(new JalverexIQHandler(eventHandler, "request").getGetTypeHandler());
		currentConnection().xmppStream.registerIQRequestHandler(new JalverexIQHandler(eventHandler, "event").getGetTypeHandler());
	}

	/**
	 * The type written on the iq element, for example set for <iq type='set' id='1'>; get when
	 * there is none.
	 */
	private static IQ.Type iqTypeOf(String iqXML) {
		Matcher matcher = Pattern.compile("\\stype=['\"](\\w+)['\"]").matcher(iqXML.substring(0, iqXML.indexOf('>') + 1));
		return matcher.find() ? IQ.Type.fromString(matcher.group(1)) : IQ.Type.get;
	}

	private static JalverexChatAck chatAck(JalverexChatAck.JalverexChatAckType type, String messageId) {
		JalverexChatAck ack = new JalverexChatAck();
		ack.type = type;
		ack.messageId = messageId;
		ack.timestamp = new Date();
		return ack;
	}
	
	public void connect(final String host, final String user, final String password) {
		// Only one connect attempt runs at a time; calls made while one is in progress are
		// dropped, not queued. The flag is cleared at the end of the background attempt.
		if (this.isConnecting) {
			return;
		}
		this.isConnecting = true;
		
		// Host, parsers and listeners are set up once per instance, so a later connect with a
		// different host still uses the first host.
		if (!this.isInitHost) {
			this.init(host);
			this.isInitHost = true;
		}
		
		if (!this.isInitParsers) {
			this.addParsers();
			this.isInitParsers = true;
		}
		
		if (!this.isInitListeners) {
			this.addListeners();
			this.isInitListeners = true;
		}
		
		// Copies of the credentials are kept so reconnect can reuse the user.
		this.user = new String(user);
		this.password = new String(password);
		
		this.stopPingTimer();
		
		Runnable connect = new Runnable() {
			
			@Override
			public void run() {
				try {
					if (connectionCallbacks != null) {
						connectionCallbacks.onConnecting();
					}
					
					String platform = JalverexUtils._getJalverexSDKName();
					String version = JalverexUtils._getJalverexSDKVersion();
					
					// onConnected fires once the socket is up, before login; onAuthenticated
					// follows only after login succeeds.
					currentConnection().xmppStream.connect();
					
					if (connectionCallbacks != null) {
						connectionCallbacks.onConnected();
					}
					// The login resource is the SDK name and version joined by "|", for example
					// "name|1.0".
					currentConnection().xmppStream.login(user, password, Resourcepart.from(platform + "|" + version));
					
					if (connectionCallbacks != null) {
						connectionCallbacks.onAuthenticated();
					}
					// The ping timer starts only after a successful login, so pings are never
					// scheduled for an unauthenticated stream.
					startPingTimer();
					isConnecting = false;
				} catch (Exception e) {
					isConnecting = false;
					if (connectionCallbacks != null) {
						int reason = 2;
						if (e != null) {
							if (e instanceof SASLErrorException || (e.getMessage() != null && e.getMessage().contains("authentication failed"))) {
								JalverexLog.VELog("Connection fail auth Error - > XMPPConnectionCallbacks.ReasonErrorAuth");
								connectionCallbacks.onConnectionDidFailAuthentication();
								reason = 4;
							}
						}
						stopPingTimer();
						connectionCallbacks.onDisconnected(reason, e.getMessage());
					}
					e.printStackTrace();
				}
			}
		};
		JalverexUtils.dispatch_async(connect, backgroundQueue);
	}
	
	public void disconnect() {
		if (xmppStream != null) {
			xmppStream.disconnect();
		}
	}
	
	/**
	 * Acts only when a stream exists and is down. The password is replaced by the saved contact ID
	 * before connecting again with the stored host and user.
	 */
	public void reconnect() {
		if (xmppStream != null && !xmppStream.isConnected()) {
			this.password = JalverexConfigurationManager.getSavedContactID();
			this.connect(this.host,this.user,this.password);
		}
	}
	
	public void send(Stanza p) {
		this.send(p,null);
	}
	
	/**
	 * The packet is sent on the background queue and only while connected and authenticated. The
	 * callback runs either way, so it does not confirm delivery.
	 */
	public void send(final Stanza p, final Runnable callback) {
		JalverexUtils.dispatch_async(new Runnable() {

			@Override
			public void run() {
				if (isConnectedAndAuthenticated()) {
					try {
						if (p instanceof JalverexXMPPMessage) {
							// Smack's sendStanza takes only Message, Presence and IQ, so the
							// wrapper (typing, chat markers, message types other than chat) is
							// written as its own XML and reported to the sending listener here.
							xmppStream.sendNonza(new StanzaXML(p));
							if (sendingListener != null) {
								sendingListener.processStanza(p);
							}
						} else {
							xmppStream.sendStanza(p);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				if (callback != null) {
					callback.run();
				}
			}
		},backgroundQueue);
	}

	/**
	 * The key has just been set by a "key" event. Bodies are encrypted and decrypted with the key
	 * current at each stanza, so nothing is sent for it.
	 */
	public void notifyKeyEvent() {
		JalverexLog.VDLog(TAG, "encryption key set by the agent");
	}

	/**
	 * Sends the chat marker <displayed xmlns='urn:xmpp:chat-markers:0' id='{elementID}'/> and
	 * reports the READ ack once it is out. False when it cannot be sent now.
	 */
	public boolean sendReadReceiptForChatObject(JalverexChatObject chatObject) {
		if (chatObject == null || chatObject.elementID == null || !isConnectedAndAuthenticated()) {
			return false;
		}
		final JalverexChatAck ack = chatAck(JalverexChatAck.JalverexChatAckType.READ, chatObject.elementID);
		this.send(JalverexXMPPMessage.generateDisplayedChatMarker(chatObject.elementID), new Runnable() {

			@Override
			public void run() {
				if (contactMessageCallbacks != null) {
					contactMessageCallbacks.onSendChatAck(ack);
				}
			}
		});
		return true;
	}

	/**
	 * Sends the delivery receipt <received xmlns='urn:xmpp:receipts' id='{elementID}'/> and reports
	 * the RECEIVED ack.
	 */
	public void sendDeliveredReceiptForChatObject(JalverexChatObject chatObject) {
		if (chatObject == null || chatObject.elementID == null) {
			return;
		}
		final JalverexChatAck ack = chatAck(JalverexChatAck.JalverexChatAckType.RECEIVED, chatObject.elementID);
		this.send(JalverexXMPPUtils.generateDeliveryReceipt(chatObject.elementID), new Runnable() {

			@Override
			public void run() {
				if (contactMessageCallbacks != null) {
					contactMessageCallbacks.onSendChatAck(ack);
				}
			}
		});
	}

	/**
	 * A stanza as raw stream content.
	 */
	private static class StanzaXML implements Nonza {
		private final Stanza stanza;

		StanzaXML(Stanza stanza) {
			this.stanza = stanza;
		}

		@Override
		public String getNamespace() {
			return null;
		}

		@Override
		public String getElementName() {
			return Message.ELEMENT;
		}

		@Override
		public CharSequence toXML(String enclosingNamespace) {
			return stanza.toXML(enclosingNamespace);
		}
	}
}
