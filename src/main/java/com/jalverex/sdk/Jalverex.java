package com.jalverex.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import com.jalverex.sdk.internal.JalverexChatStorageManager;
import com.jalverex.sdk.internal.JalverexCore;
import com.jalverex.sdk.model.JalverexConversation;
import com.jalverex.sdk.model.JalverexCustomAction;
import com.jalverex.sdk.model.JalverexLocalization;
import com.jalverex.sdk.model.JalverexTheme;
import com.jalverex.sdk.model.datacollection.JalverexDataCollection;

import org.json.JSONObject;

/**
 * The object used to configure the SDK for use.
 **/
public class Jalverex {

    /**
     * Callback for links tapped in the chat view; the boolean result is passed back to the caller
     * of the handler.
     */
    public interface JalverexUrlHandlerCallback {
        boolean onURLTapped(String url);
    }

    /**
     * Callback for the outcome of a start call, set through setStartCallback.
     */
    public interface JalverexStartCallback {
        enum JalverexStartErrorReason {
            UNKNOWN_ERROR,
            CAMPAIGN_NOT_FOUND,
            CLOSED_OPENING_HOURS,
            WRONG_PACKAGE_NAME
        }

        void onStartSuccess(JSONObject response);

        /**
         * The reason enum classifies the failure, while errorCode and parameters carry the raw
         * details.
         */
        void onStartError(JalverexStartErrorReason errorReason, int errorCode, JSONObject parameters);
    }

    /**
     * Callbacks for agent and queue updates and for persistence results, set per manager instance.
     */
    public interface JalverexCallbacks {
        void onNewAgentData(boolean hasAgent, int queue, JSONObject agent);

        void onPersistence(JalverexConversation conversation, JalverexContact contact, boolean success);
    }

    /**
     * Generic success or failure callback; data is untyped, so receivers must cast it.
     */
    public interface JalverexAPICallback {
        void onSuccess(Object data);

        void onFailure(Error error);
    }

    /**
     * Receives the contact created by the create* methods; onCreationFailure carries no detail.
     */
    public interface JalverexContactCreationCallback {
        void onCreationSuccess(JalverexContact vc);

        void onCreationFailure();
    }

    /**
     * Receives the raw survey response string and a success flag.
     */
    public interface JalverexSurveyCallback {
        void onSurveyResult(String response, boolean success);
    }

    /**
     * Lazily created singleton; stop() clears it so the next manager() call builds a fresh
     * instance.
     */
    private static Jalverex sInstance = null;

    /**
     * Synchronized so concurrent first calls cannot create two instances. The facade itself holds
     * no state, though, because every call delegates to JalverexCore.
     */
    public static synchronized Jalverex manager() {
        if (sInstance == null) {
            sInstance = new Jalverex();
        }
        return sInstance;
    }

    /**
     * Needs JalverexCore.manager().app() to return a non-null application, so it depends on how
     * JalverexCore was initialized.
     */
    public static Context getContext() {
        return JalverexCore.manager().app().getApplicationContext();
    }

    public static Handler getMainHandler() {
        return JalverexCore.getMainHandler();
    }

    /**
     * Returns the current {@link JalverexContact} instance
     * @return
     */
    public JalverexContact contact() {
        // Same result as the static getContact(); both read JalverexCore's contact.
        return JalverexCore.manager().contact();
    }

    /**
     * Returns the current {@link JalverexContact} instance
     * @return
     */
    public static JalverexContact getContact() {
        return JalverexCore.manager().contact();
    }

    /**
     * Returns the current {@link JalverexConversation} instance
     * @return
     */
    public static JalverexConversation getConversation() {
        // Static access to the conversation held by JalverexCore, independent of sInstance.
        return JalverexCore.getConversation();
    }

    /**
     * Set the data collection to use with the next call to {@link Jalverex#start(Activity, String, String, JalverexOptions)} and its overloads.
     * If {@link Jalverex#start(Activity, String, String, JalverexOptions)} is called and a data collection has already been set via this method,
     * then that data collection will be used.
     * @param dc
     */
    public static void setDataCollection(JalverexDataCollection dc) {
        // Takes effect on the next start call; a data collection set here is used by
        // start(Activity, String, String, JalverexOptions).
        JalverexCore.setDataCollection(dc);
    }

    /**
     * Returns the current {@link JalverexDataCollection} instance
     * @return
     */
    public static JalverexDataCollection getDataCollection() {
        return JalverexCore.getDataCollection();
    }

