package com.jalverex.sdk;

import com.jalverex.sdk.internal.JalverexContactCore;
import com.jalverex.sdk.internal.JalverexMedia;
import com.jalverex.sdk.model.JalverexCustomAction;
import com.jalverex.sdk.model.JalverexEvent;
import com.jalverex.sdk.model.chat.JalverexAgent;
import com.jalverex.sdk.model.chat.JalverexChatAck;
import com.jalverex.sdk.model.chat.JalverexChatObject;
import com.jalverex.sdk.model.chat.JalverexMessage;
import com.jalverex.sdk.model.chat.JalverexPresence;
import com.jalverex.sdk.model.protocol.JalverexProtocolRequest;
import com.jalverex.sdk.model.protocol.JalverexProtocolResponse;
import com.jalverex.sdk.model.protocol.caps.JalverexCapabilities;

import java.util.Date;

import org.json.JSONObject;

/**
 * The JalverexContact object represents the virtual contact speaking to the agent.
 * It is capable of sending and receiving chat messages and events.
 */
public class JalverexContact extends JalverexContactCore {

    /**
     * Contact events callbacks
     */
    public interface JalverexContactEventCallbacks {
        /**
         * Called during a session in which an agent is engaged.
         * @param jalverexPresence The presence reference stating status of an agent.
         */
        void onAgentPresence(JalverexPresence jalverexPresence);

        /**
         * After a message has been received.
         * @param jalverexMessage The message received.
         */
        void onMessageReceived(JalverexMessage jalverexMessage);

        /**
         * After an acknowledge has been received.
         * @param jalverexChatAck The chat acknowledge.
         */
        void onChatAckReceived(JalverexChatAck jalverexChatAck);

        /**
         * After a meesage has been sent.
         * @param jalverexMessage The message sent.
         */
        void onMessageSent(JalverexMessage jalverexMessage);

        /**
         * After an acknowledge has been sent.
         * @param jalverexChatAck The chat acknowledge sent.
         */
        void onChatAckSent(JalverexChatAck jalverexChatAck);

        /**
         * Mirror of onMessageSent, fired for custom actions sent with sendAction.
         */
        void onCustomActionSent(JalverexCustomAction jalverexCustomAction);

        /**
         * After the agent starts or stops typing.
         * @param isTyping Boolean flag that describes wether the agent is typing or not.
         */
        void onAgentTyping(boolean isTyping);

        /**
         * Receives a termination type string when the user closes the chat view.
         */
        void onUserDidTerminatedChatView(String terminationType);

        void onChatViewMinimized();

        /**
         * Fired when the remote side ends the chat, with a string naming how it ended.
         */
        void onCloseFromOtherPeer(String typeOfTermination);

        void onTerminate(String contactId);

        /**
         * Fired with the old and new agent ids when the contact is handed to another agent.
         */
        void onTransferred(String oldAgentId, String newAgentId);

        /**
         * Reports screenshot sessions starting and stopping; see stopScreenshotSession.
         */
        void onScreenshotSessionChanged(boolean isStarted);
    }

	/**
	 * The delegate to receive connection status callbacks
	 */
	public interface JalverexContactConnectionStateCallbacks {
		/**
		 * The connection to the server is open.
		 */
		void onConnected();

		/**
		 * The connection to the server is being closed.
		 */
		void onDisconnecting();

		/**
		 * The connection to the server was closed.
		 * @param code used to identify the reason of disconnection.
		 * @param reason message string with the reason of disconnection.
         */
		void onDisconnected(int code, String reason);

		/**
		 * The authentication to the server succeeded.
		 */
		void onAuthenticated();

		/**
		 * The authentication to the server failed.
		 */
		void onConnectionDidFailAuthentication();

		/**
		 * The connection to the server is attempting to reconnect after a random backoff interval.
		 */
		void onConnecting();
	}

    /**
     * The delegate to receive media events callbacks
     */
    public interface JalverexMediaCallbacks {
        /**
         * The callback is invoked when remote party capabilities changed.
         *
         * @param capabilities
         */
        void onCapabilities(JalverexCapabilities capabilities);

