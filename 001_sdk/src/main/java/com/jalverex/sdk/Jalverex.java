package com.jalverex.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.jalverex.sdk.internal.JalverexLog;
import com.jalverex.sdk.internal.managers.JalverexAPIManager;
import com.jalverex.sdk.internal.managers.JalverexConfigurationManager;
import com.jalverex.sdk.internal.managers.JalverexLocalizationManager;
import com.jalverex.sdk.internal.managers.JalverexLocationManager;
import com.jalverex.sdk.internal.managers.JalverexNotificationManager;
import com.jalverex.sdk.internal.managers.JalverexXMPPConnection;
import com.jalverex.sdk.internal.view.JalverexSideTab;
import com.jalverex.sdk.model.JalverexCustomAction;
import com.jalverex.sdk.model.JalverexGeoLocation;
import com.jalverex.sdk.model.JalverexLocalization;
import com.jalverex.sdk.model.JalverexTheme;
import com.jalverex.sdk.model.datacollection.JalverexDataCollection;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Every public method of the SDK uses this class as a starting point.
 * Here you will find methods that allows you to customize the look of the chat view,
 * methods that allows you to retrieve the chat object (JalverexContact)
 */
public class Jalverex {
	/** Internal: a simple interface used to define a generic callback*/
	public interface JalverexAPICallback {
		void onSuccess(Object responseObject);
		void onFailure(Error error);
	}
	
	/** Internal usage: a simple interface used to define a custom action callback*/
	public interface JalverexCustomActionCallback {
		void onAction(JalverexCustomAction action);
	}
	
	
	/** The interface to implement if you want to be notified about new Agent availability.
	 * Once you have registered this callback, you will be notified about changes in agent availability.
	 * If a change occurs, the data parameter will show you the reason of the update. (The Agent
	 * is avaliable or not for chat or the Agent is available and his specific countdown has expired */
	public interface JalverexCallbacks {
		/**
		 * Callback method triggered if the Agent availability changes
		 * @param available <code>TRUE</code> if an Agent is available for chat, <code>FALSE</code> otherwise
		 * @param numberOfAvailableChats number of available agents
		 * @param data additional agent data
		 */
		void onNewAgentData(boolean available, int numberOfAvailableChats, JSONObject data);
	}
	
	/** This interface should be passed to {@link Jalverex#createChat(JalverexDataCollection, com.jalverex.sdk.Jalverex.JalverexContactCreationCallback)} when you want to
	 *  be notified about chat creation success or failure. */
	public interface JalverexContactCreationCallback {
		/** Method triggered when a chat/weblead/cbn is created successfully  */
		void onCreationSuccess(JalverexContact contact);
		/** Method triggered when a chat/weblead/cbn creation fails */
		void onCreationFailure();
	}
	
	/** The shared instance of the Jalverex SDK */
	private static Jalverex sInstance = null;
	/** <code>TRUE</code> if the SDK has been started by the developer */
	private boolean mIsStarted = false;
	/** Current sdk mode */
	private boolean mDevMode = false;
	/** The account id used to start the sdk */
	private String accountID = null;
	/** The service id used to start the sdk */
	private String serviceID = null;
	/** the developer callbacks */
	private JalverexCallbacks callbacks;
	/** The DataCollection object set with {@link #setDataCollection(JalverexDataCollection)} */
	private JalverexDataCollection dataCollection;
	/** side button instance */
	private JalverexSideTab sideButton;
	/** used to handle location */
	private boolean locationServiceEnabled;
	/** the theme set by the developer, if any. */
	private JalverexTheme devTheme;
	/** all the custom action callbacks, indexed by custom action id  */
	private HashMap<String, JalverexCustomActionCallback> customActionCallbacks;
	/** the current activity - used to start the chat */
	private Activity currentActivity;
	/** (internal) enable or disable button */
	private boolean devDoesNotWantButton = false;
	/** (internal) enable or disable location */
	private boolean devDoesNotWantLocation = false;
	/** (internal) enable or disable screenshot */
	private boolean devDoesNotWantScreenshot = false;
	/** (internal) enable or disable canned question */
	private boolean devDoesNotWantCannedQuestions = false;
	
	/** true if log views show is enabled */
	private boolean customSideTabHooksLogIsEnabled = false;
	private Date customSideTabLastLogDate;
	private boolean customSideTabWasShowing = false;
	
	
	/** internal: the activity lifecycle callback  */
	private Application.ActivityLifecycleCallbacks activityCallbacks;
	
	/** Internal usage: prevent outside class to init a new Jalverex object */
	private Jalverex() {	}
	
