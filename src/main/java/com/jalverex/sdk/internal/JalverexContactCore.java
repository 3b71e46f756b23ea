/*
 * Holds the live state of the current chat contact and drives its session. _connect wires
 * callbacks onto the shared XMPP connection, which route incoming presences, messages and actions
 * to storage and then to listeners, and terminate tears the session down in a fixed order.
 * Protocol requests for capabilities, media offers and WebRTC signalling go out through
 * sendProtocolRequest with a callback and optional timer keyed by request id, and replies return
 * through manageProtocol. Media negotiation joins outgoing offers (_startWebRTC, changeMedia) and
 * incoming ones (onMediaOffer, then manageChangeMediaRequest) with permission requests and WebRTC
 * transitions, and reports results to the media callback list. Timers enforce the dissuasion,
 * transfer and offer timeouts and the typing resend, and a process lifecycle observer disconnects
 * in background and reconnects in foreground.
 */
package com.jalverex.sdk.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextThemeWrapper;

import com.jalverex.sdk.Jalverex;
import com.jalverex.sdk.JalverexContact;
import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.permissions.JalverexPermissionChecker;
import com.jalverex.sdk.model.JalverexCallbackCapsule;
import com.jalverex.sdk.model.JalverexCannedQuestion;
import com.jalverex.sdk.model.JalverexContactInfo;
import com.jalverex.sdk.model.JalverexContactTranscript;
import com.jalverex.sdk.model.JalverexCustomAction;
import com.jalverex.sdk.model.JalverexEvent;
import com.jalverex.sdk.model.JalverexGeoLocation;
import com.jalverex.sdk.model.JalverexPage;
import com.jalverex.sdk.model.chat.JalverexAgent;
import com.jalverex.sdk.model.chat.JalverexAttachment;
import com.jalverex.sdk.model.chat.JalverexChatAck;
import com.jalverex.sdk.model.chat.JalverexChatObject;
import com.jalverex.sdk.model.chat.JalverexMessage;
import com.jalverex.sdk.model.chat.JalverexPresence;
import com.jalverex.sdk.model.protocol.JalverexProtocolObject;
import com.jalverex.sdk.model.protocol.JalverexProtocolRequest;
import com.jalverex.sdk.model.protocol.JalverexProtocolResponse;
import com.jalverex.sdk.model.protocol.caps.JalverexCapabilities;
import com.jalverex.sdk.model.protocol.caps.JalverexCapabilitiesValue;
import com.jalverex.sdk.model.protocol.mo.JalverexMediaOfferRequest;
import com.jalverex.sdk.model.protocol.mo.JalverexMediaOfferRequestValue;
import com.jalverex.sdk.model.protocol.mo.JalverexMediaOfferResponse;
import com.jalverex.sdk.model.protocol.mo.JalverexMediaOfferResponseValue;
import com.jalverex.sdk.model.xmpp.JalverexXMPPMessage;
import androidx.lifecycle.GenericLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONObject;

// Abstraction of the current Jalverex user
public class JalverexContactCore extends JalverexContactInfo {

    /**
     * Milliseconds an outgoing media offer waits for its answer before sendProtocolRequest hands
     * its callback a "timeout" error: 150 × 1000 = 150,000 ms.
     */
    private static final long SEND_OFFER_TIMEOUT = 150 * 1000L;
    /**
     * Milliseconds an incoming media offer may stay unanswered before the timer started in _init
     * rejects it and dismisses the call popup: 120 × 1000 = 120,000 ms.
     */
    private static final long RECEIVED_OFFER_TIMEOUT = 120 * 1000L;
    /**
     * Agent serving this contact, null while still waiting. When null, manageTermination derives a
     * cancel, abandon or dissuasion reason, and manageBackground terminates instead of
     * disconnecting if a dissuasion time is configured.
     */
    public JalverexAgent currentAgent = null;
    /**
     * Last recorded agent presence; getLastAgentPresence returns it only while it belongs to
     * currentAgent.
     */
    private JalverexPresence lastAgentPresence = null;
    /**
     * Cleared by hideView. While it is null, each stored incoming message or attachment refreshes
     * the unread badge.
     */
    private JalverexChatActivity chatActivity; // The chat activity associated to this contact
    /**
     * Set by showView before the activity starts and cleared by hideView. It picks which activity
     * hosts popups, and on an unexpected disconnect terminate hides the view only when this is
     * false.
     */
    public boolean isShowingChat;
    public boolean isTerminated;
    /**
     * Set when a non-ONLINE presence arrives. It stops onDisconnected from terminating again, and
     * lets terminate send onCloseFromOtherPeer.
     */
    public boolean chatEndedByAgent;
    /**
     * Makes onTerminate reach the listeners at most once for this object, even if terminate runs
     * more than once.
     */
    private boolean terminationNotified = false;
    /**
     * notifyChatViewTerminated forwards to listeners only while this is true.
     */
    boolean userDidPressOnTerminateChatView = false;
    /**
     * True for a session restored from saved data. It keeps _connect from starting the dissuasion
     * timer, and the first ONLINE presence clears it and calls onResume to restore media.
     */
    public boolean isResumed = false;
    public boolean isResumedFromConversation = false;

    private String host = null;
    /**
     * Encryption key given to the connection and used for outgoing messages and attachments. If it
     * is null when a "key" action arrives, that action fills it and persists it.
     */
    private String _key = null;
    /**
     * Packet id of a pending one-shot location request. _sendGeoLocation answers with it as an IQ
     * result; when it is null a fresh id with IQ set is used. It stays set after a send, so later
     * fixes reuse it until enableLocationService replaces it.
     */
    private String geoRequestID;
    /**
     * Observer currently attached to the process lifecycle, so unregisterAppLifecycleCallback can
     * detach the same instance.
     */
    private GenericLifecycleObserver appLifecycleObserver;

    /**
     * Repeats the composing notice every 10 s while the user types; sendChatState and terminate
     * cancel it.
     */
    private Timer timerIsTyping;
    /**
     * Fires doDissuasion(null) once the dissuasion time passes with no agent; any received
     * presence or message stops it.
     */
    private Timer dissuasionTimer;
    /**
     * Fires doDissuasion("dissuasion") if a transfer is not followed by an ONLINE presence within
     * the configured time.
     */
    private Timer transferTimer;

    /**
     * Shared connection taken from JalverexXMPPConnection.currentConnection(). It is refreshed on
     * connect and reconnect, nulled at the end of terminate, and checked before each send.
     */
    private JalverexXMPPConnection currentConnection = null;

    private JalverexChatStorageManager storageManager;

    private JalverexContact.JalverexContactConnectionStateCallbacks connectionCallbacks = null;
    /**
     * Listeners called in registration order. Each event is then also forwarded to the singleton's
     * contactEventCallbacks.
     */
    private ArrayList<JalverexContact.JalverexContactEventCallbacks> contactEventsCallbackList = null;
    /**
     * Media listeners wrapped with an owner, so removeMediaCallbacks can drop all entries of one
     * owner. _init registers one owned by this contact, and that one stores remote capabilities
     * when they are parsed.
     */
    private ArrayList<JalverexCallbackCapsule> mediaEventCallbackList = null;
    /**
     * Receivers of incoming media offers; onMediaOffer calls each one. _init registers the one
     * that arms the offer timeout and asks the user.
     */
    private ArrayList<JalverexInternalMediaCallbacks> internalMediaCallbackList = null;
    /**
     * Call popup now on screen, kept so the offer timeout, dismissPopups and showPendingPopup can
     * reach it. Each button handler resets it to null.
     */
    private AlertDialog callPopupAlertDialog = null;

    /**
     * Built once by getLocalCapabilities and reused for every Capabilities and MediaGet request
     * and reply.
     */
    private JalverexCapabilities localCapabilities;
    /**
     * Filled only through the onCapabilities media callback registered in _init; the can-remote
     * checks return false or 0 while it is null.
     */
    private JalverexCapabilities remoteCapabilities;

    private JalverexMediaOfferRequest currentMediaOffer;
    private JalverexMediaOfferResponse currentMediaOfferResponse;

    /**
     * Waiting response handlers keyed by protocol request id; manageProtocol looks them up when a
     * response arrives.
     */
    private HashMap<String, JalverexInternalProtocolCallBack> protocolCallbacks;

    /**
     * Current audio and video state in both directions, updated by offer handling and passed to
     * the media listeners.
     */
    private JalverexMedia currentMediaStatus = new JalverexMedia();

    /**
     * Set by terminate so that the onDisconnected callback returns early instead of starting
     * another termination.
     */
    private boolean terminating;
    /**
     * True from the moment a transfer's history move completes until the next ONLINE presence.
     */
    private boolean transferring;
    /**
     * Set once the background IQ has been sent, so the disconnect that follows is not treated as a
     * reason to terminate; the next foreground event clears it.
     */
    private boolean disconnectionRequestedOnBackground = false;

    /**
     * True when periodic location sending was asked for, so _newGeoLocation forwards every fix
     * even without a request id.
     */
    private boolean autoGeoEnabled;
    /**
     * User consent for location sharing, loaded through _setAuthorizations and persisted by
     * _saveAuthorizations; when false, geo requests open a consent popup first.
     */
    private boolean geoUserAuthorization;
    /**
     * User consent for screenshots, changed only through setScreenUserAuthorization so listeners
     * hear of changes.
     */
    private boolean screenUserAuthorization;
    /**
     * Time the user last declined or stopped screenshots; screenshot requests within 10 s after it
     * are ignored.
     */
    private Date lastScreenshotStopDate = null;

    /**
     * Extra media listener for the request now in progress; each _startWebRTC call replaces it and
     * it is told before the general list.
     */
    private JalverexContact.JalverexMediaCallbacks chatActivityCurrentRequestMediaCallbacks;
    /**
     * Timeout timers of outgoing protocol requests, keyed by request id and removed by
     * _clearRequestTimer.
     */
    HashMap<String, Timer> protocolRequestsTimers = new HashMap<String, Timer>();
    /**
     * Timeout timers of received media offers, keyed by offer id and removed by
     * _clearReceivedMediaOfferTimer once the offer is answered or expires.
     */
    HashMap<String, Timer> mediaOfferRequestTimers = new HashMap<String, Timer>();

    /**
     * Start of the contact session; getDuration measures from it in whole seconds, and it is saved
     * with the contact data.
     */
    public Date startDate;

    public JalverexContactCore(String contactID, String host, String key, String customerExternalId)
    {
        // Passes a null start date, which _init replaces with the current time.
        this(contactID, host, key, null, customerExternalId);
    }

    // Initialize a contact : pass contactID, the hostID and the encryption key
    public JalverexContactCore(String contactID, String host, String key, Date startDate, String customerExternalId)
    {
        this.contactID = contactID;
        this.host = host;
        this._key = key;
        this.startDate = startDate;
        this.customerExternalId = customerExternalId;
        // Runs after the fields are set: it defaults startDate, picks the storage manager and
        // registers the internal media callbacks that cache capabilities and handle incoming
        // offers.
        _init();
    }

    void setAgent( JalverexAgent agent ) {
        this.currentAgent = agent;
    }

    void setLastAgentPresence(JalverexPresence agentPresence) {
        this.lastAgentPresence = agentPresence;
    }

    JalverexPresence getLastAgentPresence() {
        // The stored presence is returned only when both it and currentAgent exist and it belongs
        // to that agent; a presence from a previous agent yields null.
        return this.currentAgent != null && this.lastAgentPresence != null && this.currentAgent.isEqualToAgent(this.lastAgentPresence.agent) ? lastAgentPresence : null;
    }

    Object _getCurrentConnection() {
        return this.currentConnection;
    }

    public JalverexMedia getMedia() {
        return currentMediaStatus;
    }

    void _setAuthorizations(HashMap<String, Boolean> auths) {
        // Only the location and screen keys are read; other keys are skipped, and a key missing
        // from the map leaves its flag as it was.
        for (String k : auths.keySet()) {
            if (k != null && k.equals(JalverexConfigurationManager.JalverexSDK_Contact_LocationAuth)) {
                this.geoUserAuthorization = auths.get(k);
            }
            if (k != null && k.equals(JalverexConfigurationManager.JalverexSDK_Contact_ScreenAuth)) {
                this.screenUserAuthorization = auths.get(k);
            }
        }
    }

    void _setResumed(boolean resumed) {
        this.isResumed = resumed;
    }


    void _saveAuthorizations() {
        // Both flags are written together, so saving after one changes also persists the other as
        // it currently stands.
        HashMap<String, Boolean> auths = new HashMap<String, Boolean>();
        auths.put(JalverexConfigurationManager.JalverexSDK_Contact_LocationAuth, this.geoUserAuthorization);
        auths.put(JalverexConfigurationManager.JalverexSDK_Contact_ScreenAuth, this.screenUserAuthorization);
        JalverexConfigurationManager.manager().saveContactAuthorizations(auths);
    }

    public JalverexAgent getAgent() {
        return currentAgent;
    }
    boolean _hasAgent() {
        return this.currentAgent != null;
    }

    // Set this to know when a contact changes its state (connecting, connected, disconnected etc)
    public void setConnectionStateCallbacks(JalverexContact.JalverexContactConnectionStateCallbacks callbacks) {
        this.connectionCallbacks = callbacks;
    }

    private JalverexCapabilities getLocalCapabilities() {
        // Built on the first call and cached, so feature flags read here are fixed for the life of
        // this contact.
        if (this.localCapabilities == null) {
            JalverexCapabilities caps = new JalverexCapabilities();
            caps.addValue("Mobile", true);
            JalverexCapabilitiesValue webRTC = new JalverexCapabilitiesValue("WebRTC");
            webRTC.addKeyPair("VideoQuality", false);
            webRTC.addKeyPair("ScreenCapture", false);
            webRTC.addKeyPair("AudioRecording", false);
            webRTC.addKeyPair("VideoRecording", false);
            webRTC.addKeyPair("UnifiedPlan", true);
            caps.addValue(webRTC);

            JalverexCapabilitiesValue chat = new JalverexCapabilitiesValue("Chat");
            chat.addEngine("Native", true);

            JalverexCapabilitiesValue audio = null, video = null;
            JalverexCapabilitiesValue mediaAvailability = new JalverexCapabilitiesValue("MediaAvailability");
            mediaAvailability.addKeyPair("Chat", true);
            mediaAvailability.addKeyPair("Sharing", true);
            caps.addValue(mediaAvailability);

            // Voice and Video engines and their availability are advertised only when the WebRTC
            // feature is enabled; otherwise the Media value holds just Chat and Sharing.
            if (JalverexCore.manager()._isWebRTCFeatureEnabled()) {
                audio = new JalverexCapabilitiesValue("Voice");
                audio.addEngine("WebRTC", true);

                video = new JalverexCapabilitiesValue("Video");
                video.addEngine("WebRTC", true);
                mediaAvailability.addKeyPair("Voice", true);
                mediaAvailability.addKeyPair("Video", true);
            }


            JalverexCapabilitiesValue sharing = new JalverexCapabilitiesValue("Sharing");
            sharing.addEngine("Native", true);
            sharing.addKeyPair("DocumentPush", false);
            sharing.addKeyPair("FormSharing", false);
            // Cobrowsing, GeoLocation, Questions and FileTransfer mirror the app's feature
            // switches, while Location is always advertised as true.
            sharing.addKeyPair("Cobrowsing", JalverexCore.manager()._isScreenshotFeatureEnabled());
            sharing.addKeyPair("Location", true);
            sharing.addKeyPair("GeoLocation", JalverexCore.manager()._isLocationFeatureEnabled());
            sharing.addKeyPair("Questions", JalverexCore.manager()._isCannedQuestionFeatureEnabled());
            sharing.addKeyPair("FileTransfer", JalverexCore.manager()._isFileTransferFeatureEnabled());


            JalverexCapabilitiesValue media = new JalverexCapabilitiesValue("Media");
            media.addSubValue(chat);
            if (audio != null) {
                media.addSubValue(audio);
            }
            if (video != null) {
                media.addSubValue(video);
            }
            media.addSubValue(sharing);
            caps.addValue(media);
            this.localCapabilities = caps;
        }
        return this.localCapabilities;
    }