        /**
         * The callback is invoked when remote party media status changed.
         *
         * @param media
         */
        void onMediaStatusChanged(JalverexMedia media);

        /**
         * The callback is invoked when contact has to wait a response from agent.
         *
         * @param isWaiting
         */
        void onWaiting(boolean isWaiting);

        /**
         * The callback is invoked when an error occurred with Jalverex Real Time.
         *
         * @param isFatal The error could be fatal or temporary.
         * @param error Contains the error message
         */
        void onError(boolean isFatal, String error);
    }

    /**
     * internal use only
     */
    public interface JalverexProtocolCallBack {
        void onProtocolCompleteEvent(JalverexProtocolRequest request, JalverexProtocolResponse response);
    }

    /**
     * Without a start date this constructor passes null, leaving that case to JalverexContactCore.
     */
    public JalverexContact(String contactID, String host, String key, String customerExternalId) {
        super(contactID, host, key, null, customerExternalId);
    }

    public JalverexContact(String contactID, String host, String key, Date startDate, String customerExternalId) {
        super(contactID, host, key, startDate, customerExternalId);
    }

    /**
     * Open the connection to the server and set up the authentication using the current library wide set credentials.
     * After authentication is successful the callback method onAuthenticated() is invoked.
     */
    @Override
    public void connect() {
        // Authentication results arrive through JalverexContactConnectionStateCallbacks, so set
        // those callbacks before connecting.
        super.connect();
    }

	/**
	 * Set a delegate to receive contact event callbacks
	 * @param callbacks
	 */
	@Override
	public void setContactEventCallbacks(JalverexContactEventCallbacks callbacks) {
		super.setContactEventCallbacks(callbacks);
	}

	/**
	 * Set a delegate to receive connection status callbacks
	 * @param callbacks
     */
	@Override
	public void setConnectionStateCallbacks(JalverexContactConnectionStateCallbacks callbacks) {
		super.setConnectionStateCallbacks(callbacks);
	}

	/**
	 * Connect to the server and set up the authentication. Calls onAuthenticated() of the delegate.
	 * If credentials are not set, the most recently used ones will re-used. If the connection was closed
	 * for any reason while being connected, the same reconnect mechanism as for connect() is applied
	 */
	@Override
	public void reconnect() {
		// Reuses the last credentials when none are set.
		super.reconnect();
	}

    /**
     * End the conversation and wipe local storage for contact.
     */
    @Override
    public void terminate() {
        // Also wipes the contact's local storage, so it cannot be resumed afterwards.
        super.terminate();
    }

    /**
     * End the conversation and wipe local storage for contact.
     * @param hideView Whether the chat view is hidden as well.
     */
    @Override
    public void terminate(boolean hideView) {
        super.terminate(hideView);
    }

    /**
     * Destroy the connection to the server.
     */
    @Override
    public void destroyConnection() {
        // Only closes the connection, unlike terminate, which also clears local storage.
        super.destroyConnection();
    }

    /**
     * Shows the chat view.
     *
     * You can bind this method to a button click. Then The ChatView will show
     *     smoothly on the client application wind.
     */
    @Override
    public void showView(boolean animated) {
        super.showView(animated);
    }

    /**
     * Hides the chat view.
     *
     * @param animated Whether the view is hidden with an animation.
     */
    @Override
    public void hideView(boolean animated) {
        super.hideView(animated);
    }

    /**
     * Overridden only to be public; it forwards to JalverexContactCore.
     */
    @Override
    public void sendBackground() {
        super.sendBackground();
    }

    /**
     * Send a message to agent.
     * @param jalverexMessageInfo The message to send.
     */
    @Override
    public void sendMessage(JalverexMessage jalverexMessageInfo) {
        super.sendMessage(jalverexMessageInfo);
    }