	/** 
	 * Internal usage: the Jalverex instance to use in the SDK.
	 * @return the shared Jalverex object.
	 */
	public static synchronized Jalverex manager() {
		// The instance is created lazily under the class lock, so callers on any thread share one
		// object; its fields are not guarded by that lock.
		if (sInstance == null) {
			sInstance = new Jalverex();
		}
		return sInstance;
	}
	
	/**
	 * Internal usage: retrieves the application context
	 * @return The application context
	 */
	public static Context getContext() {
		return Jalverex.manager().app().getApplicationContext();
	}
	
	/**
	 * Retrieves the current contact object (if any)
	 * @return the current chat object
	 */
	public JalverexContact contact() {
		return JalverexAPIManager.manager().contact();
	}
	/**
     * Retrieves the current contact object (if any)
     * @return the current chat object
     */
	public static JalverexContact getContact() {
		return Jalverex.manager().contact();
	}
	
	/**
	 * This method let you register your DataCollection object. You must call this method if you are
	 * using the {@link #createChat(JalverexDataCollection, JalverexContactCreationCallback)} or {@link #createChat(JalverexDataCollection)} 
	 * or {@link #createContact(JalverexDataCollection, String, JSONObject, JalverexContactCreationCallback)}
	 * or {@link #createWeblead(JalverexDataCollection, String, JalverexContactCreationCallback)}
	 * or {@link #createCallBackNow(JalverexDataCollection, String, JalverexContactCreationCallback)}
	 * during the SDK lifecycle
	 * @param dataCollection the data collection object used to create a chat 
	 */
	public static void setDataCollection(JalverexDataCollection dataCollection) {
		Jalverex.manager().dataCollection = dataCollection;
	}
	
	/**
	 * Returns the current dataCollection object, if any
	 * @return the dataCollection object
	 */
	public static JalverexDataCollection getDataCollection() {
		return Jalverex.manager().dataCollection;
	}
	
	
	/**
	 * Use this method to set your GCM registration id. This value is needed if you want the SDK to register
	 * your device to push notification calls.
	 * @param regID the device registration id, obtained from GCM
	 */
	public static void setPushRegistrationID(String regID) {
		JalverexAPIManager.manager().sendPushToken(regID);
	}
	
	/**
	 * If you pass TRUE with this method, you enable the SDK developer mode.
	 * You can use developer mode if you want to know more about the communication between the SDK and the server.
	 * @param enable choose TRUE toenable developer mode, FALSE to disable this mode
	 */
	public static void setDeveloperMode(boolean enable) {
		Jalverex.manager().mDevMode = enable;
	}
	
	/**
	 * Returns the current developer mode
	 * @return TRUE if developer mode is enabled, FALSE otherwise
	 */
	public boolean getDeveloperMode() {
		return mDevMode;
	}
	
	/**
	 * You can hide the side button with this method if you want to completely personalize how
	 * to start the chat.
	 * Please note that if you want to start the chat you must call {@link #showChatActivity()} manually. To get notified about
	 * agent availability, you will need to subscribe to notifications via {@link #setCallbacks(JalverexCallbacks)}.
	 * @param block TRUE to hide the side button, FALSE to show it
	 */
	public static void setBlockSideButton(boolean block) {
		Jalverex.manager().devDoesNotWantButton = block;
		// The flag is checked by canShowSideTab, so refreshing here either hides the tab for good
		// or shows it again when it is allowed.
		Jalverex.manager().refreshSideTab();
	}

	/**
	 * Use this method to customize the chat header image
	 * @param resID The 'resource id' of the image you want to use as custom header image.
	 */
	public static void setChatViewHeaderImage(int resID) {
		JalverexConfigurationManager.manager().customChatHeaderImageResID = resID;
		JalverexConfigurationManager.manager().devSetsCustomChatHeaderImage = true;
	}
	
	/**
	 * Use this function to perform a 'bonding'. If the SDK has installed ActivityCallbacks (version >=14)
	 * calling this method has no effect.
	 * <br><b>Important:</b> This method must be called when the activity has been stopped. 
	 * @param activity
	 */
	public static void onActivityStop(Activity activity) {
		// On API 14 and above the lifecycle callbacks registered at start forward every event, so
		// the manual hook returns early to keep each event from being handled twice.
		if (JalverexUtils.getAndroidVersion() >= 14) return;
		_onActivityStop(activity);
	}
	
	/**
	 * Use this function to perform a 'bonding'. If the SDK has installed ActivityCallbacks (version >=14)
	 * calling this method has no effect.
	 * <br><b>Important:</b> this function must be called when the activity has paused. 
	 * @param activity
	 */
	public static void onActivityPause(Activity activity) {
		if (JalverexUtils.getAndroidVersion() >= 14) return;
		_onActivityPause(activity);
	}
	