    boolean hasRemoteCapabilities() {
        boolean hasCaps = this.remoteCapabilities != null;
        return hasCaps;
    }

    void getRemoteCapabilities() {
        getRemoteCapabilities(null);
    }
    void getRemoteCapabilities(final JalverexContact.JalverexMediaCallbacks cb) {
        // When capabilities are already cached the callback runs at once on the calling thread and
        // no request is sent.
        if (this.remoteCapabilities != null) {
            if (cb != null) {
                cb.onCapabilities(this.remoteCapabilities);
            }
            return;
        }

        JalverexLog.VDLog("getRemoteCapabilities asking for remote caps");

        // Sent without a timeout, so if no response ever comes, cb is never called.
        sendProtocolRequest(JalverexProtocolRequest.request(JalverexUtils.getRandomUUIDNoDashes(), "Capabilities", getLocalCapabilities().toJSON()), new JalverexContact.JalverexProtocolCallBack() {
            @Override
            public void onProtocolCompleteEvent(JalverexProtocolRequest request, JalverexProtocolResponse response) {
                JalverexLog.VDLog("getRemoteCapabilities asking for remote caps - res: " + response);
                // Parsing does not assign remoteCapabilities itself: it calls the media callbacks,
                // and the one registered in _init stores the result before cb below reads it.
                if (response != null && response.error == null) {
                    parseRemoteCapabilities((JSONObject) response.payload);
                }

                if (cb != null) {
                    // cb gets the stored capabilities, which are still null after an error
                    // response or an unparseable payload.
                    cb.onCapabilities(remoteCapabilities);
                }

            }
        });
    }

    public void setContactEventCallbacks(JalverexContact.JalverexContactEventCallbacks callbacks) {
        // Each call appends, so listeners pile up; the same object registered twice is notified
        // twice.
        if(this.contactEventsCallbackList == null)
            this.contactEventsCallbackList = new ArrayList<JalverexContact.JalverexContactEventCallbacks>();
        this.contactEventsCallbackList.add(callbacks);
    }

    void addMediaCallbacks(JalverexContact.JalverexMediaCallbacks callbacks, Object owner) {
        if(this.mediaEventCallbackList == null)
            this.mediaEventCallbackList = new ArrayList<JalverexCallbackCapsule>();
        // The owner is kept only so removeMediaCallbacks can find the entry later; it is compared
        // by identity, not equals.
        JalverexCallbackCapsule capsule = new JalverexCallbackCapsule(callbacks, owner);
        this.mediaEventCallbackList.add(capsule);
    }

    void removeMediaCallbacks(Object owner) {
        // Matches are gathered first and removed afterwards, so the list is not changed while it
        // is being walked.
        ArrayList<JalverexCallbackCapsule> tbd = new ArrayList<JalverexCallbackCapsule>();
        if (this.mediaEventCallbackList != null) {
            for (int i = 0; i < this.mediaEventCallbackList.size(); i++) {
                JalverexCallbackCapsule capsule = this.mediaEventCallbackList.get(i);
                if (capsule.owner == owner) {
                    tbd.add(capsule);
                }
            }
        }
        if (tbd.size()>0) {
            this.mediaEventCallbackList.removeAll(tbd);
            tbd.clear();
        }
    }

    private void setInternalMediaCallbacks(JalverexInternalMediaCallbacks callbacks) {
        // Appends, so several internal receivers can each get every incoming offer.
        if(this.internalMediaCallbackList == null)
            this.internalMediaCallbackList = new ArrayList<JalverexInternalMediaCallbacks>();
        this.internalMediaCallbackList.add(callbacks);
    }
    // Connect to the system
    public void connect() {
        // Runs on a background thread, so the caller returns before the connection attempt starts.
        JalverexUtils.dispatch_async(new Runnable() {
            @Override
            public void run() {
                _connect();
            }
        });
    }