    /**
     * Set the Push Notification service Registration ID to use.
     * @param pushregId
     */
    public static void setPushRegistrationID(String pushregId) {
        JalverexCore.setPushRegistrationID(pushregId);
    }

    /**
     * Set the developer mode.
     * @param enabled
     */
    public static void setDeveloperMode(boolean enabled) {
        JalverexCore.setDeveloperMode(enabled);
    }

    /**
     * Returns the developer mode if is enabled or not.
     * @return boolean true if developer mode enabled, false otherwise.
     */
    public boolean getDeveloperMode() {
        return JalverexCore.manager().getDeveloperMode();
    }

	/**
	 * Set the customer token to identify the current engagement.
	 * @param customerToken
	 */
	public static void setCustomerToken(String customerToken) {
		// Pairs with JalverexOptions.Keys.WAIT_FOR_TOKEN: a start waiting for the token continues
		// once this is called.
		JalverexCore.manager().setCustomerToken(customerToken);
	}

    /**
     * Un-set the customer token.
     */
    public static void unsetCustomerToken() {
        // Clears the token set by setCustomerToken.
        JalverexCore.manager().unsetCustomerToken();
    }

    public static void setTappedURLHandler(JalverexUrlHandlerCallback urlHandlerCallback) {
        // Stored statically in JalverexCore, so one handler serves the whole process.
        JalverexCore.setTappedURLHandler(urlHandlerCallback);
    }

    public static void setBlockSideButton(boolean enabled) {
        // Same effect as the BLOCK_SIDE_TAB_BUTTON option key.
        JalverexCore.setBlockSideButton(enabled);
    }

	/**
	 * Set the drawable id of the image to use for ChatView header.
	 * @param drawableID
	 */
	public static void setChatViewHeaderImage(int drawableID) {
		// Overload taking a resource id; the Bitmap overload below takes an image directly.
		JalverexCore.setChatViewHeaderImage(drawableID);
	}

	/**
	 * Set the image to use for ChatView header.
	 * @param bitmap
	 */
	public static void setChatViewHeaderImage(Bitmap bitmap) {
		JalverexCore.setChatViewHeaderImage(bitmap);
	}

    /**
     * Set the callback called on starting flow.
     * @param callback
     */
    public static void setStartCallback(JalverexStartCallback callback) {
        // Set this before start so the start outcome reaches the callback.
        JalverexCore.setStartCallback(callback);
    }

	/**
	 * Jalverex SDK life cycle activity management.
	 * Invoke this method from original activity onStop.
	 * @param activity
	 */
	public static void onActivityStop(Activity activity) {
		// The onActivity* hooks forward lifecycle events to JalverexCore. They are for activities
		// that do not extend JalverexActivity, which calls them itself; calling both would report
		// each event twice.
		JalverexCore.onActivityStop(activity);
	}

	/**
	 * Jalverex SDK life cycle activity management.
	 * Invoke this method from original activity onPause.
	 * @param activity
	 */
	public static void onActivityPause(Activity activity) {
		JalverexCore.onActivityPause(activity);
	}

	/**
	 * Jalverex SDK life cycle activity management.
	 * Must call this method from original activity onDestroy
	 * @param activity
	 */
	public static void onActivityDestroy(Activity activity) {
		JalverexCore.onActivityDestroy(activity);
	}

	/**
	 * Jalverex SDK life cycle activity management.
	 * Must call this method from original activity onStart
	 * @param activity
	 */
	public static void onActivityStart(Activity activity) {
		JalverexCore.onActivityStart(activity);
	}

	/**
	 * Jalverex SDK life cycle activity management.
	 * Must call this method from original activity onResume
	 * @param activity
	 */
	public static void onActivityResume(Activity activity) {
		JalverexCore.onActivityResume(activity);
	}

	/**
	 * Jalverex SDK life cycle activity management.
	 * Must call this method from original activity onCreate
	 * @param activity
	 */
	public static void onActivityCreate(Activity activity) {
		JalverexCore.onActivityCreate(activity);
	}

    /**
     * Returns whether the side tab is displayed or not.
     * @return {@code true} if the side tab is displayed, {@code false} otherwise.
     */
    public boolean isShowingSideTab() {
        return JalverexCore.manager().isShowingSideTab();
    }

    /**
     * Start the Jalverex engagement flow with a string as application and service ID
     *
     * @param activity
     * @param application
     * @param service
     * @return {@code true} if the engagement flow has started, {@code false} otherwise.
     */
    public static boolean start(Activity activity, String application, String service) {
        // Both baseUrl and options are null here, so JalverexCore applies its defaults.
        return JalverexCore.start(activity, application, service, null, null);
    }