	/**
	 * Use this function to perform a 'bonding'. If the SDK has installed ActivityCallbacks (version >=14)
	 * calling this method has no effect.
	 * <br><b>Important:</b> this function must be called when the activity has been destroyed. 
	 * @param activity
	 */
	public static void onActivityDestroy(Activity activity) {
		if (JalverexUtils.getAndroidVersion() >= 14) return;
		_onActivityDestroy(activity);
	}
	
	/**
	* Use this function to perform a 'bonding'. If the SDK has installed ActivityCallbacks (version >=14)
	 * calling this method has no effect.
	 * <br><b>Important:</b> this function must be called when the activity has started. 
	 * @param activity
	 */
	public static void onActivityStart(Activity activity) {
		if (JalverexUtils.getAndroidVersion() >= 14) return;
		_onActivityStart(activity);
	}
	
	/**
	 * Use this function to perform a 'bonding'. If the SDK has installed ActivityCallbacks (version >=14)
	 * calling this method has no effect.
	 * <br><b>Important:</b> this function must be called when the activity has resumed. 
	 * @param activity
	 */
	public static void onActivityResume(Activity activity) {
		if (JalverexUtils.getAndroidVersion() >= 14) return;
		_onActivityResume(activity);
	}
	
	/**
	 * Use this function to perform a 'bonding'. If the SDK has installed ActivityCallbacks (version >=14)
	 * calling this method has no effect.
	 * <br><b>Important:</b> this function must be called when the activity has been created. 
	 * @param activity
	 */
	public static void onActivityCreate(Activity activity) {
		if (JalverexUtils.getAndroidVersion() >= 14) return;
		_onActivityCreate(activity);
	}
	
	/**
	 * Tells you if the side tab is showing
	 * @return TRUE if side tab is showing, FALSE otherwise
	 */
	public boolean isShowingSideTab() {
		if (sideButton != null) return sideButton.isShowing();
		return false;
	}
	
	/**
	 * Use this method to start the SDK.
	 * @param activity the activity in which you are going to show the chat
	 * @param acct_id your (account id) given to you from your customer care manager
	 * @param serv_id your (service id) given to you from your customer care manager
	 * @return TRUE if sdk is started successfully, FALSE otherwise.
	 */
	public static boolean start(Activity activity, String acct_id, String serv_id) {
		boolean success = true;
		Jalverex manager = Jalverex.manager();
		// do not start if it's already started
		if (manager.mIsStarted) return success;
		
		// set the current activity
		Jalverex.manager().currentActivity = activity;
		
		// init and register configuration manager!
		JalverexConfigurationManager.manager().setSharedApplication(activity.getApplication());
		
		// start!
		return manager.start(acct_id, serv_id);
	}
	
	/**
	 * Use this method if you want to stop the execution of the SDK.
	 * @return TRUE if sdk is stopped correctly, FALSE otherwise.
	 */
	public static boolean stop() {
		boolean success = true;
		// Stop clears mIsStarted, hides the tab and removes the lifecycle callbacks, so a later
		// start call registers everything again.
		Jalverex manager = Jalverex.manager();
		manager.mIsStarted = false;
		manager._hideSideTab();
		if (manager.activityCallbacks != null) {
			manager.app().unregisterActivityLifecycleCallbacks(manager.activityCallbacks);
			manager.activityCallbacks = null;
		}
		JalverexAPIManager.manager().stop();
		JalverexConfigurationManager.manager().stop();
		JalverexXMPPConnection.destroyConnection();
		return success;
	}
	
	/**
	 * Sets the current chat theme. The theme you set will override the default one, but you can turn back
	 * to the default one by setting the theme to <code>NULL</code>
	 * @param theme the theme
	 */
	public static void setTheme(JalverexTheme theme) {
		Jalverex.manager().devTheme = theme;
	}
	
	/**
	 * Retrieves current theme
	 * @return the current theme in use
	 */
	public static JalverexTheme getTheme() {
		return Jalverex.manager().devTheme;
	}
	
	/**
	 * Sets the callback that will be notified when events occur
	 * @param cb the callback
	 */
	public void setCallbacks(JalverexCallbacks cb) {
		callbacks = cb;
	}
	
	/**
	 * Adds a localization.
	 * 
	 * @param localization the localization to add; ignored if it has no language
	 */
	public static void addLocalization(JalverexLocalization localization) {
		// A localization with no language is dropped silently, because the localization manager is
		// keyed by language.
		if (localization == null || localization.getLanguage() == null) return;
		
		JalverexLocalizationManager.manager().addLocalization(localization);
		
	}
	