    private void _connect() {

        // A second call while already connected does nothing, so callbacks are not registered
        // twice.
        if (this.isConnected()) {
            return;
        }

        // Stops the polling that runs between sessions; terminate restarts it 3 s after hiding the
        // view.
        JalverexAPIManager.manager().stopMediaFetcher();
        JalverexAPIManager.manager().stopConversationChecker();
        // Drops any observer left from an earlier session before a new one is registered at the
        // end.
        this.unregisterAppLifecycleCallback();

        final JalverexContactCore self = this;
        String vvcu = this.originalVVCU != null ? this.originalVVCU: JalverexConfigurationManager.manager().getVVCU();
        // The login user joins three parts with pipes, for example "abc|sdk-name|4.2" for vvcu
        // "abc"; the saved original vvcu is used when present.
        String user = vvcu+"|"+ JalverexUtils._getJalverexSDKName() + "|" + JalverexUtils._getJalverexSDKVersion();
        currentConnection = JalverexXMPPConnection.currentConnection();
        // The key may still be null here; a later "key" action sets it on this same connection.
        currentConnection.setEncryptionKey(this._key);

        // A resumed session has already been waiting, so no new dissuasion countdown is started
        // for it.
        if (!isResumed)
            this.startDissuasionTimer();

        // Loads stored history before any live traffic arrives, so incoming items are merged with
        // it.
        storageManager.loadHistory(this);

        currentConnection.setMessageCallbacks(new JalverexXMPPConnection.XMPPMessageCallbacks() {
            @Override
            public void onSendPresence(JalverexPresence presence) {

            }

            @Override
            public void onSendMessage(final JalverexMessage message) {
                // Listeners hear about a sent message only after storage has handled it, so they
                // can read it back from the transcript.
                storageManager.manageMessage(message, self.contactID, false, () -> {

                    if (contactEventsCallbackList != null) {
                        for (int i = 0; i < contactEventsCallbackList.size(); i++) {
                            JalverexContact.JalverexContactEventCallbacks cb = contactEventsCallbackList.get(i);
                            if (cb != null) {
                                cb.onMessageSent(message);
                            }
                        }
                    }
                    // sends event on singleton too
                    if(JalverexCore.manager().contactEventCallbacks != null) {
                        JalverexCore.manager().contactEventCallbacks.onMessageSent(message);
                    }
                });

            }

            @Override
            public void onReceiveChatAck(final JalverexChatAck ack) {
                if (ack != null) {
                    // The ack is stored first; listeners and the badge refresh run in the storage
                    // completion.
                    JalverexChatStorageManager.manager().manageChatAck(ack, contactID, false, () -> {

                        if (contactEventsCallbackList != null) {
                            for (int i = 0; i < contactEventsCallbackList.size(); i++) {
                                JalverexContact.JalverexContactEventCallbacks cb = contactEventsCallbackList.get(i);
                                if (cb != null) {
                                    cb.onChatAckReceived(ack);
                                }
                            }
                        }

                        // sends event on singleton too
                        if (JalverexCore.manager().contactEventCallbacks != null) {
                            JalverexCore.manager().contactEventCallbacks.onChatAckReceived(ack);
                        }

                        // When the chat view is not showing, refresh the unread messages badge
                        if (!isShowingChat) {
                            // The badge is set on the main thread because the unread count is
                            // shown in the UI.
                            JalverexUtils.dispatch_on_main_thread(() -> {
                                JalverexCore.manager().setBadgeValue(self.getUnreadMessagesCount());
                            });
                        }
                    });
                }
            }

            @Override
            public void onSendChatAck(final JalverexChatAck ack) {

                if (ack != null) {
                    // Outgoing acks are stored like incoming ones, so the transcript holds the
                    // same state as the other side.
                    JalverexChatStorageManager.manager().manageChatAck(ack, contactID, false, () -> {
                        if (contactEventsCallbackList != null) {
                            for (int i = 0; i < contactEventsCallbackList.size(); i++) {
                                JalverexContact.JalverexContactEventCallbacks cb = contactEventsCallbackList.get(i);
                                if (cb != null) {
                                    cb.onChatAckSent(ack);
                                }
                            }
                        }
                        // sends event on singleton too
                        if (JalverexCore.manager().contactEventCallbacks != null) {
                            JalverexCore.manager().contactEventCallbacks.onChatAckSent(ack);
                        }
                    });
                }
            }

            @Override
            public void onReceivePresence(final JalverexPresence presence) {

                // Any agent presence means someone answered, so the wait-for-agent countdown
                // stops.
                stopDissuasionTimer();
                // A presence from the connection has no contact yet; the chat screen acts only on its own contact's.
                presence.contactID = contactID;

                // A GONE presence carries no agent, so attach the current one
                if (presence.type == JalverexPresence.GONE) {
                    // Without this the stored GONE presence and its listeners would have no agent
                    // to show.
                    presence.agent = currentAgent;
                }

                // Listeners and the ONLINE/other branching below run only after storage has
                // handled the presence.
                JalverexContactCore.this.storageManager.managePresence(presence, self.contactID, false, () -> {

                    if (contactEventsCallbackList != null) {
                        for (int i = 0; i < contactEventsCallbackList.size(); i++) {
                            JalverexContact.JalverexContactEventCallbacks cb = contactEventsCallbackList.get(i);
                            if (cb != null) {
                                cb.onAgentPresence(presence);
                            }
                        }
                    }

                    // sends event on singleton too
                    if (JalverexCore.manager().contactEventCallbacks != null) {
                        JalverexCore.manager().contactEventCallbacks.onAgentPresence(presence);
                    }

                    // ONLINE ends any transfer: the flag clears and onJoin cancels the transfer
                    // timeout.
                    if (presence.type == JalverexPresence.ONLINE) {
                        self.transferring = false;
                        JalverexContactCore.this.onJoin();

                        // Only the first ONLINE after a resume runs onResume, since the flag is
                        // cleared first.
                        if (JalverexContactCore.this.isResumed) {
                            JalverexContactCore.this.isResumed = false;
                            JalverexContactCore.this.onResume();
                        }

                    } else {
                        // Any non-ONLINE presence counts as the agent ending the chat; setting
                        // this keeps the disconnect that follows from calling terminate.
                        self.chatEndedByAgent = true;
                        // With WebRTC active, the call is stopped before the connection is
                        // destroyed, and media is then set all off so the widget can be hidden.
                        if (JalverexWebRTCManager2.manager().isActive()) {
                            JalverexWebRTCManager2.manager().stop(new Runnable() {
                                @Override
                                public void run() {
                                    self.destroyConnection();
                                    currentMediaStatus.set(false, false, false, false);
                                    notifyMediaStatusChanged(getMedia());
                                    JalverexCore.manager().hideContactWidget();
                                }
                            });
                        } else {
                            self.destroyConnection();
                        }

                    }
                });
            }

            @Override
            public void onReceiveMessage(final JalverexMessage message) {
                // Clear the dissuasion timer
                stopDissuasionTimer();


                // check if this message contains a presence calling the onReceivePresence() callback
                if (message == null) {
                    return;
                }

                // A message can also carry a presence; it is handled first through
                // onReceivePresence, then the message itself is stored below.
                JalverexPresence presence = JalverexPresence.presenceFromMessage(message);

                // The embedded presence is used only when there is no agent yet or it comes from
                // the current agent, so a presence from another agent is ignored.
                if (presence != null && (currentAgent == null || currentAgent.isEqualToAgent(presence.agent)) ) {
                    presence.contactID = contactID;
                    onReceivePresence(presence);

                }

                // proceed managing the message
                storageManager.manageMessage(message, contactID, false, () -> JalverexUtils.dispatch_on_main_thread(() -> {

                    if (contactEventsCallbackList != null) {
                        for (int i = 0; i < contactEventsCallbackList.size(); i++) {
                            JalverexContact.JalverexContactEventCallbacks cb = contactEventsCallbackList.get(i);
                            if (cb != null) {
                                cb.onMessageReceived(message);
                            }
                        }
                    }

                    // sends event on singleton too
                    if (JalverexCore.manager().contactEventCallbacks != null) {
                        JalverexCore.manager().contactEventCallbacks.onMessageReceived(message);
                    }

                    // Set badge value only when chat view is not showed
                    if (chatActivity == null) {
                        // Badge refresh runs on the main thread, as the storage completion is
                        // dispatched there.
                        JalverexCore.manager().setBadgeValue(self.getUnreadMessagesCount());
                    }
                }));

            }

            @Override
            // Set the 'is typing' flag
            public void onIsTyping(boolean isTyping) {

                // Storage gets the composing state before listeners, so the chat view can draw the
                // indicator from it.
                storageManager.manageComposingState(isTyping);

                if (contactEventsCallbackList != null) {
                    for (int i = 0; i < contactEventsCallbackList.size(); i++) {
                        JalverexContact.JalverexContactEventCallbacks cb = contactEventsCallbackList.get(i);
                        if (cb != null) {
                            cb.onAgentTyping(isTyping);
                        }
                    }
                }

                // sends event on singleton too
                if (JalverexCore.manager().contactEventCallbacks != null) {
                    JalverexCore.manager().contactEventCallbacks.onAgentTyping(isTyping);
                }

            }

            @Override
            public void onReceiveAction(JalverexEvent event) {

                // Names are compared in lower case with a fixed English locale, so "AutoGeo" and
                // "autogeo" match on any device.
                String actionName = event.eventName.toLowerCase(Locale.ENGLISH);


                // Manage automatic response
                if (event.type == IQ.Type.set && (actionName.equals("autogeo") || actionName.equals("question"))) {
                    // A set request for autogeo or question is answered at once with an empty
                    // result using the same packet id, before the feature checks below, so it is
                    // acknowledged even when the feature is off.
                    JalverexEvent resp = new JalverexEvent();
                    resp.type = IQ.Type.result;
                    resp.packetID = event.packetID;
                    sendEvent(resp);
                }


                // Automatic Geolocation
                if (actionName.equals("autogeo")) {

                    if (!JalverexCore.manager()._isLocationFeatureEnabled()) {
                        return;
                    }

                    // The frequency comes as text; when it is absent, freq stays 0.
                    String freqStrig = (String) event.attributes.get("freq");

                    double freq = 0.;
                    if (freqStrig != null) {
                        // For example "30" gives 30.0 and turns on periodic sending below, while
                        // "0" turns location off.
                        freq = Double.parseDouble(freqStrig);
                    }

                    // Without consent the popup asks first and applies the same frequency rule
                    // when the user accepts.
                    if (!self.geoUserAuthorization) {
                        self.showGeoAuthorizationPopup(freq, null, true);
                    } else {
                        if (freq == 0.) {
                            // A zero frequency disables the location service and leaves auto mode
                            // off.
                            self.enableLocationService(false, false, freq, null);
                        } else {
                            self.enableLocationService(true, true, freq, null);
                        }
                    }
                }
                // Geolocation
                else if (actionName.equals("geo")) {

                    if (!JalverexCore.manager()._isLocationFeatureEnabled()) {
                        return;
                    }
                    // A one-shot request keeps its packet id so the later fix is sent back as the
                    // result of this request.
                    if (!self.geoUserAuthorization) {
                        self.showGeoAuthorizationPopup(0, event.packetID, false);
                    }
                    else {
                        self.enableLocationService(false, true, 0, event.packetID);
                    }
                }
                // SetKey
                else if (actionName.equals("key")) {
                    // Only the first key is taken; a later key action is ignored while one is set.
                    // The key is set on the connection, announced, and then saved with the contact
                    // data.
                    if ((self._key == null) && (event.eventData instanceof JSONObject)) {
                        String keyValue = JalverexUtils.getJSONString((JSONObject) event.eventData, "key");
                        self._key = keyValue;
                        self.currentConnection.setEncryptionKey(self._key);
                        self.currentConnection.notifyKeyEvent();
                        JalverexConfigurationManager.manager().saveContactKey(self._key);
                        JalverexConfigurationManager.manager().saveContactData(contactID, host, _key, startDate, conversationID, originalVVCU, customerExternalId);
                    }
                }
                //Canned Question
                else if (actionName.equals("question")) {
                    // A question with no data, or with the feature off, is ignored after the
                    // automatic acknowledgement above.
                    if (event.eventData == null) {
                        return;
                    }

                    if (!JalverexCore.manager()._isCannedQuestionFeatureEnabled()) {
                        return;
                    }
                    // The question keeps the request packet id so the answer can be matched to it.
                    JalverexCannedQuestion question = new JalverexCannedQuestion(event.packetID, event.eventData);

                    question.showAlert(new JalverexCannedQuestion.JalverexCannedQuestionResponseCallback() {
                        @Override
                        public void onSuccess(JalverexCannedQuestion question) {

                            JalverexLog.VDLog("Question OnSuccess " + question);

                            // Both an answer and a cancel are sent back as an "answer" event with
                            // the question's packet id and its JSON, so the agent always gets a
                            // reply.
                            JalverexEvent response = new JalverexEvent();
                            response.packetID = question.packetID;
                            response.eventData = question.jsonRepresentation();
                            response.eventName = "answer";
                            response.type = IQ.Type.get;

                            sendEvent(response);
                        }

                        @Override
                        public void onCancel(JalverexCannedQuestion question) {
                            JalverexLog.VDLog("Question onCancel");

                            JalverexEvent response = new JalverexEvent();
                            response.packetID = question.packetID;
                            response.eventData = question.jsonRepresentation();
                            response.eventName = "answer";
                            response.type = IQ.Type.get;

                            sendEvent(response);
                        }
                    });
                }

                // Transfer
                else if (actionName.equals("transferred")) {
                    // A transfer needs both old_id and new_id; with either one missing nothing
                    // changes.
                    JSONObject data = (JSONObject) event.eventData;
                    if (data != null) {
                        String oldID = JalverexUtils.getJSONString(data, "old_id");
                        String newID = JalverexUtils.getJSONString(data, "new_id");
                        if (oldID != null && newID != null) {
                            JalverexLog.VDLog("Transfer -> old:"+oldID+" new:"+newID);

                            // The countdown starts before the history move, so a transfer that
                            // never reaches ONLINE still ends in dissuasion.
                            startTransferTimeoutTimer();

                            // contactID changes only after the history has moved, so messages are
                            // stored under the new id from then on.
                            JalverexChatStorageManager.manager().moveHistory(oldID, newID, () -> {
                                self.contactID = newID;
                                self.transferring = true;
                                JalverexConfigurationManager.manager().saveContactID(newID);

                                if (contactEventsCallbackList != null) {
                                    for (int i = 0; i < contactEventsCallbackList.size(); i++) {
                                        JalverexContact.JalverexContactEventCallbacks cb = contactEventsCallbackList.get(i);
                                        if (cb != null) {
                                            cb.onTransferred(oldID, newID);
                                        }
                                    }
                                }
                                // sends event on singleton too
                                if( JalverexCore.manager().contactEventCallbacks != null )
                                    JalverexCore.manager().contactEventCallbacks.onTransferred(oldID, newID);
                            });

                        }
                    }
                }
                // Custom Action
                else if (actionName.equals("custom")) {
                    String code = event.eventSubname;
                    // vvcreq and vvcres carry protocol requests and responses and go to
                    // manageProtocol; any other code goes to the app's custom action handler for
                    // that code, if one is registered.
                    if (code.equalsIgnoreCase("vvcreq") || code.equalsIgnoreCase("vvcres")) {
                        if (code.equalsIgnoreCase("vvcreq")) {
                            JalverexProtocolRequest req = JalverexProtocolRequest.requestFromEvent(event);
                            manageProtocol(req);
                        } else {
                            JalverexProtocolResponse res = JalverexProtocolResponse.responseFromEvent(event);
                            manageProtocol(res);
                        }
                    } else {
                        Jalverex.JalverexCustomActionCallback cb = JalverexCore.manager().getCustomActionCallback(code);
                        if (cb != null) {
                            JalverexCustomAction customAction = new JalverexCustomAction(event.packetID, code, event.eventData);

                            cb.onAction(customAction);
                        }
                    }
                }
                // Screenshot
                else if (actionName.equals("screenshot")) {

                    // With the screenshot feature off, both screenshot start and end events are
                    // ignored.
                    if (!JalverexCore.manager()._isScreenshotFeatureEnabled()) {
                        return;
                    }

                    // check if the request is coming close to when the user pressed stop
                    if (lastScreenshotStopDate != null) {
                        long diff = new Date().getTime() - lastScreenshotStopDate.getTime();
                        // For example, a stop at 12:00:00 and a request at 12:00:04 gives diff
                        // 4000 ms, so the request is dropped; at 12:00:12 it is handled. A
                        // negative diff from a clock change is not dropped.
                        if (diff >= 0 && diff < 10 * 1000) {
                            JalverexLog.VDLog("ignoring screenshot request, it arrived within 10 seconds after the user said to stop: " + diff);
                            return;
                        }
                    }

                    // Without consent the popup asks first; an accepted popup grants consent and
                    // takes the screenshot.
                    if (!screenUserAuthorization) {
                        showScreenshotAuthorizationPopup(event.packetID);
                    } else {
                        self.takeScreenshot(event.packetID);
                    }
                } else if (actionName.equals("screenshotended")) {
                    if (!JalverexCore.manager()._isScreenshotFeatureEnabled()) {
                        return;
                    }
                    // The agent's end of the session withdraws consent, so the next request asks
                    // the user again.
                    manageScreenshotEnded();
                }else if (actionName.equals("attachment")) {
                   // The attachment is decoded with the contact key, and the event is acknowledged
                   // only while the connection is up.
                   JalverexAttachment attachment = JalverexAttachment.attachmentFromEvent(event, self._key);
                   attachment.contactID = contactID;
                   if (self.currentConnection != null && self.currentConnection.isConnected()) {
                       self.currentConnection.send(event.getAck());
                   }
                   // While the chat view is closed, the badge is refreshed once storage has the
                   // attachment.
                   storageManager.manageAttachment(attachment, contactID,false, () -> {

                       if (chatActivity == null) {
                           JalverexCore.manager().setBadgeValue(self.getUnreadMessagesCount());
                       }
                   });
                }
            }

            @Override
            public void onSendAction(JalverexCustomAction action) {
                // Sent custom actions are reported to listeners in the same way as received
                // messages.
                if (contactEventsCallbackList != null) {
                    for (int i = 0; i < contactEventsCallbackList.size(); i++) {
                        JalverexContact.JalverexContactEventCallbacks cb = contactEventsCallbackList.get(i);
                        if (cb != null) {
                            cb.onCustomActionSent(action);
                        }
                    }
                }

                // sends event on singleton too
                if( JalverexCore.manager().contactEventCallbacks != null )
                    JalverexCore.manager().contactEventCallbacks.onCustomActionSent(action);


            }
        });

        currentConnection.setConnectionCallbacks(new JalverexXMPPConnection.XMPPConnectionCallbacks() {
            @Override
            public void onDisconnecting() {
                if (connectionCallbacks != null) {
                    connectionCallbacks.onDisconnecting();
                }
            }

            @Override
            public void onDisconnected(int reason, String errorMessage) {

                // After a termination has started, disconnect events are not passed on and do not
                // start another one.
                if ( isTerminated || terminating ) {
                    return;
                }

                if (connectionCallbacks != null) {
                    connectionCallbacks.onDisconnected(reason, errorMessage);
                }
                // For reason codes 5, 1 and 3 listeners are told and the contact is kept; any
                // other code may end the contact below.
                if (reason == 5) {
                    return;
                }
                if (reason == 1) {
                    return;
                }
                if (reason == 3) {
                    return;
                }

                // An unexpected disconnect terminates the contact unless the agent ended the chat
                // or the app disconnected on purpose in background; the view is hidden only when
                // the chat screen is not open.
                if(!chatEndedByAgent && !disconnectionRequestedOnBackground) {
                    terminate(!isShowingChat);
                }

            }

            @Override
            public void onConnectionDidFailAuthentication() {
                if (connectionCallbacks != null) {
                    connectionCallbacks.onConnectionDidFailAuthentication();
                }
            }

            @Override
            public void onConnecting() {
                if (connectionCallbacks != null) {
                    connectionCallbacks.onConnecting();
                }
            }

            @Override
            public void onConnected() {
                // The connection object is fetched again on connect and on reconnect, so sends go
                // through the current instance.
                JalverexContactCore.this.currentConnection = JalverexXMPPConnection.currentConnection();
                if (connectionCallbacks != null) {
                    connectionCallbacks.onConnected();
                }
            }

            @Override
            public void onAuthenticated() {
                if (connectionCallbacks != null) {
                    connectionCallbacks.onAuthenticated();
                }
                // Capabilities are requested once authenticated, as the server needs an
                // authenticated session for protocol requests.
                getRemoteCapabilities();
            }

            @Override
            public void onReconnecting() {
                JalverexContactCore.this.currentConnection = JalverexXMPPConnection.currentConnection();
            }
        });

        // Contact data is saved before connecting, so a session interrupted during the connect can
        // still be resumed.
        JalverexConfigurationManager.manager().saveContactData(contactID, host, _key, startDate, conversationID, originalVVCU, customerExternalId);
        currentConnection.connect(this.host, user, contactID);


        AppInBackgroundCallback cb = new AppInBackgroundCallback() {
            @Override
            public void onForeground() {
                JalverexLog.VDLog( "ON FOREGROUND EVENT");
                JalverexCore.manager()._isAppInForeground = true;
                // While this flag is set, one background and foreground pair is skipped:
                // background returns early and the next foreground clears the flag and returns
                // without reconnecting.
                if (JalverexConfigurationManager.manager().disableBackgroundCheckForAttachment == true) {
                    JalverexConfigurationManager.manager().disableBackgroundCheckForAttachment = false;
                    return;
                }

                // Clearing the flag first makes later disconnects count again for termination.
                disconnectionRequestedOnBackground = false;
                if (currentConnection != null) {
                    currentConnection.reconnect();
                    currentConnection.startPingTimer();
                }

                JalverexAPIManager.manager().startWidgetLogger();
                JalverexAPIManager.manager().startConversationChecker();


            }

            @Override
            public void onBackground() {
                JalverexLog.VDLog( "ON BACKGROUND EVENT");
                JalverexCore.manager()._isAppInForeground = false;
                if (JalverexConfigurationManager.manager().disableBackgroundCheckForAttachment == true) {
                    return;
                }
                // Either terminates a contact still waiting for an agent or sends a background
                // notice and disconnects.
                manageBackground();
            }
        };

        // Registered last, after the connection attempt has started.
        registerAppLifecycleCallback(cb);

    }

    private void manageScreenshotEnded() {
        // Revoking through the setter persists the change and informs listeners.
        setScreenUserAuthorization(false);
    }
    public void reconnect() {

        // Reuses the existing connection when there is one; with none, a full connect runs and
        // registers all callbacks again.
        if (currentConnection != null) {
            if (!currentConnection.isConnected()) {
                currentConnection.reconnect();
            }
        } else {
            this.connect();
        }
    }


    public void destroyConnection() {
        // Destroys the shared connection but leaves currentConnection set; terminate nulls it.
        if (currentConnection != null) {
            JalverexXMPPConnection.destroyConnection();
        }
    }

    private void _init() {
        // A restored session keeps its saved start date; a new one starts counting now.
        if (startDate == null) {
            startDate = new Date();
        }
        storageManager = JalverexChatStorageManager.manager();

        // Registered with this contact as owner, so it stays in the media list through every
        // notification.
        this.addMediaCallbacks(new JalverexContact.JalverexMediaCallbacks() {
            @Override
            public void onWaiting(boolean userInitiated) {

            }

            @Override
            public void onMediaStatusChanged(JalverexMedia status) {
                // When all media is off the contact widget is hidden, and 100 ms later the side
                // tab is shown again.
                if( status != null && status.isAllOff() ) {

                    JalverexCore.manager().hideContactWidget();
                    JalverexUtils.dispatch_async_delayed(new Runnable() {
                        @Override
                        public void run() {
                            JalverexCore.showSideTab();
                        }
                    }, 100);
                }
            }

            @Override
            public void onError(boolean rejected, String error) {

            }

            @Override
            public void onCapabilities(JalverexCapabilities caps) {
                // This is where remoteCapabilities gets its value; a null result leaves the
                // previous value in place.
                if(caps != null)
                    remoteCapabilities = caps;
            }

        }, this);

        // Every incoming media offer passes through here: its timeout is armed before the user is
        // asked.
        this.setInternalMediaCallbacks(new JalverexInternalMediaCallbacks() {
            @Override
            public void onMediaRequest(final JalverexMediaOfferRequest mo, final int localAudio, final int localVideo, final int remoteAudio, final int remoteVideo) {

                final String requestId = mo.requestID;
                // The timer is named after the offer id and stored under it, so answering the
                // offer can cancel it.
                Timer timeoutTimer = new Timer(requestId);

                if (mediaOfferRequestTimers != null) {
                    mediaOfferRequestTimers.put(requestId, timeoutTimer);
                }

                // Scheduled on a background thread. If the offer has already been answered, its
                // timer is cancelled and schedule throws IllegalStateException, which the catch
                // absorbs.
                JalverexUtils.dispatch_async(() -> {
                    try {
                        timeoutTimer.schedule(new TimerTask() {
                            public void run() {
                                JalverexLog.VDLog( "[id:  " + requestId + "] Received MediaOffer Timeout Expired");
                                // On expiry the offer is rejected, its timer removed, and any open
                                // call popup closed on the main thread.
                                rejectMediaOffer(mo);
                                _clearReceivedMediaOfferTimer(requestId);
                                JalverexUtils.dispatch_on_main_thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callPopupAlertDialog != null) {
                                            callPopupAlertDialog.dismiss();
                                            callPopupAlertDialog = null;
                                        }
                                    }
                                });
                            }}, new Date(System.currentTimeMillis() + RECEIVED_OFFER_TIMEOUT));
                    } catch (Exception ex) {
                        // Scheduling errors are ignored
                    }

                } );