    /**
     * internal use only
     */
    public static boolean start(Activity activity, String application, String service, JalverexOptions options) {
        // A null baseUrl still leaves the SERVER_URL option key available to override the server.
        return JalverexCore.start(activity, application, service, null, options);
    }

    /**
     * internal use only
     */
    public static boolean start(Activity activity, String application, String service, String baseUrl) {
        return JalverexCore.start(activity, application, service, baseUrl, null);
    }

    /**
     * internal use only
     */
    public static boolean start(Activity activity, String application, String service, String baseUrl, JalverexOptions options) {
        // Canonical overload; every other start variant funnels into this one.
        return JalverexCore.start(activity, application, service, baseUrl, options);
    }

    /**
     * Stops the SDK and it should be called when you need to destroy the current engagement.
     * @return
     */
    public static boolean stop() {
        // The core is stopped before the singleton is dropped. The result reports whether the stop
        // succeeded, and the singleton is cleared either way.
        boolean ret = JalverexCore.stop();
        // Not synchronized, unlike manager(), so a concurrent manager() call may observe either
        // state.
        sInstance = null;
        return ret;
    }

    /**
     * internal use only
     */
    public static void setTheme(JalverexTheme theme) {
        // Theme is kept statically in JalverexCore, so it affects all later views.
        JalverexCore.setTheme(theme);
    }

    /**
     * internal use only
     */
    public static JalverexTheme getTheme() {
        return JalverexCore.getTheme();
    }

    public void setCallbacks(JalverexCallbacks cbs) {
        // The setters below store callbacks in JalverexCore rather than in this instance, so they
        // survive stop() clearing sInstance only as long as the core keeps them.
        JalverexCore.manager().setCallbacks(cbs);
    }

    public void setMessageCallbacks(JalverexChatStorageManager.JalverexChatMessageCallback cb) {
        JalverexCore.manager().setMessageCallback(cb);
    }

	public void setContactEventCallbacks(JalverexContact.JalverexContactEventCallbacks cb) {
		JalverexCore.manager().setContactEventCallbacks(cb);
	}

	public void setContactCreationCallback(JalverexContactCreationCallback cb) {
		JalverexCore.manager().setContactCreationCallback(cb);
	}

    /**
     * Allows to override default localizations during runtime.
     *
     * @param localization
     */
    public static void addLocalization(JalverexLocalization localization) {
        // Overrides default localized strings at runtime.
        JalverexCore.addLocalization(localization);
    }

    /**
     * Allows to override default contact id color during runtime.
     *
     * @param contactIdColor
     */
    public static void setContactColor(String contactIdColor) {
        // The colour is passed as a string; its format is interpreted by JalverexCore.
        JalverexCore.setContactColor(contactIdColor);
    }

    public interface JalverexCustomActionCallback {
        void onAction(JalverexCustomAction action);
    }

    /**
     * Binds a callback to a custom action name; getCustomActionCallback looks it up by the same
     * name.
     */
    public void bindCustomAction(String action, JalverexCustomActionCallback callback) {
        JalverexCore.manager().bindCustomAction(action, callback);
    }

    public JalverexCustomActionCallback getCustomActionCallback(String action) {
        return JalverexCore.manager().getCustomActionCallback(action);
    }

    /**
     * This method disables Geolocation Feature.
     */
    public static void disableLocationFeature() {
        // The disable* calls mirror the DISABLE_* option keys and act on the current core manager.
        JalverexCore.manager().disableLocationFeature();
    }

    /**
     * This method disables Screenshot Feature.
     */
    public static void disableScreenshotFeature() {
        JalverexCore.manager().disableScreenshotFeature();
    }

    /**
     * This method disables Canned Question Feature.
     */
    public static void disableCannedQuestionFeature() {
        JalverexCore.manager().disableCannedQuestionFeature();
    }

    /**
     * This method disables Audio/Video Session Feature.
     */
    public static void disableAudioVideoFeature() {
        JalverexCore.manager().disableAudioVideoFeature();
    }

    /**
     * This method disables File Transfers Feature.
     */
    public static void disableFileTransferFeature() {
        JalverexCore.manager().disableFileTransferFeature();
    }

    /**
     *
     * This method disables Automatic Restoring Chat view
     * when the app was terminated.
     *
     */
    public static void disableChatViewAutoRestoringOnAppKill() {
        // Stops the chat view from being restored automatically after the app is terminated.
        JalverexCore.manager().disableChatViewAutoRestoringOnAppKill();
    }