    /**
     * Send a message to agent.
     *
     * @param message
     * @param messageType
     * @param payload
     * @return eventID useful for acknowledges.
     */
    @Override
    public String sendMessage(String message, String messageType, String payload) {
        // Keep the returned event id to match later acknowledgements.
        return super.sendMessage(message, messageType, payload);
    }

    /**
     * Send a read receipt to agent for JalverexMessage.
     *
     * @param message The message to send read receipt for
     */
    @Override
    public void sendReadReceiptForMessage(JalverexMessage message) {
        // Routes through the overridable chat-object variant rather than super, so a subclass
        // overriding sendReadReceiptForChatObject also changes this method.
        sendReadReceiptForChatObject(message);
    }

    /**
     * Send a read receipt to agent for JalverexChatObject.
     *
     * @param chatObject The chatObject to send read receipt for
     */
    @Override
    public void sendReadReceiptForChatObject(JalverexChatObject chatObject) {
        super.sendReadReceiptForChatObject(chatObject);
    }

    /**
     * Send a read receipt to agent for message ID.
     *
     * @param messageId ID of a message to send read receipt for
     */
    @Override
    public void sendReadReceiptForMessageId(String messageId) {
        super.sendReadReceiptForMessageId(messageId);
    }

    /**
     * Send a chatstate to notify the agent if the contact is currently typing.
     * Delayed sending is applied to minimize the number of requests.
     * @param isTyping Start or stop typing flag.
     */
    @Override
    public void sendChatState(boolean isTyping) {
        // Sending is delayed, so rapid calls are coalesced instead of each producing a request.
        super.sendChatState(isTyping);
    }

    /**
     * Send a custom action information to agent.
     * @param jalverexCustomAction The custom action to send.
     */
    @Override
    public void sendAction(JalverexCustomAction jalverexCustomAction) {
        super.sendAction(jalverexCustomAction);
    }

    @Override
    public void stopScreenshotSession() {
        super.stopScreenshotSession();
    }

    /**
     * This method returns current state of Screenshot Session.
     * @return if session was authorized.
     */
    @Override
    public boolean hasUserAuthorizedScreenshotSession() {
        return super.hasUserAuthorizedScreenshotSession();
    }

    /**
     * Send an event to agent. It should be send only for internal events.
     * @param jalverexEvent The information to send.
     */
    @Override
    public void sendEvent(JalverexEvent jalverexEvent) {
        super.sendEvent(jalverexEvent);
    }

    /**
     * internal use only
     */
    @Override
    public void sendAttachment(String url, String referenceId, String title, String mimetype, String description, int fileSize) {
        // fileSize is an int, so sizes are capped at Integer.MAX_VALUE bytes.
        super.sendAttachment(url, referenceId, title, mimetype, description, fileSize);
    }

    /**
     * @return boolean, True if the connection with the server is authenticated.
     */
    @Override
    public boolean isAuthenticated() {
        return super.isAuthenticated();
    }

    /**
     * @return boolean, True if the connection with the server is connected.
     */
    @Override
    public boolean isConnected() {
        return super.isConnected();
    }

    /**
     * @return boolean, True if the connection is connected with the server and authenticated.
     */
    @Override
    public boolean isConnectedAndAuthenticated() {
        return super.isConnectedAndAuthenticated();
    }

    /**
     * Returns the current {@link JalverexAgent} instance. May be null if contact
     * hasn't yet reached an agent.
     *
     * @return {@link JalverexAgent} instance
     */
    @Override
    public JalverexAgent getAgent() {
        // Returns null until the contact reaches an agent.
        return super.getAgent();
    }

    /**
     * Returns the current {@link JalverexMedia} instance. May be null if contact hasn't yet
     * reached an agent or if the current engagement doesn't support media transmission.
     *
     * @return {@link JalverexMedia} instance
     */
    @Override
    public JalverexMedia getMedia() {
        // Returns null before an agent is reached or when media transmission is not supported.
        return super.getMedia();
    }

    /**
     * internal use only
     */
    @Override
    public JSONObject toCordovaJSON() {
        return super.toCordovaJSON();
    }
}