	/**
	 * Use this method if you want to enable the location feature.
	 * The location feature allows you to see the geo-location of a customer engaged with a chat.
	 * @param enable TRUE to enable the feature, FALSE to disable it
	 * @param pSeconds the update interval
	 */
	void _enableLocationService(boolean enable, double pSeconds) {
		// Once the location feature has been disabled, both enabling and disabling are ignored,
		// and the enabled flag keeps its last value.
		if (!_isLocationFeatureEnabled()) return;
		
		this.locationServiceEnabled = enable;
		if (this.locationServiceEnabled) {
			JalverexLocationManager.manager().startLocationFetching(pSeconds);
		} else {
			JalverexLocationManager.manager().stopLocationFetching();
		}
	}
		
	/**
	 * Use this API to set up the chat color.
	 * @param colorARGB color in #ARGB hex format (Alpha is optional!)
	 */
	public static void setContactColor(String colorARGB) {
		JalverexConfigurationManager.manager().setContactColor(colorARGB);
	}
	
	/**
	 * Use this method to intercept and handle in your app any of JALVEREX's custom-action specified.
	 * Parameter are used with the customActionCallback object.
	 * The SDK does not use to handle those action. That feature would involve a bit of code dev
	 * from the SDK installer, though.
	 * @param actionID the callback you wish to be notified about
	 * @param cb the callback
	 */
	public void bindCustomAction(String actionID, JalverexCustomActionCallback cb) {
		if (customActionCallbacks == null) customActionCallbacks = new HashMap<String, JalverexCustomActionCallback>();
		customActionCallbacks.put(actionID, cb);
	}
	
	/**
	 * Returns the current callback for the specific Custom action id
	 * @param actionID the callback you wish to be notified about
	 * @return JalverexCustomActionCallback
	 */
	public JalverexCustomActionCallback getCustomActionCallback(String actionID) {
		if (customActionCallbacks != null) return customActionCallbacks.get(actionID);
		return null;
	}
	
	/**
	 * Use this method if you want to disable the feature that reports the user geolocation and position.
	 * This method must be called before @see {@link #start(Activity, String, String)}.
	 */
	public void disableLocationFeature() {
		this.devDoesNotWantLocation = true;
	}
	
	/**
	 * Use this method if you want to disable the feature that allows the operator to take a screenshot
	 * of current environment.
	 * This method must be called before @see {@link #start(Activity, String, String)}.
	 */
	public void disableScreenshotFeature() {
		this.devDoesNotWantScreenshot = true;
	}
	
	/**
	 * Use this method if you want to disable the feature that returns canned questions within video sessions.
	 * This method must be called before @see {@link #start(Activity, String, String)}.
	 */
	public void disableCannedQuestionFeature() {
		this.devDoesNotWantCannedQuestions = true;
	}
	
	/**
	 * Manually triggers the side tab display.
	 * The side tab is shown only if all display conditions are met.
	 */
	public static void showSideTab() {
		JalverexUtils.dispatch_on_main_thread(new Runnable() {
			@Override
			public void run() {
				Jalverex.manager()._showSideTab();
			}
		});
	}
	
	/**
	 * Sets the language you want to use when starting the chat.
	 * The language locale must have been specified previously with a call to {@link #addLocalization(JalverexLocalization)}.
	 * <br>
	 * Note: you must call this method before calling {@link #start(Activity, String, String)} if you want to see
	 * the side button with the proper language. 
	 * @param lang the custom language
	 */
	
	public void overrideLanguage(String lang) {
		if (lang != null) {
			// Setting a language resets the loaded localization; the tab is redrawn only if it is
			// already showing, so a hidden tab picks up the language the next time it is shown.
			JalverexConfigurationManager.manager().overridenLanguage = new String(lang);
			JalverexLocalizationManager.manager().resetLocalization();
			
			// refresh sidetab
			if (this.isShowingSideTab()) refreshSideTab();
		}
	}
	
	/** Refreshes the sided tab */
	private void refreshSideTab() {
		this._showSideTab();
	}
	