    /**
     * Show the side tab. SDK starts automatically with default settings if not started already.
     */
    public static void showSideTab() {
        // Starts the SDK with default settings if it has not been started yet, unlike hideSideTab,
        // which needs a started SDK.
        JalverexCore.showSideTab();
    }

    /**
     *
     * Allows to override the language of a chat on runtime.
     *
     * @param lang ISO 639-1 language code
     */
    public void overrideLanguage(String lang) {
        // Expects an ISO 639-1 code such as "it" or "en".
        JalverexCore.manager().overrideLanguage(lang);
    }

    /**
     * Convenient method to start a video chat. It will start automatically the engagement flow but won't enable any geolocation feature.
     *
     * @param dataCollection
     */
    public static void createVideoChat(JalverexDataCollection dataCollection) {
        // Overloads without a callback leave the created contact to be read later through
        // getContact().
        JalverexCore.createVideoChat(dataCollection);
    }

    /**
     * Convenient method to start a video chat. It will start automatically the engagement flow but won't enable any geolocation feature.
     *
     * @param dataCollection
     * @param callback A callback for getting the current {@link JalverexContact} object.
     */
    public static void createVideoChat(JalverexDataCollection dataCollection, JalverexContactCreationCallback callback) {
        JalverexCore.createVideoChat(dataCollection, callback);
    }

    /**
     * Convenient method to start a chat. It will start automatically the engagement flow but won't enable any geolocation feature.
     *
     * @param dataCollection
     * @param callback A callback for getting the current {@link JalverexContact} object.
     */
    public static void createChat(JalverexDataCollection dataCollection, JalverexContactCreationCallback callback) {
        JalverexCore.createChat(dataCollection, callback);
    }

    /**
     * Convenient method to start a chat. It will start automatically the engagement flow but won't enable any geolocation feature.
     *
     * @param dataCollection
     */
    public static void createChat(JalverexDataCollection dataCollection) {
        JalverexCore.createChat(dataCollection);
    }

    /**
     * Returns current created {@link Activity} during lifecycles changes.
     *
     * @return {@link Activity}
     */
    public Activity getCurrentActivity() {
        // Tracks the activity most recently reported through the lifecycle hooks.
        return JalverexCore.manager().getCurrentActivity();
    }

    /**
     * internal use only
     */
    public static void showChatActivity() {
        JalverexCore.showChatActivity();
    }

    /**
     * Hide the side tab. SDK must be started already.
     */
    public static void hideSideTab() {
        // The SDK must already be started, unlike showSideTab, which starts it on demand.
        JalverexCore.hideSideTab();
    }

    /**
     * internal use only
     */
    public static void createContact(JalverexDataCollection dataCollection, String contactType, JSONObject contactData,
                                     JalverexContactCreationCallback callback) {
        JalverexCore.createContact(dataCollection, contactType, contactData, callback);
    }

    /**
     * internal use only
     */
    public static void createWeblead(JalverexDataCollection dataCollection, String emailAddress, JalverexContactCreationCallback callback) {
        JalverexCore.createWeblead(dataCollection, emailAddress, callback);
    }

    /**
     * internal use only
     */
    public static void createCallBackNow(JalverexDataCollection dataCollection, String phoneNumber, JalverexContactCreationCallback callback) {
        JalverexCore.createCallBackNow(dataCollection, phoneNumber, callback);
    }

    /**
     * internal use only
     */
    public static void storeSurvey(String contactId, JalverexDataCollection dataCollection, JalverexSurveyCallback callback) {
        JalverexCore.storeSurvey(contactId, dataCollection, callback);
    }

    /**
     * internal use only
     */
    public static void notifyCustomEngagementButtonShown() {
        JalverexCore.manager().notifyCustomEngagementButtonShown();
    }

    /**
     * internal use only
     */
    public static void notifyCustomEngagementButtonHidden() {
        JalverexCore.manager().notifyCustomEngagementButtonHidden();
    }

    /**
     * Returns the Jalverex Visitor Cookie (VVCU)
     *
     * @return
     */
    public static String getVVCU() {
        // Both identifiers come from JalverexCore and can be empty before start.
        return JalverexCore.getVVCU();
    }

    /**
     * Returns the Jalverex Visitor Cookie Token (VVCT)
     *
     * @return
     */
    public static String getVVCT() {
        return JalverexCore.getVVCT();
    }

}
