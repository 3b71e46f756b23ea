package com.jalverex.sdk.internal;

import android.content.Context;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.JalverexBackgroundQueue;
import com.jalverex.sdk.internal.JalverexLog;
import com.jalverex.sdk.internal.JalverexXMPPUtils;
import com.jalverex.sdk.model.JalverexCustomAction;
import com.jalverex.sdk.model.JalverexEvent;
import com.jalverex.sdk.model.chat.JalverexMessage;
import com.jalverex.sdk.model.chat.JalverexPresence;
import com.jalverex.sdk.model.xmpp.JalverexBasePacketExtension;
import com.jalverex.sdk.model.xmpp.JalverexIQProvider;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.harmony.javax.security.auth.callback.Callback;
import org.apache.harmony.javax.security.auth.callback.CallbackHandler;
import org.apache.harmony.javax.security.auth.callback.UnsupportedCallbackException;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.ping.packet.Ping;
import org.xmlpull.v1.XmlPullParser;

public class JalverexXMPPConnection {

	private XMPPConnection xmppStream = null;
	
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
					sInstance.backgroundQueue.quit();
					sInstance.backgroundQueue = null;
					sInstance = null;
				}
			}
		});
	}
	
	/**
	 * Asks the server to end the session with an IQ of type SET carrying the "close" event.
	 */
	public void sendTerminate() {
		JalverexEvent event = new JalverexEvent();
		event.type = IQ.Type.SET;
		event.eventName = "close";
		this.send(event.getXmppIQ());
	}

	private void init(String host) {
		Context context = JalverexConfigurationManager.manager().getSharedApplication().getApplicationContext();
		SmackAndroid.init(context);
		
		this.host = host;

		ConnectionConfiguration configuration = new ConnectionConfiguration(this.host);
		configuration.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
		// No initial presence and no roster load at login; presence is left to the caller.
		configuration.setSendPresence(false);
		configuration.setRosterLoadedAtLogin(false);
		configuration.setReconnectionAllowed(true);
		try {
			SSLContext sslcontent = SSLContext.getInstance("TLS");
			sslcontent.init(null, new TrustManager[] {}, null);
			configuration.setCustomSSLContext(sslcontent);
		} catch (NoSuchAlgorithmException nsae) {
			nsae.printStackTrace();
		} catch (KeyManagementException kme) {
			kme.printStackTrace();
		} catch (SecurityException se) {
			
		}
		// Registers PLAIN with priority 0, the first position in the mechanism preference list.
		SASLAuthentication.supportSASLMechanism("PLAIN", 0);
		xmppStream = new XMPPConnection(configuration,new CallbackHandler() {

			@Override
			public void handle(Callback[] callbacks) throws IOException,
					UnsupportedCallbackException {
			}
		});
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

	private void addParsers() {
		ProviderManager pm = ProviderManager.getInstance();
		
		pm.addExtensionProvider("avatar", "http://jalverex.org/xmpp/avatar", new PacketExtensionProvider() {
			
			@Override
			public PacketExtension parseExtension(XmlPullParser parser)
					throws Exception {

				DefaultPacketExtension extension = new DefaultPacketExtension("avatar","http://jalverex.org/xmpp/avatar");
				
				boolean done = false;
				int eventType = parser.getEventType();

				while (!done) {
					
					if (eventType == XmlPullParser.START_TAG) {
						String elementName = parser.getName();
						String uriValue = parser.getAttributeValue("", "uri");
						if (uriValue != null)
							extension.setValue("uri", uriValue);
						
						if (parser.isEmptyElementTag()) {
							extension.setValue(elementName, "");
							done = true;
						} else if (eventType == XmlPullParser.TEXT) {
							String s = parser.getText();
							extension.setValue(elementName, s);
							done = true;
						}
					}
					eventType = parser.next();
				}

				return extension;
			}
		});
		
		// Turns any "encrypted" element into an extension whose value is "true", which marks the
		// message as encrypted.
		pm.addExtensionProvider("encrypted", "jabber:client", new PacketExtensionProvider() {
			
			@Override
			public PacketExtension parseExtension(XmlPullParser parser)	throws Exception {
				JalverexBasePacketExtension extension = null;
				boolean done = false;
				int eventType = parser.getEventType();
				while (!done) {
					if (eventType == XmlPullParser.START_TAG) {
						String elementName = parser.getName();
						if (elementName != null && elementName.equalsIgnoreCase("encrypted")) {
							extension = new JalverexBasePacketExtension("encrypted","jabber:client","true");
							done = true;
						}
					}
					if (!done) {
						eventType = parser.next();
					}
				}
				return extension;
			}
		});
		
		// nextText reads the element's text and leaves the parser on its end tag, so the timestamp
		// is kept as a raw string.
		pm.addExtensionProvider("ts", "jabber:client", new PacketExtensionProvider() {
			
			@Override
			public PacketExtension parseExtension(XmlPullParser parser)	throws Exception {
				JalverexBasePacketExtension extension = null;
				boolean done = false;
				int eventType = parser.getEventType();
				while (!done) {
					if (eventType == XmlPullParser.START_TAG) {
						String elementName = parser.getName();
						if (elementName != null && elementName.equalsIgnoreCase("ts")) {
							String time = parser.nextText();
							extension = new JalverexBasePacketExtension("ts","jabber:client", time);
							done = true;
						}
					}
					if (!done) {
						eventType = parser.next();
					}
				}
				return extension;
			}
		});
		
		// Both "request" and "event" IQs in this namespace are parsed by the same provider.
		pm.addIQProvider("request", "http://jalverex.org/xmpp", new JalverexIQProvider());
		pm.addIQProvider("event", "http://jalverex.org/xmpp", new JalverexIQProvider());
	}
	
	/**
	 * Listeners are attached to the shared instance's stream. Callbacks are read at event time, so
	 * callbacks set later still take effect.
	 */
	private void addListeners() {
		
		currentConnection().xmppStream.addConnectionListener(new ConnectionListener() {

			@Override
			public void reconnectionSuccessful() {
				JalverexLog.VDLog(TAG, "reconnectionSuccessful");

				if (connectionCallbacks != null) {
					connectionCallbacks.onConnected();
				}
			}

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

		currentConnection().xmppStream.addPacketSendingListener(new PacketListener() {
			
			
			@Override
			public void processPacket(Packet packet) {
				// Outgoing packets are reported only when message callbacks are set.
				if (contactMessageCallbacks == null) return;
				
				if (packet instanceof Message) {
					Message msg = (Message) packet;
					// Chat-state and receipt messages are skipped, so onSendMessage sees only
					// content messages.
					if (JalverexXMPPUtils.hasChatState(msg)) {
						return;
					}

					if (JalverexXMPPUtils.isReceipt(msg)) {
						return;
					}
					// Outgoing messages are decoded with the current encryption key, the same as
					// incoming ones.
					JalverexMessage jalverexMessage = new JalverexMessage(msg, currentConnection().key);
					jalverexMessage.isOutgoing = true;
					contactMessageCallbacks.onSendMessage(jalverexMessage);
					JalverexLog.VDLog(TAG,"OUT Message: " + msg.getBody());
				} else if (packet instanceof IQ) {
					IQ iq = (IQ) packet;
					JalverexLog.VDLog(TAG,"OUT IQ: " + iq.toXML().toString());
				} else if (packet instanceof JalverexIQ) {
					JalverexIQ viq = (JalverexIQ) packet;
					JalverexLog.VDLog(TAG,"OUT JALVEREX IQ: " + viq.toXML().toString());
					if (viq != null) {
						JalverexEvent event = viq.event;
						if (event != null && event.eventName != null && event.eventName.equalsIgnoreCase("custom")) {
							JalverexCustomAction act = new JalverexCustomAction(event.packetID, event.eventSubname, event.eventData);
							contactMessageCallbacks.onSendAction(act);
						}
					}
					
				} else if (packet instanceof Presence) {
					Presence presence = (Presence) packet;
					JalverexLog.VDLog(TAG,"OUT Presence: " + presence.toXML().toString());
				}
			}
		}, new PacketFilter() {
			
			@Override
			public boolean accept(Packet packet) {
				return true;
			}
		});

		currentConnection().xmppStream.addPacketListener(new PacketListener() {

			@Override
			public void processPacket(final Packet packet) {
				if (packet instanceof Message) {
					final Message msg = (Message) packet;
					// Every incoming non-receipt message is acknowledged with a receipt, even when
					// no callbacks are set. The receipt is sent on the background queue and
					// dropped if the stream is gone or down.
					if (!JalverexXMPPUtils.isReceipt(msg)) {
						JalverexUtils.dispatch_async(new Runnable() {
							
							@Override
							public void run() {
								Message receipt = JalverexXMPPUtils.generateReceipt(msg);
								if (xmppStream != null && xmppStream.isConnected()) {
									xmppStream.sendPacket(receipt);
								}
							}
						}, backgroundQueue);
					}
					if (contactMessageCallbacks != null) {
						// Receipts are never forwarded. Chat-state messages become typing
						// notifications instead of messages.
						if (JalverexXMPPUtils.isReceipt(msg)) {
							return;
						}
						
						if (JalverexXMPPUtils.hasChatState(msg)) {
							contactMessageCallbacks.onIsTyping(JalverexXMPPUtils.isTyping(msg));
						} else {
							JalverexMessage jalverexMessage = new JalverexMessage(msg, currentConnection().key);
							contactMessageCallbacks.onReceiveMessage(jalverexMessage);
						}
					}
					
					JalverexLog.VDLog(TAG,"IN Message: " + msg.getBody());
				} else if (packet instanceof JalverexIQ) {
					JalverexIQ viq = (JalverexIQ) packet;
					JalverexLog.VDLog(TAG,"IN JALVEREX IQ: " + viq.toXML().toString());
					// The IQ's packet ID and type are copied onto the event so a reply can refer
					// to the original request.
					viq.event.packetID = viq.getPacketID();
					viq.event.type = viq.getType();
					if (contactMessageCallbacks != null) {
						contactMessageCallbacks.onReceiveAction(viq.event);
					}
				} else if (packet instanceof IQ) {
					IQ iq = (IQ) packet;
					JalverexLog.VDLog(TAG,"IN IQ: " + iq.toXML().toString());
				} else if (packet instanceof Presence) {
					Presence presence = (Presence) packet;
					JalverexPresence jalverexPresence = new JalverexPresence(presence);

					if (contactMessageCallbacks != null) {
						contactMessageCallbacks.onReceivePresence(jalverexPresence);
					}

					JalverexLog.VDLog(TAG,"IN Presence: " + presence.toXML().toString());
				}
			}
		}, new PacketFilter() {
			
			@Override
			public boolean accept(Packet packet) {
				if (packet instanceof Message || packet instanceof IQ || packet instanceof Presence || packet instanceof JalverexIQ) {
					return true;
				}
				return true;
			}
		});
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
					currentConnection().xmppStream.login(user, password, platform + "|" + version);
					
					if (connectionCallbacks != null) {
						connectionCallbacks.onAuthenticated();
					}
					// The ping timer starts only after a successful login, so pings are never
					// scheduled for an unauthenticated stream.
					startPingTimer();
					isConnecting = false;
				} catch (Exception e) {
					if (connectionCallbacks != null) {
						int reason = 2;
						if (e != null) {
							if (e.getMessage() != null && e.getMessage().contains("authentication failed")) {
								JalverexLog.VELog("Connection fail auth Error - > XMPPConnectionCallbacks.ReasonErrorAuth");
								connectionCallbacks.onConnectionDidFailAuthentication();
								reason = 4;
							}
						}
						stopPingTimer();
						isConnecting = false;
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
	
	public void send(Packet p) {
		this.send(p,null);
	}
	
	/**
	 * The packet is sent on the background queue and only while connected and authenticated. The
	 * callback runs either way, so it does not confirm delivery.
	 */
	public void send(final Packet p, final Runnable callback) {
		JalverexUtils.dispatch_async(new Runnable() {

			@Override
			public void run() {
				if (isConnectedAndAuthenticated()) {
					xmppStream.sendPacket(p);
				}
				
				if (callback != null) {
					callback.run();
				}
			}
		},backgroundQueue);
	}
}