	boolean _isLocationFeatureEnabled() {
		return (!this.devDoesNotWantLocation);
	}
	boolean _isScreenshotFeatureEnabled() {
		return (!this.devDoesNotWantScreenshot);
	}
	boolean _isCannedQuestionFeatureEnabled() {
		return (!this.devDoesNotWantCannedQuestions);
	}
	
	
	/** Internal Usage: method that displays the side tab */
	private void _showSideTab() {
		// Captured before _hideSideTab runs, so it holds the visibility from before this refresh;
		// the event logs only on a hidden-to-shown change, not on every redraw.
		boolean isShowing = (sideButton != null ? sideButton.isShowing() : false);
		// Any existing tab is always hidden first, so a refresh never leaves two tabs on screen;
		// if the checks below fail, the tab stays hidden.
		this._hideSideTab();
		
		boolean dontShow = false;
		boolean isGoingToShow = false;
		if (!canShowSideTab()) {
			dontShow = true;
		} else {
			isGoingToShow = true;
		}
		
		// log?
		if (isShowing != isGoingToShow) {
			if (isGoingToShow)
				JalverexAPIManager.manager().asyncLogEvent("1");
		}
		
		if (dontShow) return;
		
		sideButton = new JalverexSideTab(Jalverex.getContext().getApplicationContext());
		int side = JalverexTheme.getMergedTheme().sideButtonSide;
		int pos = JalverexTheme.getMergedTheme().sideButtonPosition;
		sideButton.show(side, pos, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clearing the listener on the first tap keeps a double tap from running
				// showChatAction twice.
				view.setOnClickListener(null);
				showChatAction();
			}
		});
		if (Jalverex.getContact() != null && !Jalverex.getContact().isTerminated) {
			sideButton.animateSideText(true);
		} else {
			sideButton.animateSideText(false);
		}
	}
	

	/** 
	 * Creates a chat contact
	 * @param dataCollection the collected data
	 * @param callback the callback
	 */
	public static void createChat(JalverexDataCollection dataCollection, JalverexContactCreationCallback callback) {
		// A live contact is returned as it is with a success callback and no new request, so the
		// data collection passed in is ignored.
		if (Jalverex.getContact() == null) {
			Jalverex.createContact(dataCollection, "chat", null, callback);
		} else {
			if (callback != null) callback.onCreationSuccess(Jalverex.getContact());
		}
	}
	
	/**
	 * Creates a chat using the static given customer characteristics.
	 * @param dataCollection the collected data
	 */
	public static void createChat(JalverexDataCollection dataCollection) {
		Jalverex.createChat(dataCollection, new JalverexContactCreationCallback() {

			@Override
			public void onCreationSuccess(JalverexContact contact) {
				JalverexUtils._isMainThread("3 internal creation success");
				// Runs on the main thread because createContact dispatches the callbacks there;
				// the contact is connected before its view is shown.
				Jalverex.manager().contact().connect();
				Jalverex.showChatActivity();
			}

			@Override
			public void onCreationFailure() {
				JalverexUtils.dispatch_on_main_thread(new Runnable() {
					@Override
					public void run() {
						String msg = JalverexLocalizationManager.manager().getLocalizedString("alert_contact_creation_failure_message");
						String btnOK = JalverexLocalizationManager.manager().getLocalizedString("button_ok");
						// The current activity may be null after a pause or stop; the dialog
						// is built only when it is set.
						Activity act = Jalverex.manager().getCurrentActivity();
						if (act != null) {
							AlertDialog.Builder alert = new AlertDialog.Builder(act);
							alert.setMessage(msg);
							alert.setPositiveButton(btnOK, new DialogInterface.OnClickListener() {
								// do nothing
								@Override
								public void onClick(DialogInterface dialog, int which) {}
							});
							alert.show();
						}
						// The tab is asked to show again after a failure, because tapping it
						// earlier hid it or put it in its loading state.
						Jalverex.showSideTab();
					}
				});
			}
			
		});
	}
	
	/** 
	 * Internal usage: gets the current activity, which is the activity in which the start method was called
	 * @return the activity
	 */
	public Activity getCurrentActivity() {
		return Jalverex.manager().currentActivity;
	}

	/**
	 * Shows the ChatActivity.
	 */
	public static void showChatActivity() {
		manager()._hideSideTab();
		if (Jalverex.getContact() != null) {
			Jalverex.getContact().showView(true);
		}
	}
	
	/**
	 * Returns the account ID you set in the start method
	 * @return the accountID
	 */
	public String getAccountID() {
		return accountID;
	}

	/**
	 * Returns the service ID you set in the start method
	 * @return the serviceID
	 */
	public String getServiceID() {
		return serviceID;
	}
	
	
	/**
	 * Hides side tab view
	 */
	public static void hideSideTab() {
		Jalverex.manager()._hideSideTab();
	}
	
	/** Internal Usage: method that hides the side tab */
	private void _hideSideTab() {
		if (sideButton != null) sideButton.hide();
	}
	
	public void setBadgeValue(int value) {
		if (sideButton != null) sideButton.showBadge(value);
	}

	public void showLoadingBadge() {
		if (sideButton != null) sideButton.showLoadingBadge();
	}

	public void hideLoadingBadge() {
		if (sideButton != null) sideButton.hideLoadingBadge();
	}
	
	
	/** internal method that starts the service */
	private boolean start(String acct_id, String serv_id) {
		boolean success = true;
		
		JalverexLog.VILog("Jalverex is starting...");
		this.accountID = acct_id;
		this.serviceID = serv_id;
		
		// register Activity callback for versions >= 14
		registerActivityCallbacks();
		
		// register internal callbacks
		registerCallbacks();
		
		// load the configuration
		JalverexAPIManager.manager().asyncGetConfig();
		
		// set flag
		mIsStarted = true;
		JalverexLog.VILog("Jalverex is started!");
		
		// set default color to 'red'
		Jalverex.setContactColor("red");
		
		// dismiss notifications
		JalverexNotificationManager.dismissNotifications();
		
		return success;
	}
	
	/** returns true if the side button can be shown */
	private boolean canShowSideTab() {
		// dev wants no button
		if (devDoesNotWantButton) return false;
		
		// check configuration
		boolean hasConfig = JalverexAPIManager.manager().hasRemoteConfiguration();
		if (!hasConfig) return false;
		
		// do checks
		boolean jalverexIsStarted = this.mIsStarted;
		boolean isShowingButton = ((sideButton != null && sideButton.isShowing()) ? true : false);
		boolean isShowingChat = (Jalverex.manager().contact() != null && Jalverex.manager().contact().isShowingChat);
		
		// hasConfig is already true at this point because of the early return above; an already
		// showing button blocks a new one, so callers hide it first.
		boolean resp = (jalverexIsStarted && hasConfig && !isShowingButton && !isShowingChat);
		JalverexLog.VDLog("canShowButton", "started "+jalverexIsStarted+" isShowBtn "+isShowingButton+" isShowCht "+isShowingChat+" hasConfig "+hasConfig+" -> resp "+resp);
		return resp;
	}
	
	/**
	 * Internal usage
	 * Use this method to register Proactivity Callback: everytime the agent availability
	 * changes, this method will be called
	 */
	private void registerCallbacks() {
		// register new agent availability
		JalverexAPIManager.manager().setProactivityCallbacks(new JalverexAPIManager.JalverexProactivityCallbacks() {
			
			@Override
			public void notifyNewAgentAvailability(boolean isAvailable, int numChats, JSONObject agentData) {
				
				boolean needToOpenChat = JalverexConfigurationManager.manager().getBoolean(JalverexConfigurationManager.JalverexSDK_ConfigurationOpenChat);
				boolean didOpenChat = false;
				
				// A pending contact is restored before the side tab is updated; when configuration
				// says to open the chat, the view is shown and the tab show/hide is skipped for
				// this update.
				if (JalverexAPIManager.manager().hasPendingContact()) {
					// try to re-create it
					Jalverex.manager().restoreChatIfNeeded();
					if (needToOpenChat) {
						didOpenChat = true;
						// This assumes restoreChatIfNeeded produced a contact; if a contact
						// already existed, that one is shown instead.
						Jalverex.getContact().showView(true);
					}
				}
				
				// if no chat opened, show/hide side tab
				if (!didOpenChat) {
					if (isAvailable) {
						Jalverex.showSideTab();
					} else {
						Jalverex.hideSideTab();
					}
				}
				
				// notify app developer, if any
				if (callbacks != null) {
					callbacks.onNewAgentData(isAvailable, numChats, agentData);
				}
			}
		});
		
		// register location service update only if feature is enabled
		if (this._isLocationFeatureEnabled()) {
			JalverexLocationManager.manager().setLocationUpdateCallback(new JalverexLocationManager.JalverexLocationCallback() {

				@Override
				public void notifyNewLocation(JalverexGeoLocation newLocation) {
					JalverexLog.VDLog("JalverexSDK", "YEEE Received location "+newLocation.getLocation());
					if (Jalverex.getContact() != null) Jalverex.getContact()._newGeoLocation(newLocation);
				}
				
			});
		}
	}

	/** internal: registers activity callbacks */
	@SuppressLint("NewApi")
	private void registerActivityCallbacks() {
		Application app = app();
		// Below ICE_CREAM_SANDWICH nothing is registered, and the app must call the public
		// onActivity* methods itself.
		if (JalverexUtils.getAndroidVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			String TAG = "ActivityLifeCycle";
			this.activityCallbacks = new Application.ActivityLifecycleCallbacks() {

				@Override
				public void onActivityStopped(Activity activity) {
					JalverexLog.VDLog(TAG, "onActivityStopped: "+activity.toString());
					_onActivityStop(activity);
				}

				@Override
				public void onActivityStarted(Activity activity) {
					JalverexLog.VDLog(TAG, "onActivityStarted: "+activity.toString());
					_onActivityStart(activity);
				}

				@Override
				public void onActivitySaveInstanceState(Activity activity,
						Bundle outState) {
					JalverexLog.VDLog(TAG, "onActivitySaveInstanceState: "+activity.toString());
				}

				@Override
				public void onActivityResumed(Activity activity) {
					JalverexLog.VDLog(TAG, "onActivityResumed: "+activity.toString());
					_onActivityResume(activity);
				}

				@Override
				public void onActivityPaused(Activity activity) {
					JalverexLog.VDLog(TAG, "onActivityPaused: "+activity.toString());
					_onActivityPause(activity);
				}

				@Override
				public void onActivityDestroyed(Activity activity) {
					JalverexLog.VDLog(TAG, "onActivityDestroyed: "+activity.toString());
					_onActivityDestroy(activity);
				}

				@Override
				public void onActivityCreated(Activity activity,
						Bundle savedInstanceState) {
					JalverexLog.VDLog(TAG, "onActivityCreated: "+activity.toString());
					_onActivityCreate(activity);
				}
				
			};
			app.registerActivityLifecycleCallbacks(this.activityCallbacks);
		}
	}
	
	/** internal usage: called on activity stop, when using onactivitylifecycle callbacks for version >=14 */
	private static void _onActivityStop(Activity activity) {
		JalverexLog.VDLog("JalverexActivityLifeCycle", "onActivityStop: "+activity.toString());
		// currentActivity is cleared only if the stopping activity is the one held, so a late stop
		// of an old activity cannot clear the newer one.
		if (Jalverex.manager().currentActivity == activity) {
			Jalverex.manager().currentActivity = null;
		}

	}
	/** internal usage: called on activity pause, when using onactivitylifecycle callbacks for version >=14 */
	private static void _onActivityPause(Activity activity) {
		JalverexLog.VDLog("JalverexActivityLifeCycle", "onActivityPause: "+activity.toString());
		if (Jalverex.manager().currentActivity == activity) {
			Jalverex.manager().currentActivity = null;
		}

	}
	/** internal usage: called on activity destroy, when using onactivitylifecycle callbacks for version >=14 */
	private static void _onActivityDestroy(Activity activity) {
		JalverexLog.VDLog("JalverexActivityLifeCycle", "onActivityDestroy: "+activity.toString());
		if (Jalverex.manager().currentActivity == activity) {
			Jalverex.manager().currentActivity = null;
		}
	}	
	/** internal usage: called on activity start, when using onactivitylifecycle callbacks for version >=14 */
	private static void _onActivityStart(Activity activity) {
		JalverexLog.VDLog("JalverexActivityLifeCycle", "onActivityStart: "+activity.toString());
		Jalverex.manager().currentActivity = activity;
	}
	/** internal usage: called on activity resume, when using onactivitylifecycle callbacks for version >=14 */
	private static void _onActivityResume(Activity activity) {
		JalverexLog.VDLog("JalverexActivityLifeCycle", "onActivityResume: "+activity.toString());
		// Resume always sets the current activity and then asks for the side tab, so the tab is
		// rebuilt each time an activity returns to the foreground.
		Jalverex.manager().currentActivity = activity;
		Jalverex.showSideTab();
	}
	/** internal usage: called on activity create, when using onactivitylifecycle callbacks for version >=14 */
	private static void _onActivityCreate(Activity activity) {
		JalverexLog.VDLog("JalverexActivityLifeCycle", "onActivityCreate: "+activity.toString());
		Jalverex.manager().currentActivity = activity;
	}
	
	
	
	/** internal: called when user opens the chat */
	private void showChatAction() {
		// check operations in progress
		if (JalverexAPIManager.manager().isCreatingContact()) {
			return;
		}
		if (!JalverexAPIManager.manager().hasRemoteConfiguration()) return;
		
		// The contact is read before the restore attempt, so a contact restored here still takes
		// the create branch below.
		JalverexContact contact = Jalverex.getContact();
		
		// try to restore contact
		restoreChatIfNeeded();
		
		if (contact != null) {
			
			hideSideTab();
			contact.showView(true);
			
		} else {
			
			// sideButton is used without a null check, which holds only when the chat is opened
			// from the tab's own click listener.
			Jalverex.manager().sideButton.showLoadingBadge();
			createChat(this.dataCollection);
			// The click listener is removed while creation runs, so repeated taps cannot start a
			// second creation; isCreatingContact guards the same case.
			Jalverex.manager().sideButton.removeClickListener();
		}
	}
	
	/** Restores the pending contact, if there is one and no contact exists. */
	private void restoreChatIfNeeded() {
		// try to restore contact object 
		if (Jalverex.getContact() == null && JalverexAPIManager.manager().hasPendingContact()) {
			JalverexAPIManager.manager().restorePendingContact();
		}
	}
	
	/** internal usage: quickly retrieve the SDK application */
	private Application app() {
		return JalverexConfigurationManager.manager().getSharedApplication();
	}
	

	public static void createContact(final JalverexDataCollection dataCollection, String type, JSONObject additionalParams, final JalverexContactCreationCallback callback) {
		// Both outcomes are sent to the main thread, so callers can touch views directly; with a
		// null callback the result is dropped.
		JalverexAPIManager.manager().createNewContact(dataCollection, type, additionalParams, new JalverexContactCreationCallback() {

			@Override
			public void onCreationSuccess(final JalverexContact contact) {
				if (callback != null) JalverexUtils.dispatch_on_main_thread(new Runnable() {
					@Override
					public void run() {
						callback.onCreationSuccess(contact);
					}
				});
			}

			@Override
			public void onCreationFailure() {
				if (callback != null) JalverexUtils.dispatch_on_main_thread(new Runnable() {
					@Override
					public void run() {
						callback.onCreationFailure();
					}
				});
			}
		});
	}
	
	/** Internal: creates a webleaed */
	public static void createWeblead(JalverexDataCollection dataCollection, String email, JalverexContactCreationCallback callback) {
		JSONObject params = new JSONObject();
		// The email is sent as the "uri" parameter of a contact of type "weblead";
		// createCallBackNow uses the same key for a phone number.
		JalverexUtils.putJSONString(params, "uri", email);
		
		Jalverex.createContact(dataCollection, "weblead", params, callback);
	}
	
	/** Internal usage: creates a callback now */
	public static void createCallBackNow(JalverexDataCollection dataCollection, String phoneNumber, JalverexContactCreationCallback callback) {
		JSONObject params = new JSONObject();
		JalverexUtils.putJSONString(params, "uri", phoneNumber);
		
		Jalverex.createContact(dataCollection, "cbn", params, callback);
	}
	
	/**************************BEGIN HOOKS FOR CUSTOM SIDETAB**************************/
	/** API for integration team to show / hide custom side tab */
	public void notifyCustomEngagementButtonShown() {
		notifyCustomEngagementButtonShown(true);
	}
	public void notifyCustomEngagementButtonHidden() {
		notifyCustomEngagementButtonShown(false);
	}
	/**
	 * Logs only when the reported state changes, or when the same state is reported again at least
	 * 120 seconds (120 * 1000 ms) after the last log. Shown at t=0, shown at t=90s, shown at
	 * t=130s logs at 0 and 130 only.
	 */
	void notifyCustomEngagementButtonShown(boolean nowShowsSideTab) {
		customSideTabHooksLogIsEnabled = true;
		
		// log
		boolean doLog = false;
		Date now = new Date();
		
		// The first call sets the last-log date to now, so a first report matching the initial
		// false state is not logged until 120 seconds have passed.
		if (customSideTabLastLogDate == null) customSideTabLastLogDate = now;
		// log only if something is changed, or every 2 minutes (60 * 2) sec = 120 secs
		boolean sameStateAsBefore = (customSideTabWasShowing == nowShowsSideTab);
		if (sameStateAsBefore) {
			long nowMS = now.getTime();
			long lastMS = customSideTabLastLogDate.getTime();
			long diff = nowMS - lastMS;
			// The interval counts from the last logged event, not from the last call, so frequent
			// calls still log at most once every 120 seconds while the state holds.
			if (diff >= 120 * 1000) {
				doLog = true;
			} else {
				// avoid state update
				doLog = false;
			}
		} else {
			// The stored state changes only here, so a repeated report within the interval leaves
			// both the state and the log date as they were.
			customSideTabWasShowing = nowShowsSideTab;
			doLog = true;
		}
		
		JalverexLog.VDLog("CustomSideTab logging --> "+nowShowsSideTab);
		if (doLog) {
			// update log date
			customSideTabLastLogDate = now;
			
			// just do it
			JalverexAPIManager.manager().asyncLogEvent(nowShowsSideTab ? "1": "0");
		}
	}
	
	/** should be TRUE if it has been notified that custom side tab is being shown */
	public boolean _customSideTabHooksLogIsEnabled() {
		return customSideTabHooksLogIsEnabled;
	}
	/**
	 * should be TRUE if it has been notified that custom side tab is being shown */
	public boolean _customSideTabWasShowing() {
		return this.customSideTabWasShowing;
	}
	
	public boolean _isUsingCustomSideTab() {
		// Blocking the built-in side button is what counts as using a custom side tab.
		return devDoesNotWantButton;
	}
	
	/**************************END HOOKS FOR CUSTOM SIDETAB**************************/

	public static String getVVCU() {
		return JalverexConfigurationManager.manager().getVVCU();
	}

	public static String getVVCT(){
        return JalverexConfigurationManager.manager().getVVCT();
    }
	
}