                // Asks the user only when the offer adds media; otherwise it is answered at once.
                manageChangeMediaRequest(mo, localAudio, localVideo, remoteAudio, remoteVideo);
            }

        });
    }

    // Terminate a contact
    public void terminate() {
        // The public call always hides the view and lets manageTermination pick the reason.
        terminate(true);
    }

    JalverexChatStorageManager _getStorageManager() {
        return this.storageManager;
    }

    public void terminate(final boolean hideView) {
        terminate(hideView, null);
    }

    private void terminate(final boolean hideView, final String reason) {
        // The terminate or clear notice is sent first; the connection is destroyed only in its
        // completion, so the notice can go out.
        this.manageTermination(reason, () -> {
            JalverexXMPPConnection.destroyConnection();
        });

        // Set before the WebRTC stop and teardown, so the disconnect that follows is ignored.
        this.terminating = true;

        // Media is reset to all off and reported once WebRTC has stopped.
        JalverexWebRTCManager2.manager().stop(() -> {
            currentMediaStatus.set(false, false, false, false);
            notifyMediaStatusChanged(getMedia());
        });

        // Detached so background or foreground events after termination cannot reconnect.
        this.unregisterAppLifecycleCallback();


        if (JalverexCore.manager()._isLocationFeatureEnabled()) {
            JalverexLocationManager.manager().stopLocationFetching();
        }


        if(hideView) {
            // After the view is gone and 3 s pass, polling resumes: the conversation checker with
            // a customer token, the media fetcher without one.
            JalverexContactCore.this.hideView(false, () -> JalverexUtils.dispatch_async_delayed(() -> {

                if (JalverexAPIManager.manager().getCustomerToken() != null) {
                    JalverexAPIManager.manager().startConversationChecker();
                } else {
                    JalverexAPIManager.manager().startMediaFetcher();
                }
            }, 3000));
        }

        // The id is copied before destroyContact; the singleton's onTerminate gets this copy.
        String contactId = this.contactID;
        JalverexAPIManager.manager().destroyContact(hideView);
        // Hide the widget each time;
        JalverexCore.manager().hideContactWidget();
        if (hideView) {

            // onTerminate and onCloseFromOtherPeer are sent only when the view is being hidden;
            // the flag limits onTerminate to one delivery.
            if (!terminationNotified) {
                terminationNotified = true;
                if (contactEventsCallbackList != null) {
                    for (int i = 0; i < contactEventsCallbackList.size(); i++) {
                        JalverexContact.JalverexContactEventCallbacks cb = contactEventsCallbackList.get(i);
                        if (cb != null) {
                            cb.onTerminate(this.contactID);
                        }
                    }
                }

                // sends event on singleton too
                if( JalverexCore.manager().contactEventCallbacks != null )
                    JalverexCore.manager().contactEventCallbacks.onTerminate(contactId);
            }


            // The agent-closed notice is sent only when the agent ended the chat while the app was
            // in foreground.
            if (chatEndedByAgent && disconnectionRequestedOnBackground == false) {
                if (contactEventsCallbackList != null) {
                    for (int i = 0; i < contactEventsCallbackList.size(); i++) {
                        JalverexContact.JalverexContactEventCallbacks cb = contactEventsCallbackList.get(i);
                        if (cb != null) {
                            cb.onCloseFromOtherPeer(this.contactID);
                        }
                    }
                }
                // sends event on singleton too
                if( JalverexCore.manager().contactEventCallbacks != null )
                    JalverexCore.manager().contactEventCallbacks.onCloseFromOtherPeer(this.contactID);
            }

        }

        // Stops the composing resend so no typing notice is sent after termination.
        if (timerIsTyping != null) {
            timerIsTyping.cancel();
            timerIsTyping.purge();
            timerIsTyping = null;
        }

        this.currentConnection = null;
    }


    // type: one of - dissuasion (the chat isn't started and dissuasion time is over)
    //                abandon (the chat isn't started and dissuasion time is not over)
    //                cancel (the chat isn't started and only 10 seconds are passed)
    //                close (the chat is successfully initiated) - default value

    private void manageTermination(String terminationReason, final Runnable callback) {

        // Elapsed time is measured before the timer stops, in whole seconds.
        long elapsedTime = this.getDuration();
        this.stopDissuasionTimer();

        String reason = terminationReason;
        // An explicit reason is used as is. A null reason becomes "close" when an agent exists;
        // with no agent, for example at 8 s it is "cancel", with a 60 s timeout at 30 s "abandon",
        // and at 90 s "dissuasion".
        if (reason == null) {
            reason = "close";

            int timeout = getDissuasionTimeout();

            // No agent found

            if (currentAgent == null) {
                if (elapsedTime <= 10)    {
                    reason = "cancel";
                }    else if ((timeout > 0) && (elapsedTime < timeout )) {
                    reason = "abandon";
                }    else if (elapsedTime >= timeout) {
                    // With a zero timeout any wait over 10 s also lands here, since every elapsed
                    // time is at least 0.
                    reason = "dissuasion";
                }
            }
        }

        JalverexLog.VDLog( "dissuasion reason: " + reason);

        // Connected and authenticated: the notice goes over XMPP with the duration in ms, for
        // example 95 s gives 95000. Otherwise it goes through the API, and both paths run callback
        // when done.
        if (currentConnection != null && currentConnection.isConnectedAndAuthenticated()) {
            currentConnection.sendTerminate(reason, elapsedTime * 1000, callback);
        } else {
            JalverexAPIManager.manager().sendClear(reason, callback);
        }

    }

    private int getDissuasionTimeout() {
        // Both values are in seconds and default to 0 when not configured.
        int oldTimeout = JalverexConfigurationManager.manager().getConfigurationInt(JalverexConfigurationManager.JalverexSDK_ConfigurationDissuasionTime, 0);
        int newTimeout = JalverexConfigurationManager.manager().getConfigurationInt(JalverexConfigurationManager.JalverexSDK_ConfigurationDissuasionTimeNew, 0);
        // if the old timeout is not set, use the new config

        if (oldTimeout > 0) {
            return oldTimeout;
        }

        return newTimeout;
    }

    private void startTransferTimeoutTimer() {
        // Any earlier transfer countdown is replaced, so only the latest transfer is timed.
        stopTransferTimeoutTimer();
        transferTimer = new Timer();

        int timeout = JalverexConfigurationManager.manager().getConfigurationInt(JalverexConfigurationManager.JalverexSDK_ConfigurationTransferFailureTimeout, 0);

        // A configured timeout of, say, 20 s fires 20,000 ms from now; with 0 the timer is created
        // but never scheduled.
        if (timeout > 0) {
            transferTimer.schedule( new TimerTask() {
                public void run() {
                    doDissuasion("dissuasion");
                }},
                    new Date(System.currentTimeMillis()+timeout*1000L)
            );
        }
    }
    private void stopTransferTimeoutTimer() {
        if (transferTimer != null) {
            transferTimer.cancel();
            transferTimer.purge();
            transferTimer = null;
        }
    }

    private void onJoin() {
        // An agent joining ends the transfer wait.
        stopTransferTimeoutTimer();

    }

    private void onResume() {
        // Capabilities must be known before the media of a resumed call is asked for, so MediaGet
        // is sent from the capabilities callback.
        getRemoteCapabilities(new JalverexContact.JalverexMediaCallbacks() {
            @Override
            public void onWaiting(boolean userInitiated) { }

            @Override
            public void onMediaStatusChanged(JalverexMedia status) { }

            @Override
            public void onError(boolean rejected, String error) { }

            @Override
            public void onCapabilities(JalverexCapabilities caps) {
                getResumeMedia();
            }
        });
    }

    private void getResumeMedia() {
        // Without the WebRTC feature there is no media to restore.
        if (!JalverexCore.manager()._isWebRTCFeatureEnabled()) {
            return;
        }

        // No timeout is set, so a lost reply leaves the resumed call with chat only.
        sendProtocolRequest(JalverexProtocolRequest.request(JalverexUtils.getRandomUUIDNoDashes(), "MediaGet", getLocalCapabilities().toJSON()), new JalverexContact.JalverexProtocolCallBack() {

            @Override
            public void onProtocolCompleteEvent(JalverexProtocolRequest request, JalverexProtocolResponse response) {
                if (response != null && response.error == null) {

                    JalverexMediaOfferResponse moRes = JalverexMediaOfferResponse.offerFromJSON((JSONObject)response.payload);


                    if (moRes != null) {
                        // Here the server's tx means remote sending and rx means local sending;
                        // for example Voice.tx true and Video.rx false gives remote audio on and
                        // local video off.
                        boolean rAudio = moRes.canDo("Voice.tx");
                        boolean rVideo = moRes.canDo("Video.tx");
                        boolean lAudio = moRes.canDo("Voice.rx");
                        boolean lVideo = moRes.canDo("Video.rx");

                        getMedia().set(lAudio, lVideo, rAudio, rVideo);

                        // When every stream is off nothing is rebuilt and listeners are not told.
                        if (getMedia().isAllOff()) {
                            return;
                        } else {
                            JalverexWebRTCManager2.manager().getWebRTC(new JalverexWebRTCMakerCallback() {
                                @Override
                                public void onWebRTCCreated(JalverexWebRTC2 webRTC) {
                                    if (webRTC != null) {

                                        // The WebRTC session moves to the restored media, and only
                                        // after that the widget is shown and listeners told.
                                        webRTC.transit(getMedia(), false, new Runnable() {
                                            @Override
                                            public void run() {
                                                JalverexCore.manager().showContactWidget();
                                                notifyMediaStatusChanged(getMedia());
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    private void enableLocationService(boolean autogeo, boolean enable, double frequency, String requestID) {
        // Stores the mode and the pending request id for _newGeoLocation and _sendGeoLocation,
        // then switches the service on or off at the given frequency.
        this.autoGeoEnabled = autogeo;
        this.geoRequestID = requestID;
        JalverexCore.manager()._enableLocationService(enable, frequency);
    }

    void _newGeoLocation(JalverexGeoLocation location) {
        // A fix is forwarded only in auto mode or while a request id is pending; otherwise it is
        // dropped.
        if (autoGeoEnabled || this.geoRequestID != null) {
            _sendGeoLocation(location);
        }
    }

    private void showGeoAuthorizationPopup(double freq, String requestID, boolean autogeo) {
        final JalverexContactCore self = this;
        final double finalFreq = freq;
        final String finalRequestID = requestID;
        final boolean finalAutogeo = autogeo;
        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            @SuppressLint("InlinedApi")
            public void run() {

                // The chat activity hosts the popup when the chat is showing, falling back to the
                // current activity; with neither, the request is left unanswered.
                Activity act = JalverexCore.manager().getCurrentActivity();
                if (JalverexCore.manager().contactCore().isShowingChat) {


                    act = JalverexCore.manager().contactCore().chatActivity;

                    if (act == null) {
                        act = JalverexCore.manager().getCurrentActivity();
                    }

                }
                if (act == null) {
                    JalverexLog.VELog("Failed to show authorization popup for geolocation");
                    return;
                }


                AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(act,
                        android.R.style.Theme_DeviceDefault_Light_Dialog));

                String okBtn = JalverexLocalizationManager.manager().getLocalizedString("button_ok");
                String cancelBtn = JalverexLocalizationManager.manager().getLocalizedString("button_no");
                String message = JalverexLocalizationManager.manager().getLocalizedString("alert_location_request_message");
                String title = JalverexLocalizationManager.manager().getLocalizedString("alert_location_request_title");

                alert.setTitle(title);
                alert.setMessage(message);
                // Declining sends nothing back and leaves consent off, so the next request asks
                // again.
                alert.setNegativeButton(cancelBtn, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });
                alert.setPositiveButton(okBtn, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Consent is persisted before the service starts, so later requests skip
                        // the popup.
                        self.geoUserAuthorization = true;
                        self._saveAuthorizations();
                        // The same rules as the direct path: auto with frequency 0 disables, auto
                        // with a frequency enables periodic sending, and one-shot keeps the
                        // request id.
                        if (finalAutogeo) {
                            if (finalFreq == 0.) {
                                self.enableLocationService(false, false, finalFreq, finalRequestID);
                            } else {
                                self.enableLocationService(true, true, finalFreq, null);
                            }
                        } else {
                            self.enableLocationService(false, true, 0, finalRequestID);
                        }
                    }
                });
                AlertDialog dialog = alert.create();
                // The user must choose a button; back and outside taps do not close it.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });

    }

    // When a JalverexChatActivity presents a JalverexContact, it tells the JalverexContact about itself
    void setChatActivity(JalverexChatActivity chatActivity) {
        this.chatActivity = chatActivity;
    }

    /**
     * Builds and shows the media-offer dialog on the main thread and keeps it in
     * callPopupAlertDialog. The neutral button is added only with a neutral action, and each
     * button runs its action and then forgets the dialog.
     */
    @SuppressLint({"InlinedApi", "NewApi"})
    private void showCallPopup(final String title,
                               final String message,
                               final String positive,
                               final String neutral,
                               final String cancel,
                               final Runnable positiveAction,
                               final Runnable negativeAction,
                               final Runnable neutralAction) {
        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            public void run() {
                Activity act = JalverexCore.manager().getCurrentActivity();
                // The chat activity is preferred while the chat is showing; otherwise with no
                // current activity the popup is not shown and the offer waits for its timeout.
                if (isShowingChat && chatActivity != null) {
                    act = chatActivity;
                }
                else {
                    if (act == null) {

                        return;
                    }
                }

                AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(act,
                        android.R.style.Theme_DeviceDefault_Light_Dialog));

                alert.setTitle(title);
                alert.setMessage(message);
                alert.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (negativeAction != null) {
                            negativeAction.run();
                        }

                        callPopupAlertDialog = null;
                    }
                });

                if (neutralAction != null) {
                    alert.setNeutralButton(neutral, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            neutralAction.run();

                            callPopupAlertDialog = null;
                        }
                    });
                }


                alert.setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (positiveAction != null) {
                            positiveAction.run();
                        }

                        callPopupAlertDialog = null;
                    }
                });

                // A cancel is handled as a refusal, so it rejects the offer like the negative
                // button.
                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (negativeAction != null) {
                            negativeAction.run();
                        }

                        callPopupAlertDialog = null;
                    }
                });

                /* To allow you to destroy the popup you have to keep a pointer to the current one */
                callPopupAlertDialog = alert.create();
                // Not cancelable, so the offer is always answered by a button or by its timeout.
                callPopupAlertDialog.setCanceledOnTouchOutside(false);
                callPopupAlertDialog.setCancelable(false);
                callPopupAlertDialog.show();
            }
        });

    }

    // Shows the pending call popup, if any, after a short delay
    public void showPendingPopup() {
        // Re-shows the kept dialog 700 ms later on the main thread; with none kept this does
        // nothing.
        JalverexUtils.dispatch_on_main_thread_delayed(new Runnable() {
            public void run() {

                if (callPopupAlertDialog != null) {

                    callPopupAlertDialog.show();
                }

            }
        }, 700);

    }

    private void manageChangeMediaRequest(final JalverexMediaOfferRequest moReq, final int localAudio, final int localVideo, final int remoteAudio, final int remoteVideo) {

        // Marks media as being offered while the user decides.
        getMedia().setCurrentState("offered");

        // Levels above isOff count as wanted: localVideo and localAudio are what we are asked to
        // receive, remoteVideo and remoteAudio what the other side sends.
        final boolean newVideoTX = remoteVideo > JalverexMediaOfferRequest.isOff;
        final boolean newVideoRX = localVideo > JalverexMediaOfferRequest.isOff;
        final boolean newAudioTX = remoteAudio > JalverexMediaOfferRequest.isOff;
        final boolean newAudioRX = localAudio > JalverexMediaOfferRequest.isOff;


        boolean currentVideoTX = currentMediaStatus.isLocalVideoEnabled();
        boolean currentVideoRX = currentMediaStatus.isRemoteVideoEnabled();
        boolean currentAudioTX = currentMediaStatus.isLocalAudioEnabled();
        boolean currentAudioRX = currentMediaStatus.isRemoteAudioEnabled();

        boolean isUpgradingAudio = false;
        boolean isUpgradingVideo = false;

        // Video is an upgrade when the offer asks us to receive video while local video is off;
        // audio is judged the same way.
        if (newVideoRX) {
            if (newVideoRX != currentVideoTX) {
                isUpgradingVideo = true;
            }
        }

        if (newAudioRX) {
            if (newAudioRX != currentAudioTX) {
                isUpgradingAudio = true;
            }
        }

        String message = "";
        String title = "";
        String okBtn = JalverexLocalizationManager.manager().getLocalizedString("alert_media_incoming_media_ok");
        String neutralBtn = null;
        String cancelBtn = JalverexLocalizationManager.manager().getLocalizedString("alert_media_incoming_media_no");
        Runnable positiveAction = null;
        Runnable neutralAction = null;
        Runnable negativeAction = null;

        // An offer that adds nothing is accepted at once with the requested streams, without a
        // popup.
        if (!isUpgradingAudio && !isUpgradingVideo) {
            sendMediaOfferResponse(moReq, false, newAudioRX, newVideoRX, newAudioTX, newVideoTX);
            return;
        }

        // Video wins when both upgrade; with video optional, a third "audio only" button answers
        // without local video.
        if (isUpgradingVideo) {
            title = JalverexLocalizationManager.manager().getLocalizedString("alert_media_incoming_video_title");
            message = JalverexLocalizationManager.manager().getLocalizedString("alert_media_incoming_video_message");
            if (localVideo == JalverexMediaOfferRequest.isOptional) {
                neutralBtn = JalverexLocalizationManager.manager().getLocalizedString("alert_media_incoming_media_audio_only");
                neutralAction =  () -> {
                    sendMediaOfferResponse(moReq, false, true, false, true, true);
                };
            }
        } else {
            title = JalverexLocalizationManager.manager().getLocalizedString("alert_media_incoming_audio_title");
            message = JalverexLocalizationManager.manager().getLocalizedString("alert_media_incoming_audio_message");
        }
        // Accepting sends back exactly what was offered; refusing rejects and turns all media off.
        positiveAction = () -> {
            sendMediaOfferResponse(moReq, false, newAudioRX, newVideoRX, newAudioTX, newVideoTX);
        };
        negativeAction = () -> {
            rejectMediaOffer(moReq);
        };


        showCallPopup(title, message, okBtn, neutralBtn, cancelBtn, positiveAction, negativeAction, neutralAction);

    }

    private void sendMediaOfferRequest(boolean localAudio, boolean localVideo, boolean remoteAudio, boolean remoteVideo, JalverexContact.JalverexProtocolCallBack cb, JalverexBackgroundQueue queue) {

        JalverexMediaOfferRequest req = new JalverexMediaOfferRequest();

        // Everything starts off; each wanted stream becomes required, except remote video, which
        // is asked only as optional.
        String localAudioTX = JalverexMediaOfferRequestValue.OFF, localVideoTX = JalverexMediaOfferRequestValue.OFF;
        String remoteAudioRX = JalverexMediaOfferRequestValue.OFF, remoteVideoRX = JalverexMediaOfferRequestValue.OFF;

        if (localAudio) {
            localAudioTX = JalverexMediaOfferRequestValue.REQUIRED;
        }
        if (localVideo) {
            // assume video calls also need audio
            localVideoTX = JalverexMediaOfferRequestValue.REQUIRED;
            localAudioTX = JalverexMediaOfferRequestValue.REQUIRED;
        }

        if (remoteAudio) {
            remoteAudioRX = JalverexMediaOfferRequestValue.REQUIRED;
        }
        if (remoteVideo) {
            remoteVideoRX = JalverexMediaOfferRequestValue.OPTIONAL;
        }

        req.addOfferValue(new JalverexMediaOfferRequestValue("Voice",
                localAudioTX,
                remoteAudioRX,
                null,
                JalverexMediaOfferRequestValue.WEBRTC));

        req.addOfferValue(new JalverexMediaOfferRequestValue("Video",
                localVideoTX,
                remoteVideoRX,
                null,
                JalverexMediaOfferRequestValue.WEBRTC));

        // Chat and Sharing are always required in both directions, whatever media is asked for.
        req.addOfferValue(new JalverexMediaOfferRequestValue("Chat",
                JalverexMediaOfferRequestValue.REQUIRED,
                JalverexMediaOfferRequestValue.REQUIRED,
                null,
                null));

        req.addOfferValue(new JalverexMediaOfferRequestValue("Sharing",
                JalverexMediaOfferRequestValue.REQUIRED,
                JalverexMediaOfferRequestValue.REQUIRED,
                null,
                null));

        // Kept as the last offer sent, and the media state moves to "offering" until the answer
        // arrives.
        this.currentMediaOffer = req;

        getMedia().setCurrentState("offering");


        // Sent with the 150 s timeout, so cb always runs, with the answer or a "timeout" error.
        sendProtocolRequest(req.toProtocolRequest(), SEND_OFFER_TIMEOUT, cb, queue);
    }

    private void rejectMediaOffer(JalverexMediaOfferRequest req) {
        // A reject carries no streams and sets media all off.
        sendMediaOfferResponse(req, true, false, false, false, false);
    }

    private void sendMediaOfferResponse(final JalverexMediaOfferRequest req, final boolean isReject, final boolean localAudio, final boolean localVideo, final boolean remoteAudio, final boolean remoteVideo) {
        // Cancels the offer timeout first, so an answered offer is not rejected later by its
        // timer.
        _clearReceivedMediaOfferTimer(req.requestID);
        _sendMediaOfferResponse(req, isReject, localAudio, localVideo, remoteAudio, remoteVideo);
    }
    private void _sendMediaOfferResponse(final JalverexMediaOfferRequest req, final boolean isReject, final boolean localAudio, final boolean localVideo, final boolean remoteAudio, final boolean remoteVideo) {
        // When permissions are granted the requested streams are sent; on refusal each local
        // stream is kept only if its permission is held, for example camera denied turns local
        // video off while audio stays.
        this._requestPermissionsForWebRTC(localAudio, localVideo, () ->  {
            __sendMediaOfferResponse(req, isReject, localAudio, localVideo, remoteAudio, remoteVideo);
        }, () -> {
            boolean hasLocalVideo = localVideo && _hasPermissionForVideo();
            boolean hasLocalAudio = localAudio && _hasPermissionForAudio();
            __sendMediaOfferResponse(req, isReject, hasLocalAudio, hasLocalVideo, remoteAudio, remoteVideo);
        });
    }

    private void __sendMediaOfferResponse(final JalverexMediaOfferRequest req, final boolean isReject, final boolean localAudio, final boolean localVideo, final boolean remoteAudio, final boolean remoteVideo) {
        JalverexMediaOfferResponse moRes = new JalverexMediaOfferResponse();

        // A reject carries only the "reject" error and no stream values.
        if (isReject) {
            moRes.setError("reject");
        } else {

            // ALWAYS ADD VIDEO AND AUDIO
            moRes.addOfferValue(new JalverexMediaOfferResponseValue("Video", remoteVideo,localVideo));
            // Values are built as remote then local; for example localAudio true and remoteAudio
            // false gives Voice with the first flag false and the second true.
            moRes.addOfferValue(new JalverexMediaOfferResponseValue("Voice", remoteAudio, localAudio));

            // Echo every other requested capability into the response
            if (req.values != null) {
                for (JalverexMediaOfferRequestValue reqValue : req.values) {
                    if (reqValue.getKey().equals("Voice") || reqValue.getKey().equals("Video")) {
                        continue;
                    }

                    // Other keys, such as Chat and Sharing, are echoed back as on wherever the
                    // offer did not say "off".
                    moRes.addOfferValue(new JalverexMediaOfferResponseValue(reqValue.getKey(), !reqValue.getTx().equalsIgnoreCase("off"), !reqValue.getRx().equalsIgnoreCase("off")));
                }
            }
        }

        this.currentMediaOfferResponse = moRes;


        final JalverexProtocolResponse resp = moRes.toProtocolResponse(req.requestID);

        // The media state is set before any callback, so listeners and WebRTC read the answered
        // state.
        if (isReject) {
            getMedia().set(false, false, false, false);
        } else if (localAudio || localVideo || remoteAudio || remoteVideo) {
            getMedia().set(localAudio, localVideo, remoteAudio, remoteVideo);
        } else {
            getMedia().set(false, false, false, false);

        }


        // Listeners are told to wait only when some stream will start.
        if (!getMedia().isAllOff()) {
            this.notifyMediaCallbacks( cb -> cb.onWaiting(false) );
        }

        if (isReject) {

            // The reply goes through the contact JalverexCore currently holds, and is not sent if
            // that is null.
            JalverexContactCore contact = JalverexCore.getContact();
            if (contact != null) {
                contact.sendProtocolResponse(resp);
            }

            JalverexCore.manager().showContactWidget();

            this.notifyMediaStatusChanged(getMedia());

            // After a reject the WebRTC state machine is reset for the next offer.
            JalverexWebRTCManager2.manager().reinitStateMachine();

        } else {
            // On accept the WebRTC session is created before the reply is sent, and then moves to
            // the agreed media as the answering side.
            JalverexWebRTCManager2.manager().getWebRTC(null, new JalverexWebRTCMakerCallback() {
                @Override
                public void onWebRTCCreated(JalverexWebRTC2 webRTC) {
                    if (webRTC != null) {

                        JalverexContactCore contact = JalverexCore.getContact();

                        if (contact != null) {
                            contact.sendProtocolResponse(resp);
                        }

                        webRTC.transit(getMedia(), true, new Runnable() {
                            @Override
                            public void run() {
                                JalverexCore.manager().showContactWidget();
                                notifyMediaStatusChanged(getMedia());
                            }
                        });

                    }
                }
            });
        }
    }


    private void takeScreenshot(final String requestID) {
        final JalverexContactCore self = this;
        // The page is captured on the main thread, as it reads the on-screen views.
        JalverexUtils.dispatch_on_main_thread( () -> {
            JalverexPage page = JalverexPage._takeCurrentPage();
            // getEvent() builds a new event on every call, so the one that carries the request id
            // is the one sent.
            JalverexEvent event = page != null ? page.getEvent() : null;
            if(event != null)
                event.packetID = requestID;

            if (page != null) {

                JalverexUtils.dispatch_async(new Runnable() {
                    @Override
                    public void run() {
                        // The event is sent from a background thread, so the network send does not
                        // block the UI.
                        sendEvent(event);
                    }
                });
            }
        });

    }

    // When the screen shot session must be disabled, the event must be sent to the server
    private void sendScreenshotStop() {
        // The stop event is sent even without a pending request; stopScreenshotSession also
        // revokes consent.
        JalverexEvent event = JalverexPage.getStopScreenshotEvent();
        sendEvent(event);

    }

    // Say the sdk that all the messages in the transcript must be considered acked
    public void ackAllMessagesAsRead() {

        // Nothing happens without a transcript.
        JalverexContactTranscript transcript = getInnerTranscript();
        if(transcript == null)
            return;

        int count = 0;

        List<JalverexChatObject> transcriptMessages = transcript.getMessages();


        if (transcriptMessages != null && !transcriptMessages.isEmpty() ) {
            Date now = new Date();
            for(JalverexChatObject obj: transcriptMessages) {
                // Only objects that need acks and are still unread are handled, and they share one
                // timestamp.
                if(obj.shouldBeAcked() && !obj.isRead()) {
                    sendReadReceiptForChatObject(obj);
                    // The READ ack is added locally whether or not a receipt could be sent.
                    obj.addAck(JalverexChatAck.JalverexChatAckType.READ, now);
                    count++;
                }
            }
        }
        JalverexLog.VDLog("[READ] Acking all (" + count + ") messages for contactId " + contactID);
    }

    // Say the sdk that all the messages in the transcript must be considered delivered
    public void ackAllMessagesAsReceived() {

        JalverexContactTranscript transcript = getInnerTranscript();
        if(transcript == null)
            return;

        int count = 0;

        List<JalverexChatObject> transcriptMessages = transcript.getMessages();


        if (transcriptMessages != null && !transcriptMessages.isEmpty() ) {

            Date now = new Date();
            for(JalverexChatObject obj: transcriptMessages) {
                // Same as the read pass, but for delivery: a RECEIVED ack is added to every
                // eligible object not yet acked as received.
                if(obj.shouldBeAcked() && !obj.hasBeenAckedReceived()) {
                    sendDeliveredReceiptForChatObject(obj);
                    obj.addAck(JalverexChatAck.JalverexChatAckType.RECEIVED, now);
                    count++;
                }
            }
        }
        JalverexLog.VDLog("[DELIVERED] Acking all ("+count+") messages for contactId " + contactID);
    }

    // Asks the user to authorize a screenshot session
    private void showScreenshotAuthorizationPopup(final String requestID) {
        final JalverexContactCore self = this;
        JalverexUtils.dispatch_on_main_thread(() -> {

            // The popup needs an activity; with none, the request is only logged and gets no
            // answer.
            Activity act = JalverexCore.manager().getCurrentActivity();
            if (act == null) {
                act = JalverexCore.manager().getCurrentActivity();
            }
            if (act == null) {
                act = JalverexCore.manager().getCurrentActivity();
            }

            if (act == null) {
                JalverexLog.VDLog("Screenshot request popup not shown - Current Activity is null");
                return;
            }


            AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(act,
                    android.R.style.Theme_DeviceDefault_Light_Dialog));

            String okBtn = JalverexLocalizationManager.manager().getLocalizedString("button_ok");
            String cancelBtn = JalverexLocalizationManager.manager().getLocalizedString("button_no");
            String message = JalverexLocalizationManager.manager().getLocalizedString("alert_screenshot_request_message");
            String title = JalverexLocalizationManager.manager().getLocalizedString("alert_screenshot_request_title");

            alert.setTitle(title);
            alert.setMessage(message);

            // Declining records the time, so repeated requests within 10 s are ignored.
            alert.setNegativeButton(cancelBtn,
                    (dialog1, which) -> {
                        self.lastScreenshotStopDate = new Date();
                    });

            // Accepting grants consent, which listeners are told about, and takes the screenshot
            // for this request id.
            alert.setPositiveButton(okBtn,
                    (dialog1, which) -> {
                        setScreenUserAuthorization(true);
                        self.takeScreenshot(requestID);
                    });

            AlertDialog dialog = alert.create();
            // The user must choose; the popup cannot be dismissed.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            dialog.show();

        });
    }

    private void setScreenUserAuthorization(boolean screenUserAuthorization) {
        // The value is always saved, but listeners are told only when it changes, so setting false
        // twice sends one notice.
        final boolean changed = (screenUserAuthorization != this.screenUserAuthorization);
        this.screenUserAuthorization = screenUserAuthorization;
        _saveAuthorizations();

        if(changed) {

            if (this.contactEventsCallbackList != null) {
                for (int i = 0; i < this.contactEventsCallbackList.size(); i++) {
                    JalverexContact.JalverexContactEventCallbacks cb = this.contactEventsCallbackList.get(i);
                    if (cb != null) {
                        cb.onScreenshotSessionChanged(this.hasUserAuthorizedScreenshotSession());
                    }
                }
            }

            // sends event on singleton too
            if(JalverexCore.manager().contactEventCallbacks != null)
                JalverexCore.manager().contactEventCallbacks.onScreenshotSessionChanged(this.hasUserAuthorizedScreenshotSession());
        }
    }

    // Screenshot
    public void stopScreenshotSession() {
        // Sends the stop event, revokes consent and records the time that starts the 10 s ignore
        // window.
        this.sendScreenshotStop();
        setScreenUserAuthorization(false);
        this.lastScreenshotStopDate = new Date();
    }


    // Check if the screen screenshot session is allowed or not
    public boolean hasUserAuthorizedScreenshotSession() {
        return screenUserAuthorization;
    }


    private interface AppInBackgroundCallback {
        void onForeground();
        void onBackground();
    }

    private interface JalverexInternalProtocolCallBack {
        void _onProtocolResponse(JalverexProtocolResponse resp);
    }


    // Forwards process lifecycle start/stop events as foreground/background callbacks
    private void registerAppLifecycleCallback(AppInBackgroundCallback cb) {
        // Any earlier observer is detached first, so one pair of foreground and background calls
        // reaches cb per event.
        unregisterAppLifecycleCallback();
        appLifecycleObserver = new GenericLifecycleObserver() {
            @Override
            public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                // The process-wide ON_START and ON_STOP map to foreground and background; other
                // events are ignored.
                switch (event) {
                    case ON_START:
                        if (cb != null) {
                            cb.onForeground();
                        }
                        break;
                    case ON_STOP:
                        if (cb != null) {
                            cb.onBackground();
                        }
                        break;
                }
            }
        };
        // androidx.lifecycle only takes observers on the main thread.
        final GenericLifecycleObserver observer = appLifecycleObserver;
        JalverexUtils.dispatch_on_main_thread(() -> ProcessLifecycleOwner.get().getLifecycle().addObserver(observer));

    }

    private void unregisterAppLifecycleCallback() {
        // Removal runs on the main thread, as adding did.
        if (appLifecycleObserver != null) {
            final GenericLifecycleObserver observer = appLifecycleObserver;
            JalverexUtils.dispatch_on_main_thread(() -> ProcessLifecycleOwner.get().getLifecycle().removeObserver(observer));
        }
    }


    public void sendBackground() {
        sendBackground(null);
    }

    public void sendBackground(Runnable callback) {
        // Sent only while connected; otherwise nothing is sent and callback never runs, so
        // manageBackground does not disconnect.
        if (currentConnection != null && currentConnection.isConnected()) {
            JalverexEvent bkgEvent = new JalverexEvent();
            bkgEvent.eventName = "background";
            bkgEvent.type = IQ.Type.set;
            bkgEvent.packetID = JalverexUtils.getRandomUUID();
            currentConnection.send(bkgEvent.getXmppIQ(), callback);
        }

    }

    // Opens the chat activity for this contact
    public void showView(boolean animated) {
        // A second call while open does nothing.
        if (this.isShowingChat) {
            return;
        }

        this.isShowingChat = true;

        Context ctx = Jalverex.getContext();

        if (ctx != null) {
            Intent startChat = new Intent(ctx, JalverexChatActivity.class);
            // The activity is started with FLAG_ACTIVITY_NEW_TASK so the start works from a
            // non-Activity context.
            startChat.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(startChat);
        }
    }

    public void hideView(boolean animated) {
        hideView(animated, null);
    }

    // Dismiss the JalverexChat Controller
    public void hideView(boolean animated, final Runnable done )
    {
        // With an open chat activity the screen is hidden, the open-chat setting is saved as
        // false, and done runs when the hide finishes; without one done runs at once.
        if( chatActivity != null )
        {
            chatActivity.hide(animated, done);
            JalverexConfigurationManager.manager().saveBoolean(false, JalverexConfigurationManager.JalverexSDK_ConfigurationOpenChat);
            this.chatActivity = null;

        } else {
            if (done != null) {
                done.run();
            }
        }

        // Cleared in both cases, so showView can open the chat again.
        this.isShowingChat = false;

    }
    // Send a JalverexMessage to the other party
    protected void sendMessage(JalverexMessage message) {

        // Messages are sent only while connected and authenticated; otherwise they are dropped
        // with a log line and not queued.
        if(currentConnection != null && currentConnection.isConnectedAndAuthenticated()) {
            message.contactID = this.contactID;
            // The message takes this contact's id and is encrypted with the current key.
            currentConnection.send(message.xmppMessage(this._key));
        } else {
            JalverexLog.VDLog( "sendMessage, stream not connected");
        }
    }

    // Say the framework that the message has been readed by the user per read receipt confirmation rules
    protected void sendReadReceiptForMessage(JalverexMessage message) {
        sendReadReceiptForChatObject( message);
    }

    // Say the framework that the message has been readed by the user per read receipt confirmation rules
    protected void sendReadReceiptForChatObject(JalverexChatObject chatObject) {
        // A receipt is skipped if one was already sent locally; the local flag is set only when
        // the send succeeds, so a failed send can be retried.
        if(currentConnection != null && currentConnection.isConnectedAndAuthenticated() && !chatObject.isLocalAckedRead()) {
            JalverexLog.VDLog("Sending read receipt for message id: " + chatObject.elementID);
            boolean res = currentConnection.sendReadReceiptForChatObject(chatObject);
            if(res) {
                chatObject.setLocalAckedRead();
            }
            JalverexLog.VDLog("(res: " + res + ") Sent read receipt for message id: " + chatObject.elementID);
        } else {
            // to find why messages are not ack read!
            String reason = "";
            if(currentConnection != null && currentConnection.isConnectedAndAuthenticated()) {
                reason = "already acked read";
            } else {
                reason = "stream not connected/auth";
            }
            JalverexLog.VDLog("NOT Sending read receipt  for message id: "+chatObject.elementID + "reason: "+ reason);
        }
    }

    // Say the framework that the message has been delivered to the user
    protected void sendDeliveredReceiptForChatObject(JalverexChatObject chatObject) {
        if(currentConnection != null && currentConnection.isConnectedAndAuthenticated()) {
            currentConnection.sendDeliveredReceiptForChatObject(chatObject);
        }
    }

    // Say the framework that the message has been readed by the user per read receipt confirmation rules
    protected void sendReadReceiptForMessageId(String messageId) {
        // A bare chat object with just the id and contact is enough to send the receipt.
        JalverexChatObject chatObject = new JalverexChatObject();
        chatObject.contactID = this.contactID;
        chatObject.elementID = messageId;
        sendReadReceiptForChatObject(chatObject);
    }

    // Send message functions
    public String sendMessage(String body, String type, String payload)
    {
        // A null or "text" type is sent as "chat".
        if(type == null || "text".equalsIgnoreCase(type))
            type = "chat";
        JalverexMessage message = new JalverexMessage(body, true, type, payload);
        this.sendMessage(message);
        // The returned id lets the caller match later acks to this message.
        return message.elementID;
    }

    // Used when the attachment has already been uploaded and you need to send the related message on the chat
    public void sendAttachment( String url,
                                String referenceId,
                                String title,
                                String mimetype,
                                String description,
                                int fileSize) {

        JalverexAttachment att = new JalverexAttachment();

        att.isOutgoing = true;
        att.url = url;
        att.filename = title;
        // A missing reference id gets a random UUID without dashes.
        att.referenceId = referenceId != null ? referenceId : JalverexUtils.getRandomUUIDNoDashes();
        att.description = description;
        att.mimeType = mimetype;

        // A null MIME type falls back to application/octet-stream; getAttachmentType still gets
        // the caller's value.
        if(att.mimeType == null) {
            JalverexLog.VELog("Mimetype not set! Defaulting to application/octet-stream");
            att.mimeType = "application/octet-stream";
        }
        att.contactID = this.contactID;
        att.fileSize = fileSize;
        att.attachmentStatus = 3;
        att.attachmentType = JalverexAttachment.getAttachmentType(mimetype);
        att.timestamp = new Date();

        // The event is sent before the attachment is stored; sendEvent skips it if the connection
        // is down.
        sendEvent(att.getEvent(_key));

        if (this.storageManager != null) {
            this.storageManager.manageAttachment(att, this.contactID, false,null);
        }
    }

    // Send composing state on the chat
    protected void sendChatState( boolean typing )
    {
        // If it's typing, reset the timer
        if( typing )
        {
            // The first typing call sends a composing notice at once; later calls only restart the
            // timer. For example typing at 0 s and 4 s sends at 0 s, then every 10 s from 14 s.
            if(  timerIsTyping == null )
            {
                composingTimerAction();
            }
            else
            {
                timerIsTyping.cancel();
                timerIsTyping.purge();
                timerIsTyping = null;
            }

            timerIsTyping = new Timer("com.jalverex.xmpp.timer.isTyping");
            // Repeats every 10 s after a 10 s delay while typing continues.
            timerIsTyping.scheduleAtFixedRate(new TimerTask()
            {
                public void run()
                {
                    // Send a composing packet
                    composingTimerAction();
                }
            }, 10000, 10000); // 10 seconds
        }
        // If not, drop the timer if exists
        else if( timerIsTyping != null)
        {
            timerIsTyping.cancel();
            timerIsTyping.purge();
            timerIsTyping = null;
        }
    }

    private void composingTimerAction() {
        JalverexXMPPMessage m = JalverexXMPPUtils.generateIsTyping();
        // Skipped when no notice could be built or there is no connection.
        if( m != null && this.currentConnection != null) {
            this.currentConnection.send(m);
        }
    }

    private void startDissuasionTimer() {

        // Replaces any running countdown, so only one can be active.
        this.stopDissuasionTimer();
        dissuasionTimer = new Timer();

        int timeout = getDissuasionTimeout();

        // Timeout is in seconds: 60 fires after 60,000 ms, and 0 leaves the timer unscheduled.
        if (timeout > 0) {
            dissuasionTimer.schedule( new TimerTask() {
              public void run() {
                doDissuasion(null);
              }},
                    new Date(System.currentTimeMillis()+timeout*1000L)
            );
        }
    }

    public void stopDissuasionTimer() {
        if (dissuasionTimer != null) {
            dissuasionTimer.cancel();
            dissuasionTimer.purge();
            dissuasionTimer = null;
        }
    }

    private void doDissuasion(String reason) {
        // Both countdowns stop, so a dissuasion runs once.
        stopDissuasionTimer();
        stopTransferTimeoutTimer();

        // The view stays open here; it is hidden next so the dissuasion popup can be shown
        // afterwards.
        terminate(false, reason);
        // The popup is shown only after the chat screen is gone.
        hideView(true, () -> showDissuasionPopup());
        JalverexAPIManager.manager().destroyContact(true);
    }

    @SuppressLint("InlinedApi")
    private void showDissuasionPopup () {
        final JalverexContactCore self = this;
        // A 400 ms delay lets the chat screen close before an activity is chosen.
        JalverexUtils.dispatch_on_main_thread_delayed(new Runnable() {
            public void run() {

                Activity act = JalverexCore.manager().getCurrentActivity();
                // Up to four tries to find a current activity that is not the closing chat screen;
                // if none is found the popup is skipped.
                for (int i =0; i < 4; i++) {
                    if ( (act == null) || (act instanceof JalverexChatActivity) ) {
                        act = JalverexCore.manager().getCurrentActivity();
                    }
                }

                if (act == null || act instanceof JalverexChatActivity) {
                    JalverexLog.VDLog( "Dissuasion popup not shown - Current Activity is null");
                    return;
                }

                AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(act,
                        android.R.style.Theme_DeviceDefault_Light_Dialog));

                String okBtn = JalverexLocalizationManager.manager().getLocalizedString("button_ok");
                String title = JalverexLocalizationManager.manager().getLocalizedString("alert_contact_dissuasion_title");
                String message = JalverexLocalizationManager.manager().getLocalizedString("alert_contact_dissuasion_message");

                alert.setTitle(title);
                alert.setMessage(message);

                // The OK button only closes the popup.
                alert.setPositiveButton(okBtn,
                        (dialog1, which) -> {
                        });

                alert.show();
            }
        }, 400);
    }

    private long getDuration() {
        if (startDate != null) {
            long diff = new Date().getTime() - startDate.getTime();
            // Whole seconds, truncated; for example 95,400 ms gives 95.
            return diff / 1000;
        } else {
            return 0;
        }
    }

    // When the app goes in background, terminate a contact still waiting for an agent or disconnect
    private void manageBackground()
    {
        int timeout = getDissuasionTimeout();
        // A contact still waiting for an agent, with a dissuasion time set, is terminated, and the
        // view is hidden.
        if (currentAgent == null && timeout > 0) {
            this.terminate();
            return;
        } else {

            // An active call is paused before the background notice is sent.
            if (JalverexWebRTCManager2.manager().isActive()) {
                JalverexWebRTCManager2.manager().onPause();
            }
            // The disconnect waits until the server has the background notice.
            sendBackground(new Runnable() {
                @Override
                public void run() {

                    // Set first, so the disconnect below does not count as a reason to terminate.
                    disconnectionRequestedOnBackground = true;

                    // If the SDK is no longer started, nothing more is done.
                    if (!JalverexCore.manager().isStarted()) {
                        return;
                    }

                    if (currentConnection != null) {
                        currentConnection.disconnect();
                    }

                    if (currentConnection != null) {
                        currentConnection.stopPingTimer();
                    }

                    JalverexAPIManager.manager().stopWidgetLogger();
                    JalverexAPIManager.manager().stopConversationChecker();
                }
            });
        }



    }

    // Send a Custom Action Event to the other peer
    public void sendAction(JalverexCustomAction action) {
        if( action != null)
            sendEvent(action.getEvent());
    }
    // Send a JalverexEvent to the other peer
    public void sendEvent(JalverexEvent event) {
        // Events are dropped while disconnected, as are null events.
        if( currentConnection != null && currentConnection.isConnected())
        {
            if( event != null )
                currentConnection.send(event.getXmppIQ());
        }
    }
    void _sendGeoLocation(final JalverexGeoLocation location) {
        String reqID = this.geoRequestID;
        IQ.Type type = IQ.Type.result;
        // Without a pending request the fix is pushed as a new set with a random id; with one it
        // answers that request.
        if (reqID == null) {
            reqID = JalverexUtils.getRandomUUID();
            type = IQ.Type.set;
        }
        JalverexEvent event = location.getEvent();
        event.packetID = reqID;
        event.type = type;

        sendEvent(event);
    }

    public boolean isConnectedAndAuthenticated() {
        // Both checks read the current connection; without one, both are false.
        return this.isConnected() && this.isAuthenticated();
    }
    public boolean isConnected() {
        boolean resp = false;
        if (currentConnection != null) {
            resp = currentConnection.isConnected();
        }
        return resp;
    }

    public boolean isAuthenticated() {
        boolean resp = false;
        if (currentConnection != null) {
            resp = currentConnection.isAuthenticated();
        }
        return resp;
    }
    public boolean isConnecting() {
        // False when there is no connection.
        return currentConnection != null ? currentConnection.isConnecting : false;
    }
    public void dismissPopups() {
        // Closes the popup but keeps the reference, so showPendingPopup can show it again.
        if(callPopupAlertDialog != null) {
            callPopupAlertDialog.dismiss();
        }
    }

    void addProtocolCallback(String id, JalverexInternalProtocolCallBack block) {
        // The map is created on first use; a second callback for the same id replaces the first.
        if (protocolCallbacks == null) {
            protocolCallbacks = new HashMap<String, JalverexInternalProtocolCallBack>();
        }
        if (protocolCallbacks != null) {
            protocolCallbacks.put(id, block);
        }
    }

    JalverexInternalProtocolCallBack getProtocolCallback(String id) {
        // Returns null for unknown ids, and also before any callback was ever added.
        JalverexInternalProtocolCallBack block = null;
        if (protocolCallbacks != null) {
            block = protocolCallbacks.get(id);
        }
        return block;
    }

    void removeProtocolCallback(String id) {
        // Called when a timeout fires, so a late response finds no handler.
        if (this.protocolCallbacks != null) {
            this.protocolCallbacks.remove(id);
        }
    }

    boolean canRemoteDoVideo() {
        // Video needs both the Voice and Video WebRTC engines and video availability;
        // WebRTC.VideoCapture counts as true when the remote does not send it.
        if (!hasRemoteCapabilities()) {
            return false;
        }

        boolean voiceWebRTCAvailable = remoteCapabilities.getBooleanValue("Media.Voice.Engines.WebRTC");
        if ( voiceWebRTCAvailable == false) {
            return false;
        }

        boolean videoMediaAvailable = remoteCapabilities.getBooleanValue("MediaAvailability.Video");
        boolean video = remoteCapabilities.hasValue("WebRTC.VideoCapture") ? remoteCapabilities.getBooleanValue("WebRTC.VideoCapture"): true;

        return remoteCapabilities.getBooleanValue("Media.Video.Engines.WebRTC") && videoMediaAvailable && video;
    }

    boolean canRemoteDoAudio() {
        // Audio needs the Voice WebRTC engine and voice availability; a missing
        // WebRTC.AudioCapture counts as true.
        if (!hasRemoteCapabilities()) {
            return false;
        }

        boolean voiceMediaAvailable = remoteCapabilities.getBooleanValue("MediaAvailability.Voice");
        boolean audio = remoteCapabilities.hasValue("WebRTC.AudioCapture") ? remoteCapabilities.getBooleanValue("WebRTC.AudioCapture") : true;
        return remoteCapabilities.getBooleanValue("Media.Voice.Engines.WebRTC") && voiceMediaAvailable && audio;
    }

    boolean shouldUseWebRTCUnifiedPlan() {
        if (!hasRemoteCapabilities()) {
            return false;
        }

        remoteCapabilities.getBooleanValue("WebRTC.UnifiedPlan");
        return true;
    }

    boolean canRemoteDoFileTransfer() {
        // First check if file transfer has been overriden by the dev
        boolean devWantsFileTransfer = JalverexCore.manager()._isFileTransferFeatureEnabled();

        if (!devWantsFileTransfer) {
            JalverexLog.VELog("canRemoteDoFileTransfer feature disable by app code");
            return false;
        }

        // Checks run in order: the app switch, a bot agent, the ignoreCapsForUpload setting, then
        // the remote's Media.Sharing.FileTransfer value.
        if (currentAgent != null && currentAgent.isBot) {
            JalverexLog.VELog("canRemoteDoFileTransfer true is bot");
            return true;
        }
        // Remote capabilities are ignored when configured to do so
        if ( JalverexConfigurationManager.manager().getConfigurationBoolean("ignoreCapsForUpload", false) ) {
            JalverexLog.VELog("canRemoteDoFileTransfer ignoreCapsForUpload: true");
            return true;
        }

        if (!hasRemoteCapabilities()) {
            JalverexLog.VELog("canRemoteDoFileTransfer false no remote");
            return false;
        }

        boolean fileTransfer = this.remoteCapabilities.getBooleanValue("Media.Sharing.FileTransfer");
        JalverexLog.VELog("canRemoteDoFileTransfer fileTransfer "+ fileTransfer);
        return fileTransfer;
    }

    int getFileSharingMaxFileSize() {
        // Returns 0 with no capabilities, no value, or a value that is not an integer; for example
        // "10485760" gives 10485760 and "ten" gives 0.
        if (!hasRemoteCapabilities()) {
            return 0;
        }

        int fileSize = 0;
        String maxSizeString = remoteCapabilities.getStringValue("Media.Sharing.MaxFileSize");
        if (maxSizeString != null) {
            try {
                fileSize = Integer.parseInt(maxSizeString);
            }
            catch (Exception ex)
            {
                fileSize = 0;
            }
        }

        return fileSize;
    }

    void sendProtocolResponse(JalverexProtocolResponse response) {
        sendProtocolResponse(response, null);
    }
    void sendProtocolRequest(JalverexProtocolRequest request, JalverexContact.JalverexProtocolCallBack callback) {
        sendProtocolRequest(request, callback, null);
    }
    void sendProtocolResponse(JalverexProtocolResponse response, JalverexBackgroundQueue queue) {
        // Dropped when there is no connection.
        if (this.currentConnection != null) {
            currentConnection.send(response.xmppIQ());
        }
    }

    void sendProtocolRequest(JalverexProtocolRequest request, JalverexContact.JalverexProtocolCallBack callback, JalverexBackgroundQueue queue) {

        // -1 means no timeout: the callback runs only if a response arrives.
        this.sendProtocolRequest(request, -1, callback, queue);
    }

    void sendProtocolRequest(JalverexProtocolRequest request, long timeout, JalverexContact.JalverexProtocolCallBack callback, JalverexBackgroundQueue queue) {
        // The handler is stored under the request id before sending, so a fast response finds it;
        // it runs the caller's callback and then cancels the timer.
        this.addProtocolCallback(request.id, response -> {
            JalverexLog.VDLog( "[id:  " + request.id + "] Protocol Request Response received, cancelling timer");
            _onProtocolRequestResponse(request, response, callback, queue);
            _clearRequestTimer(request.id);

        });
        // With a positive timeout a timer named after the request is stored so the response
        // handler can cancel it.
        if (timeout > 0) {
            Timer timeoutTimer = new Timer(request.id);

            if (protocolRequestsTimers != null) {
                protocolRequestsTimers.put(request.id, timeoutTimer);
            }

            // Scheduled on a background thread. If a response has already cancelled the timer,
            // schedule throws IllegalStateException, which the catch absorbs.
            JalverexUtils.dispatch_async(() -> {
                try {
                    timeoutTimer.schedule(new TimerTask() {
                        public void run() {
                            // On expiry the handler is removed first, so a late response is
                            // ignored, and the callback gets a "timeout" error response.
                            removeProtocolCallback(request.id);
                            JalverexLog.VDLog("[id:  " + request.id + "] Protocol Request Timeout Expired");
                            JalverexProtocolResponse errorResponse = JalverexProtocolResponse.errorResponse(request.id, "timeout");
                            _onProtocolRequestResponse(request, errorResponse, callback, queue);
                            _clearRequestTimer(request.id);
                        }}, new Date(System.currentTimeMillis() + timeout));
                } catch (Exception ex) {
                    // Scheduling errors are ignored
                }

            } );
        }

        // With no connection the request is not sent, but its handler and timer stay registered.
        if( this.currentConnection != null)
            this.currentConnection.send(request.xmppIQ());
    }

    private void _clearRequestTimer(String requestId) {
        // Cancels and drops the timer for this id; unknown ids are only removed.
        if (protocolRequestsTimers != null) {
            Timer timer = protocolRequestsTimers.get(requestId);
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
            protocolRequestsTimers.remove(requestId);
        }
    }

    private void _clearReceivedMediaOfferTimer(String requestId) {
        // Same cleanup for a received offer, so its expiry cannot reject it after it was answered.
        if (mediaOfferRequestTimers != null) {
            Timer timer = mediaOfferRequestTimers.get(requestId);
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
            mediaOfferRequestTimers.remove(requestId);
        }
    }

    private void _onProtocolRequestResponse(final JalverexProtocolRequest request, final JalverexProtocolResponse response, final JalverexContact.JalverexProtocolCallBack callback, JalverexBackgroundQueue queue) {

        if (callback != null) {
            // With a queue the callback runs there; otherwise it runs on the caller's thread,
            // which is the timer thread on a timeout.
            if (queue != null) {
                JalverexUtils.dispatch_async(() -> callback.onProtocolCompleteEvent(request, response), queue);
            } else {
                callback.onProtocolCompleteEvent(request, response);
            }
        }
    }

    void manageProtocol(JalverexProtocolObject protocolObject) {
        if (protocolObject == null) {
            return;
        }
        // A response first resolves its waiting handler by id; every object, response or request,
        // then goes to onProtocolEvent.
        if (protocolObject instanceof JalverexProtocolResponse) {
            JalverexInternalProtocolCallBack callback = getProtocolCallback(protocolObject.id);
            if (callback != null ) {
                callback._onProtocolResponse((JalverexProtocolResponse)protocolObject);
            }
        }

        onProtocolEvent(protocolObject, protocolObject.type, protocolObject.id, protocolObject.payload);
    }


    void onProtocolEvent(JalverexProtocolObject protocolObject, String type, String uniqueID, Object payload) {
        if (type == null) {
            return;
        }

        // When the WebRTC library is present, types equal to the WebRTC manager's id go to it
        // before any other check.
        if (isWebRTCAvailable() && type.equalsIgnoreCase(JalverexWebRTCManager2.manager().getWebRTCId())) {
            JalverexWebRTCManager2.manager().onProtocolEvent(protocolObject, type, uniqueID, payload);

        } else if (type.equals("Capabilities")) {
            // Any Capabilities object updates the remote capabilities; a request also gets the
            // local capabilities back.
            parseRemoteCapabilities((JSONObject)payload);
            if (protocolObject instanceof JalverexProtocolRequest) {
                sendLocalCapabilities(protocolObject.id);
            }
        } else if (type.equals("MediaOffer")) {

            // Only media offer requests are handled; media offer responses are served by the
            // handler waiting for them.
            if (protocolObject instanceof JalverexProtocolRequest) {
                onMediaOffer((JSONObject)payload, uniqueID);
            }

        } else if (type.equals("WebRTC")) {

            if (protocolObject instanceof JalverexProtocolRequest) {
                // An empty acknowledgement goes back first, then the payload is given to the
                // WebRTC session and listeners are told of the media.
                sendProtocolResponse(JalverexProtocolResponse.response(protocolObject.id, null, null));
                JalverexWebRTCManager2.manager().getWebRTC((JSONObject)payload, new JalverexWebRTCMakerCallback() {
                    @Override
                    public void onWebRTCCreated(JalverexWebRTC2 webRTC) {
                        notifyMediaStatusChanged(getMedia());
                    }
                });
            }

        } else { // Fallback
            // Unknown request types are answered "unsupported". A response object gets no reply.
            if (protocolObject instanceof JalverexProtocolRequest) {
                // Unknown request types are answered "unsupported".
                sendProtocolResponse(JalverexProtocolResponse.response(protocolObject.id, "unsupported", null));
            }
        }
    }

    void onMediaOffer(JSONObject moJSON,  String reqId) {

        // A payload that cannot be parsed, or no receivers, means the offer gets no answer.
        JalverexMediaOfferRequest mo = JalverexMediaOfferRequest.offerFromJSON(moJSON, reqId);

        if(mo != null && internalMediaCallbackList != null) {
            for (JalverexInternalMediaCallbacks cb: internalMediaCallbackList) {
                if(cb != null) {
                    // Levels are read per receiver: rx keys give what we are asked to receive, tx
                    // keys what the agent will send.
                    int localVideo  = mo.wantsTo("Video.rx");
                    int localAudio  = mo.wantsTo("Voice.rx");
                    int remoteVideo = mo.wantsTo("Video.tx");
                    int remoteAudio = mo.wantsTo("Voice.tx");
                    cb.onMediaRequest(mo, localAudio, localVideo, remoteAudio, remoteVideo);
                }
            }
        }
    }

    void sendLocalCapabilities(String requestId) {
        // A null id sends nothing.
        if (requestId != null) {
            JalverexCapabilities caps = getLocalCapabilities();
            sendProtocolResponse(JalverexProtocolResponse.response(requestId, null, caps.toJSON()));
        }
    }

    void parseRemoteCapabilities(JSONObject capsData) {
        // A null payload leaves the stored capabilities unchanged.
        if (capsData == null) {
            return;
        }

        final JalverexCapabilities caps = JalverexCapabilities.capsFromJSON(capsData);

        if (caps != null) {
            // Storing happens in the media callback from _init, so removing this contact's own
            // media callbacks would stop the cache from updating.
            notifyMediaCallbacks(cb -> cb.onCapabilities(caps));
        }
    }
    public void setChatActivityCurrentRequestMediaCallbacks(JalverexContact.JalverexMediaCallbacks chatActivityCurrentRequestMediaCallbacks) {
        this.chatActivityCurrentRequestMediaCallbacks = chatActivityCurrentRequestMediaCallbacks;
    }

    void _startWebRTC() {
        // Defaults to audio plus the front camera, receiving both remote streams.
        _startWebRTC(true, true, false);
    }

    void _startWebRTC(boolean useAudio, boolean useFrontCamera, boolean useBackCamera) {
        _startWebRTC(useAudio, useFrontCamera, useBackCamera, null);
    }

    void _startWebRTC(boolean useAudio, boolean useFrontCamera, boolean useBackCamera, JalverexContact.JalverexMediaCallbacks callback) {
        _startWebRTC(useAudio, useFrontCamera, useBackCamera, true, true, callback);
    }

    void _startWebRTC(final boolean useAudio,
                      final boolean useFrontCamera,
                      final boolean useBackCamera,
                      final boolean wantToReceiveRemoteAudio,
                      final boolean wantToReceiveRemoteVideo,
                      final JalverexContact.JalverexMediaCallbacks _callback) {

        // The request listener is replaced before any check, so even an error reaches the listener
        // of this call.
        chatActivityCurrentRequestMediaCallbacks = _callback;
        // Without the WebRTC library both the request listener and all media listeners get an
        // error, and nothing is sent.
        if (!isWebRTCAvailable()) {
            if (chatActivityCurrentRequestMediaCallbacks != null) {
                chatActivityCurrentRequestMediaCallbacks.onError(false, "webrtc not available");
            }
            notifyMediaCallbacks(cb -> {
                cb.onError(false, "webrtc not available");
            });
            return;
        }

        if (chatActivityCurrentRequestMediaCallbacks != null) {
            chatActivityCurrentRequestMediaCallbacks.onWaiting(true);
        }

        notifyMediaCallbacks(cb -> {
           cb.onWaiting(true);
        });

        // Flow: permissions, then a WebRTC session, then the offer with its 150 s timeout; a
        // refusal reports "missing user permissions".
        _requestPermissionsForWebRTC(useAudio, useFrontCamera || useBackCamera, new Runnable() {
            @Override
            public void run() {
                JalverexWebRTCManager2.manager().getWebRTC(new JalverexWebRTCMakerCallback() {
                    @Override
                    public void onWebRTCCreated(JalverexWebRTC2 webRTC) {
                        // Either camera counts as local video, which sendMediaOfferRequest also
                        // makes require local audio.
                        sendMediaOfferRequest(useAudio, useFrontCamera || useBackCamera, wantToReceiveRemoteAudio, wantToReceiveRemoteVideo, new JalverexContact.JalverexProtocolCallBack() {
                            @Override
                            public void onProtocolCompleteEvent(JalverexProtocolRequest request, JalverexProtocolResponse response) {

                                if (response != null && response.error == null) {
                                    final JalverexMedia media = manageMediaOfferResponse(useAudio, useFrontCamera, useBackCamera, wantToReceiveRemoteAudio, wantToReceiveRemoteVideo, response);

                                    // An accepted answer that leaves all media off is treated as a
                                    // refusal and the state returns to idle.
                                    if (media.isAllOff()) {
                                        getMedia().setCurrentState("idle");

                                        if (chatActivityCurrentRequestMediaCallbacks != null) {
                                            chatActivityCurrentRequestMediaCallbacks.onError(true, null);
                                        }
                                        notifyMediaCallbacks(cb -> {
                                            cb.onError(true, null);
                                        });

                                    } else {

                                        // The session moves to the agreed media as the offering
                                        // side, and listeners hear of it after the transition.
                                        JalverexWebRTCManager2.manager().getWebRTC(new JalverexWebRTCMakerCallback() {
                                            @Override
                                            public void onWebRTCCreated(JalverexWebRTC2 webRTC) {

                                                webRTC.transit(media, false, new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        if (chatActivityCurrentRequestMediaCallbacks != null) {
                                                            chatActivityCurrentRequestMediaCallbacks.onMediaStatusChanged(media);
                                                        }

                                                        notifyMediaStatusChanged(media);
                                                    }
                                                });
                                            }
                                        });
                                    }
                                } else {
                                    // An error answer, including a timeout, returns the state to
                                    // idle and passes the error text to the listeners.
                                    getMedia().setCurrentState("idle");
                                    if (chatActivityCurrentRequestMediaCallbacks != null) {
                                        chatActivityCurrentRequestMediaCallbacks.onError(true, response.error);
                                    }
                                    notifyMediaCallbacks(cb -> {
                                        cb.onError(true, response.error);
                                    });
                                }
                            }
                        }, null);
                    }
                });
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (chatActivityCurrentRequestMediaCallbacks != null) {
                    chatActivityCurrentRequestMediaCallbacks.onError(false, "missing user permissions");
                }
                notifyMediaCallbacks(cb -> {
                    cb.onError(false, "missing user permissions");
                });
            }
        });
    }

    JalverexMedia manageMediaOfferResponse(boolean useAudio, boolean useFrontCamera, boolean useBackCamera, boolean wantToReceiveRemoteAudio, boolean wantToReceiveRemoteVideo, JalverexProtocolResponse response) {
        // Here the answer's tx marks local sending and rx remote sending.
        JalverexMediaOfferResponse mores = JalverexMediaOfferResponse.offerFromJSON((JSONObject)response.payload);

        if (mores != null) {
            boolean lAudio = mores.canDo("Voice.tx");
            boolean lVideo = mores.canDo("Video.tx");
            boolean rAudio = mores.canDo("Voice.rx");
            boolean rVideo = mores.canDo("Video.rx");

            boolean useVideo = useFrontCamera || useBackCamera;
            // A direction counts as agreed only when both of its wants match what was granted; for
            // example asking to send and receive audio and getting Voice.tx and Voice.rx both true
            // makes audio true.
            boolean audio = (wantToReceiveRemoteAudio == rAudio) && (useAudio == lAudio);
            boolean video = (wantToReceiveRemoteVideo == rVideo) && (useVideo == lVideo);

            // With neither audio nor video agreed everything is turned off; with either agreed the
            // granted flags are used as they are.
            if (!audio && !video) {
                currentMediaStatus.set(false, false, false, false);
            } else {
                currentMediaStatus.set(lAudio, lVideo, rAudio, rVideo);
            }
        }

        // An error turns everything off even if a payload was parsed; an answer that cannot be
        // parsed and has no error leaves the media as it was.
        if (response.error != null) {
            currentMediaStatus.set(false, false, false, false); // all is off
        }

        return currentMediaStatus;
    }

    private boolean _hasPermissionForAudio() {
        return JalverexCore.manager().hasPermission("android.permission.RECORD_AUDIO");
    }
    private boolean _hasPermissionForVideo() {
        return JalverexCore.manager().hasPermission("android.permission.CAMERA");
    }
    private boolean _hasPermissionForAudioVideo() {
        return _hasPermissionForAudio() && _hasPermissionForVideo();
    }

    private void _requestPermissionsForWebRTC(boolean needsAudio, boolean needsVideo, Runnable success, Runnable failure) {
        // Only missing permissions are asked for; video also needs audio, and the contains check
        // keeps RECORD_AUDIO from being listed twice.
        ArrayList<String> perms = new ArrayList<String>();

        if (needsAudio && !_hasPermissionForAudio()) {
            perms.add("android.permission.RECORD_AUDIO");
        }

        if (needsVideo) {
            if (!_hasPermissionForAudio() && !perms.contains("android.permission.RECORD_AUDIO")) {
                perms.add("android.permission.RECORD_AUDIO");
            }

            if (!_hasPermissionForVideo()) {
                perms.add("android.permission.CAMERA");
            }
        }

        String[] permissions = perms.toArray(new String[perms.size()]);

        // success or failure runs after the permission request completes, and either may be null.
        JalverexCore.manager().requestPermissions(permissions, new JalverexPermissionChecker.JalverexPermissionCheckerResult() {
            @Override
            public void onSuccess() {
                if (success != null) {
                    success.run();
                }
            }

            @Override
            public void onFailure() {
                if (failure != null) {
                    failure.run();
                }
            }
        });
    }


    void changeMedia(final boolean useAudio, final boolean useFrontCamera, final boolean useBackCamera, final boolean wantToReceiveRemoteAudio, final boolean wantToReceiveRemoteVideo, final boolean wasOffered) {
        // Listeners get a waiting notice, flagged as user-initiated only when this change was not
        // offered by the agent.
        notifyMediaCallbacks(cb -> {
            cb.onWaiting(!wasOffered);
        });

        _requestPermissionsForWebRTC(useAudio, useFrontCamera || useBackCamera, new Runnable() {
            @Override
            public void run() {
                // Same flow as _startWebRTC, but an all-off answer is still applied, and the
                // transition uses wasOffered.
                sendMediaOfferRequest(useAudio, useFrontCamera || useBackCamera, wantToReceiveRemoteAudio, wantToReceiveRemoteVideo, new JalverexContact.JalverexProtocolCallBack() {
                    @Override
                    public void onProtocolCompleteEvent(JalverexProtocolRequest request, JalverexProtocolResponse response) {
                        if (response != null && response.error == null) {
                            final JalverexMedia media = manageMediaOfferResponse(useAudio, useFrontCamera, useBackCamera, wantToReceiveRemoteAudio, wantToReceiveRemoteVideo, response);
                            JalverexWebRTCManager2.manager().getWebRTC(new JalverexWebRTCMakerCallback() {
                                @Override
                                public void onWebRTCCreated(JalverexWebRTC2 webRTC) {
                                    webRTC.transit(media, wasOffered, new Runnable() {
                                        @Override
                                        public void run() {

                                            notifyMediaStatusChanged(media);
                                        }
                                    });

                                }
                            });



                        } else {
                            // An error or a timeout returns the state to idle and is reported as
                            // "rejected".
                            getMedia().setCurrentState("idle");
                            notifyMediaCallbacks(cb -> { cb.onError(true, "rejected"); });
                        }
                    }
                }, null);
            }
        }, new Runnable() {
            @Override
            public void run() {
                // On refused permissions nothing is sent; listeners are told the unchanged media.
                notifyMediaStatusChanged(getMedia());
            }
        });


    }


    void notifyChatMinimized() {

        // Tells the listeners and then the singleton that the chat view was minimised.
        if (contactEventsCallbackList != null) {
            for (int i = 0; i < contactEventsCallbackList.size(); i++)
            {
                JalverexContact.JalverexContactEventCallbacks cb = contactEventsCallbackList.get(i);
                if (cb != null)
                {
                    cb.onChatViewMinimized();
                }
            }
        }

        if (JalverexCore.manager().contactEventCallbacks != null)
            JalverexCore.manager().contactEventCallbacks.onChatViewMinimized();

    }


    void notifyChatViewTerminated(String contactId) {

        // Reported only after the user pressed the terminate control in the chat view.
        if (!userDidPressOnTerminateChatView) {
            return;
        }

        if (contactEventsCallbackList != null) {
            for (int i = 0; i < contactEventsCallbackList.size(); i++)
            {
                JalverexContact.JalverexContactEventCallbacks cb = contactEventsCallbackList.get(i);
                if (cb != null)
                {
                    cb.onUserDidTerminatedChatView(contactId);
                }
            }
        }

        if (JalverexCore.manager().contactEventCallbacks != null)
            JalverexCore.manager().contactEventCallbacks.onUserDidTerminatedChatView(contactId);

    }

    void notifyMediaStatusChanged(final JalverexMedia media) {
        JalverexLog.VDLog("JalverexMedia", "Notifying media changed -> " + media);
        // The same media object goes to every listener, including the one set in _init that hides
        // the widget when all is off.
        this.notifyMediaCallbacks(cb -> {
            cb.onMediaStatusChanged(media);
        });
    }

    public interface JalverexMapVoid<I> {
        void map(I val);
    }

    public void notifyMediaCallbacks(final JalverexMapVoid<JalverexContact.JalverexMediaCallbacks> map) {

        List<JalverexCallbackCapsule> mediaEventCallbackList_beforeCopy = this.mediaEventCallbackList;

        // Listeners are called over a copy, so one that adds or removes media callbacks during the
        // call does not disturb the loop; capsules with a null callback are skipped.
        List<JalverexCallbackCapsule> callbacks = new ArrayList<JalverexCallbackCapsule>(mediaEventCallbackList == null ? new ArrayList<>():mediaEventCallbackList);

        if (callbacks.size() > 0) {
            for (JalverexCallbackCapsule capsule: callbacks) {
                if (capsule.callback != null) {
                    JalverexLog.VDLog("NotifyMediaCallbacks owner " + capsule.owner);
                    map.map((JalverexContact.JalverexMediaCallbacks)capsule.callback);
                }
            }
        }
    }

    static boolean isWebRTCAvailable() {
        // Tells whether the WebRTC library is present; this alone gates the media paths.
        return JalverexWebRTCManager2.isLibraryAvailable();
    }


    public void uploadAndSendAttachment(final JalverexAttachment attachment) {

        attachment.isOutgoing = true;
        // A missing reference id gets a random one, and the time is set before the first store.
        if(attachment.referenceId == null) {
            attachment.referenceId = JalverexUtils.getRandomUUIDNoDashes();
        }
        attachment.timestamp = new Date();
        // List as uploading..
        attachment.attachmentStatus = 1;

        // The upload starts only after the attachment is stored as uploading, so the chat view
        // lists it first; it runs on a background thread.
        JalverexChatStorageManager.manager().manageAttachment(attachment, this.contactID,false, new Runnable() {
            @Override
            public void run() {
                JalverexUtils.dispatch_async(() -> {

                    JalverexAPIManager.manager().uploadAttachment(attachment, new JalverexAPIManager.JalverexResponse() {
                        @Override
                        public void onSuccess(Object responseObject) {
                        }

                        @Override
                        public void onFailure(VolleyError error) {
                            // On failure the status becomes 2 and the attachment is stored again
                            // so the view updates; success changes nothing here.
                            attachment.attachmentStatus = 2;
                            JalverexChatStorageManager.manager().manageAttachment(attachment, contactID,false, null);
                        }
                    });
                });
            }
        });


    }

    public JSONObject toCordovaJSON() {
        // Only the contact, conversation and customer external ids are included.
        JSONObject res = new JSONObject();
        JalverexUtils.putJSONString(res, "contactId", this.contactID);
        JalverexUtils.putJSONString(res, "conversationId", this.conversationID);
        JalverexUtils.putJSONString(res, "customerExternalId", this.customerExternalId);
        return res;
    }


    // Notifies internals about incoming media offers so they can keep their state updated
    public interface JalverexInternalMediaCallbacks {
        /**
         * Implemented in _init; onMediaOffer calls it for each receiver with the four wantsTo
         * levels read from the offer.
         */
        void onMediaRequest(final JalverexMediaOfferRequest mo, final int localAudio, final int localVideo, final int remoteAudio, final int remoteVideo);
    }
}
