/*
 * Acts as the process-wide hub of the chat SDK: a single lazily created instance holds the start
 * state, the current activity, the merged options, the side tab and floating widget views, and the
 * callbacks that the host app registers. Start records the account, the service and the options,
 * then hooks into activity lifecycle, orientation and agent-availability events, and asks the API
 * manager for remote configuration. Those events decide whether the side tab is shown. They do
 * this through a hide-then-rebuild path that always runs on the main thread. Tapping the tab
 * creates or reopens a contact, either a text chat or a video chat, through the API manager. Most
 * public entry points are static and read and write fields on the singleton, so the call order
 * matters: start must come before anything that needs the application or the remote configuration.
 */
package com.jalverex.sdk.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.DisplayCutout;
import android.view.OrientationEventListener;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;

import com.jalverex.sdk.Jalverex;
import com.jalverex.sdk.JalverexContact;
import com.jalverex.sdk.JalverexOptions;
import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.permissions.JalverexPermissionChecker;
import com.jalverex.sdk.internal.view.JalverexFloatingWidget;
import com.jalverex.sdk.internal.view.JalverexSideTab;
import com.jalverex.sdk.model.JalverexConversation;
import com.jalverex.sdk.model.JalverexGeoLocation;
import com.jalverex.sdk.model.JalverexLocalization;
import com.jalverex.sdk.model.JalverexPendingCustomerTokenSetting;
import com.jalverex.sdk.model.JalverexTheme;
import com.jalverex.sdk.model.chat.JalverexAttachment;
import com.jalverex.sdk.model.chat.JalverexChatAck;
import com.jalverex.sdk.model.chat.JalverexMessage;
import com.jalverex.sdk.model.chat.JalverexPresence;
import com.jalverex.sdk.model.datacollection.JalverexDataCollection;
import com.jalverex.sdk.model.protocol.caps.JalverexCapabilities;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

import org.json.JSONObject;

/**
 * Singleton facade; the constructor is private, so every caller goes through manager() and shares
 * one set of fields.
 */
public class JalverexCore {
    /**
     * Created on first access by manager() and never replaced, so state kept here lives for the
     * whole process.
     */
    private static JalverexCore sInstance = null;
    /**
     * Turned on only at the end of the private start and turned off first thing in stop; the side
     * tab path checks it before and after its asynchronous hide.
     */
    private boolean mIsStarted = false;
    /**
     * Last activity reported as created or resumed; it is cleared on pause only when the paused
     * activity is this one, so it can be null while no activity is in front.
     */
    private Activity currentActivity;
    private Application.ActivityLifecycleCallbacks activityCallbacks;
    private OrientationEventListener orientationEventListener;
    private ComponentCallbacks componentCallbacks;
    protected Jalverex.JalverexStartCallback startCallback;
    protected Jalverex.JalverexUrlHandlerCallback tappedURLHandler;
    private JalverexSideTab sideButton;
    private JalverexTheme devTheme;
    private Jalverex.JalverexCallbacks callbacks;
    private JalverexBackgroundQueue defaultQueue;
    /**
     * Safe-area insets from the display cutout at the last orientation event; the next event
     * compares against them to decide whether the side tab must be rebuilt.
     */
    private int latestTopInset = 0;
    private int latestLeftInset = 0;
    private int latestRightInset = 0;
    private int latestBottomInset = 0;
    /**
     * Holds -1 before any landscape reading, 2 after a landscape-left reading and 4 after a
     * landscape-right one; it is not reset in portrait, so a left-to-right flip through portrait
     * is still detected.
     */
    private int latestOrientationLandscape = -1;
    /**
     * Maps a permission request id to the completion that _notifyPermissionResult calls back;
     * created lazily on the first request.
     */
    private SparseArray<JalverexPermissionChecker.JalverexPermissionCheckerResult> permissionCallbacks;
    private Handler mainHandler;
    private boolean locationServiceEnabled;

    private String accountID = null;
    private String serviceID = null;

    /**
     * Starts from the defaults in getDefaultOptions; start merges the caller's options into this
     * same object, so later put calls and feature checks all see one set of values.
     */
    final JalverexOptions options = getDefaultOptions();
    /**
     * Static throttling state for the custom engagement button log, shared by every
     * notifyCustomEngagementButtonShown call.
     */
    private static boolean customSideTabHooksLogIsEnabled = false;
    private static Date customSideTabLastLogDate;
    private static boolean customSideTabWasShowing = false;
    /**
     * Updated on each agent-availability notification; canShowSideTab treats it as one of three
     * reasons to show the tab.
     */
    public boolean onLatestUpdateAgentWasAvailable = false;
    boolean _isAppInForeground = true;
    /**
     * A token set before a contact exists is kept here as a pending setting for the API manager to
     * use.
     */
    JalverexPendingCustomerTokenSetting pendingCustomerToken;

    private JalverexCore() {
    }

    /**
     * Synchronized so that two threads racing on the first call cannot build two instances.
     */
    public synchronized static JalverexCore manager() {
        if (sInstance == null) {
            sInstance = new JalverexCore();
        }
        return sInstance;
    }

    /**
     * Returns null both before start, when no shared application is set, and when the lookup chain
     * throws a NullPointerException, so callers must handle null.
     */
    public static Context getContext() {
        try {
            return JalverexCore.manager().app() != null ? JalverexCore.manager().app().getApplicationContext() : null;
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Builds the handler on the main looper the first time it is asked for and reuses it
     * afterwards, so anything posted through it runs on the UI thread.
     */
    public static Handler getMainHandler() {
        if (JalverexCore.manager().mainHandler == null) {
            Looper l = Looper.getMainLooper();
            JalverexCore.manager().mainHandler = new Handler(l);
        }
        return JalverexCore.manager().mainHandler;
    }

    JalverexContactCore contactCore(){
        return JalverexAPIManager.manager().contact();
    }

    /**
     * Unlike contactCore(), this returns null until start has finished, so calls made before start
     * behave as if no contact exists.
     */
    static JalverexContactCore getContactCore(){
        return JalverexCore.manager().isStarted() ? JalverexCore.manager().contact() : null;
    }

    /**
     * Gives null before start; after start the API manager supplies the conversation, which may
     * itself be null.
     */
    public static JalverexConversation getConversation(){
        return JalverexCore.manager().isStarted() ? JalverexAPIManager.manager().conversation() : null;
    }

    public JalverexContact contact(){
        return JalverexAPIManager.manager().contact();
    }

    public static JalverexContact getContact(){
        return JalverexCore.manager().contact();
    }

    private JalverexDataCollection dataCollection;

    /**
     * Stored only on the singleton; showChatAction passes it to contact creation when the user
     * taps the side tab.
     */
    public static void setDataCollection(JalverexDataCollection dataCollection){
        JalverexCore.manager().dataCollection = dataCollection;
    }

    public static JalverexDataCollection getDataCollection() {
        return JalverexCore.manager().dataCollection;
    }

    public static void setPushRegistrationID(String regID) {
        JalverexAPIManager.manager().sendPushToken(regID);
    }

    /**
     * Writes straight into the merged options, so it can be called before or after start.
     */
    public static void setDeveloperMode(boolean enable) {
        JalverexCore.manager().options.putBoolean("ENABLE_DEVELOPER_MODE", enable);
    }

    public boolean getDeveloperMode() {
        return JalverexCore.manager().options.getBoolean("ENABLE_DEVELOPER_MODE");
    }


    /**
     * Records the token as a pending setting of kind 0; only when no contact exists yet is it
     * pushed to the API manager at once, and the token wait is released too.
     */
    public void setCustomerToken(String token) {
        JalverexCore.manager().pendingCustomerToken = new JalverexPendingCustomerTokenSetting(0, token);
        if (JalverexCore.getContact() == null) {
            JalverexAPIManager.manager().setPendingCustomerToken();
            JalverexAPIManager.manager().stopWaitingForToken();
        }
    }

    /**
     * Queues an unset as the pending setting; like setCustomerToken it is applied at once only
     * when no contact exists, but it does not release the token wait.
     */
    public void unsetCustomerToken() {
        JalverexCore.manager().pendingCustomerToken = JalverexPendingCustomerTokenSetting.unsetType();
        if (JalverexCore.getContact() == null) {
            JalverexAPIManager.manager().setPendingCustomerToken();
        }
    }

    /**
     * Defaults that start merges into; a WAIT_FOR_TOKEN of -1 and a null SERVER_URL are the values
     * used when the caller gives none.
     */
    private static JalverexOptions getDefaultOptions() {
        JalverexOptions options = new JalverexOptions.Builder()
                .putString("SERVER_URL", null)
                .putNumber("WAIT_FOR_TOKEN", -1)
                .putBoolean("DISABLE_LOCATION_FEATURE", false)
                .putBoolean("DISABLE_AUDIO_VIDEO_FEATURE", false)
                .putBoolean("DISABLE_CANNED_QUESTION_FEATURE", false)
                .putBoolean("DISABLE_CHAT_VIEW_AUTO_RESTORING_ON_APP_KILL", false)
                .putBoolean("DISABLE_SCREENSHOT_FEATURE", false)
                .putBoolean("DISABLE_FILE_TRANSFER_FEATURE", false)
                .putBoolean("ENABLE_DEVELOPER_MODE", false)
                .putBoolean("BLOCK_SIDE_TAB_BUTTON", false)
                .build();
        return options;
    }

    /**
     * refreshSideTab rebuilds the tab, and canShowSideTab refuses while the block option is set,
     * so blocking removes a visible tab and unblocking may bring it back.
     */
    public static void setBlockSideButton(boolean block) {
        JalverexCore.manager().options.putBoolean("BLOCK_SIDE_TAB_BUTTON", block);
        JalverexCore.manager().refreshSideTab();
    }

    /**
     * When resources are available the drawable is rasterized into a bitmap at its intrinsic size;
     * a drawable that reports no size, such as a color drawable reporting -1, is drawn at 100 by
     * 100 pixels. Without resources the id is parked in the configuration manager, and start
     * retries it.
     */
    public static void setChatViewHeaderImage(int resID) {
        Resources r = JalverexUtils.getResources();
        if (r != null) {
            Drawable d = AppCompatResources.getDrawable(Jalverex.getContext(), resID);
            if (d != null) {
                int width = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : 100;
                int height = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : 100;
                Bitmap bit = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas can = new Canvas(bit);
                d.setBounds(0, 0, can.getWidth(), can.getHeight());
                d.draw(can);
                JalverexCore.setChatViewHeaderImage(bit);
            } else {
                JalverexLog.VDLog("Drawable not found for resID: " + resID);
            }
        } else {
            JalverexConfigurationManager.manager().pendingChatHeaderResId = resID;
        }
    }

    /**
     * A null bitmap is ignored and leaves any earlier custom header in place; otherwise the bitmap
     * is stored and flagged as set by the developer.
     */
    public static void setChatViewHeaderImage(Bitmap bit) {
        if (bit != null) {
            JalverexConfigurationManager.manager().customChatHeaderImage = bit;
            JalverexConfigurationManager.manager().devSetsCustomChatHeaderImage = true;
        }
    }

    public static void setStartCallback(Jalverex.JalverexStartCallback cb) {
        JalverexCore.manager().startCallback = cb;
    }

    public static void setTappedURLHandler(Jalverex.JalverexUrlHandlerCallback cb){
        JalverexCore.manager().tappedURLHandler = cb;
    }

    /**
     * On version 14 and above the registered lifecycle callbacks already deliver this event, so
     * the manual forward returns early to avoid handling it twice; below that the host must call
     * it itself.
     */
    public static void onActivityStop(Activity activity) {
        if(JalverexUtils.getAndroidVersion() >= 14) {
            return;
        }
        _onActivityStop(activity);
    }

    /**
     * Same version gate as the other manual lifecycle forwards; below 14 this is the only path
     * that clears the current activity and dismisses popups.
     */
    public static void onActivityPause(Activity activity) {
        if(JalverexUtils.getAndroidVersion() >= 14) {
            return;
        }
        _onActivityPause(activity);
    }

    public static void onActivityDestroy(Activity activity) {
        if(JalverexUtils.getAndroidVersion() >= 14) {
            return;
        }
        _onActivityDestroy(activity);
    }

    public static void onActivityStart(Activity activity){
        if(JalverexUtils.getAndroidVersion() >= 14) {
            return;
        }
        _onActivityStart(activity);
    }

    /**
     * Below version 14 this manual forward is what sets the current activity and re-shows the side
     * tab or the widget after a resume.
     */
    public static void onActivityResume(Activity activity){
        if(JalverexUtils.getAndroidVersion() >= 14) {
            return;
        }
        _onActivityResume(activity);

    }

    public static void onActivityCreate(Activity activity){
        if(JalverexUtils.getAndroidVersion() >= 14) {
            return;
        }
        _onActivityCreate(activity);
    }

    public boolean isShowingSideTab() {
        if(sideButton != null) return sideButton.isShowing();
        return false;
    }


    /**
     * A second call after a successful start returns true and ignores the new arguments. The
     * application is saved before the instance start runs, because registering the lifecycle
     * callbacks reads it through app(); a non-null server is written into the options, and an
     * empty options object is created first if none was passed.
     */
    public static boolean start(Activity activity, String acct_id, String serv_id, String server, JalverexOptions options) {
        JalverexCore instance = JalverexCore.manager();
        if (instance.mIsStarted) {
            return true;
        }
        JalverexCore.manager().currentActivity = activity;
        if(server!=null){
            if(options == null){
                options = new JalverexOptions.Builder().build();
            }
            options.putString("SERVER_URL", server);
        }
        JalverexConfigurationManager.manager().setSharedApplication(activity.getApplication());
        return instance.start(acct_id, serv_id, options);
    }

    /**
     * The started flag is cleared first, so a side-tab rebuild that is already queued bails out at
     * its isStarted check instead of showing the tab again. The lifecycle and component callbacks
     * are unregistered only when an application is known, and then the API and configuration
     * managers are stopped.
     */
    public static boolean stop() {
        JalverexLog.VILog("Stopping Jalverex...");
        JalverexCore.manager().mIsStarted = false;
        JalverexCore.hideSideTab();
        if (JalverexCore.manager().app() != null) {
            if (JalverexCore.manager().activityCallbacks != null) {
                JalverexCore.manager().app().unregisterActivityLifecycleCallbacks(JalverexCore.manager().activityCallbacks);
            }
            if (JalverexCore.manager().componentCallbacks != null) {
                JalverexCore.manager().app().unregisterComponentCallbacks(JalverexCore.manager().componentCallbacks);
            }
            if (JalverexCore.manager().orientationEventListener != null) {
                JalverexCore.manager().orientationEventListener.disable();
                JalverexCore.manager().orientationEventListener = null;
            }
        }
        JalverexAPIManager.manager().stop();
        JalverexConfigurationManager.manager().stop();
        JalverexLog.VILog("Jalverex is stopped!");
        return true;
    }

    /**
     * Refused while a contact is active so that the chat on screen keeps the look it started with;
     * otherwise the merged theme is reset so the next getMergedTheme call rebuilds it from this
     * theme.
     */
    public static void setTheme(JalverexTheme theme){
        if(JalverexCore.getContactCore() != null) {
            JalverexLog.VELog("Jalverex.setTheme() was called during a contact. Ignoring.");
        } else {
            JalverexCore.manager().devTheme = theme;
            JalverexTheme.resetMergedTheme();
        }
    }

    public static JalverexTheme getTheme(){
        return JalverexCore.manager().devTheme;
    }

    public void setCallbacks(Jalverex.JalverexCallbacks cb){
        this.callbacks = cb;
    }

    /**
     * A localization without a language is dropped silently, because the localization manager has
     * no language to file it under.
     */
    public static void addLocalization(JalverexLocalization localization){
        if(localization != null && localization.getLanguage() != null) {
            JalverexLocalizationManager.manager().addLocalization(localization);
        }
    }

    /**
     * Does nothing, not even record the flag, when the location feature is disabled in the
     * options; otherwise it starts fetching at the given frequency or stops fetching.
     */
    public void _enableLocationService(boolean enable, double frequency){
        if(!_isLocationFeatureEnabled()) return;
        locationServiceEnabled = enable;
        if(locationServiceEnabled){
            JalverexLocationManager.manager().startLocationFetching(frequency);
        }else{
            JalverexLocationManager.manager().stopLocationFetching();
        }
    }

    public static void setContactColor(String color){
        JalverexConfigurationManager.manager().setContactColor(color);
    }

    protected JalverexChatStorageManager.JalverexChatMessageCallback messageCallback;
    protected JalverexContact.JalverexContactEventCallbacks contactEventCallbacks;
    protected static Jalverex.JalverexContactCreationCallback contactCreationCallback;
    /**
     * Created on the first bind; binding the same action code again replaces the earlier callback.
     */
    private HashMap<String, Jalverex.JalverexCustomActionCallback> customActionCallbacks;
    /**
     * Lazily creates the map, then stores the callback under its action code.
     */
    public void bindCustomAction(String customActionCode, Jalverex.JalverexCustomActionCallback cb){
        if(customActionCallbacks == null){
            customActionCallbacks = new HashMap<String, Jalverex.JalverexCustomActionCallback>();
        }
        customActionCallbacks.put(customActionCode, cb);
    }

    /**
     * Returns null both when nothing was ever bound and when the code is unknown.
     */
    public Jalverex.JalverexCustomActionCallback getCustomActionCallback(String customActionCode){
        if(customActionCallbacks != null) {
            return customActionCallbacks.get(customActionCode);
        }
        return null;
    }

    /**
     * The disable methods only set options flags; the matching _is...Enabled checks read them on
     * each call, so they take effect for later calls rather than undoing work already started.
     */
    public void disableLocationFeature() {
        options.putBoolean("DISABLE_LOCATION_FEATURE", true);
    }
    public void disableScreenshotFeature() {
        options.putBoolean("DISABLE_SCREENSHOT_FEATURE", true);
    }
    public void disableCannedQuestionFeature() {
        options.putBoolean("DISABLE_CANNED_QUESTION_FEATURE", true);
    }
    public void disableAudioVideoFeature() {
        options.putBoolean("DISABLE_AUDIO_VIDEO_FEATURE", true);
    }
    public void disableFileTransferFeature() {
        options.putBoolean("DISABLE_FILE_TRANSFER_FEATURE", true);
    }
    public void disableChatViewAutoRestoringOnAppKill() {
        options.putBoolean("DISABLE_CHAT_VIEW_AUTO_RESTORING_ON_APP_KILL", true);
    }

    /**
     * The side tab is a view, so the rebuild is always sent to the main thread even when the
     * caller is on a background thread.
     */
    public static void showSideTab() {
        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            public void run() {
                JalverexCore.manager()._showSideTab();
            }
        });

    }

    /**
     * A null language leaves the current override alone; otherwise localization is reset and a
     * visible tab is rebuilt so that its text uses the new language.
     */
    public void overrideLanguage(String lang){
        if(lang != null) {
            JalverexConfigurationManager.manager().overridenLanguage = new String(lang);
            JalverexLocalizationManager.manager().resetLocalization();
            if (isShowingSideTab()) refreshSideTab();
        }
    }

    /**
     * Same rebuild as showSideTab, used inside the class when the options, the language or the
     * cutout margins have changed.
     */
    void refreshSideTab() {
        JalverexLog.VDLog("RefreshSideTab:");
        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            public void run() {
                JalverexCore.manager()._showSideTab();
            }
        });

    }

    public boolean _isAppInForegroundState() {
        return _isAppInForeground;
    }

    public boolean _isLocationFeatureEnabled() {
        return ! options.getBoolean("DISABLE_LOCATION_FEATURE");
    }

    public boolean _isScreenshotFeatureEnabled() {
        return ! options.getBoolean("DISABLE_SCREENSHOT_FEATURE");
    }

    public boolean _isCannedQuestionFeatureEnabled() {
        return ! options.getBoolean("DISABLE_CANNED_QUESTION_FEATURE");
    }

    public boolean _isFileTransferFeatureEnabled() {
        return ! options.getBoolean("DISABLE_FILE_TRANSFER_FEATURE");
    }

    /**
     * Both conditions must hold: the device must support WebRTC and the audio/video feature must
     * not be disabled in the options.
     */
    public boolean _isWebRTCFeatureEnabled(){
        if(!JalverexContactCore.isWebRTCAvailable()) return false;
        return !options.getBoolean("DISABLE_AUDIO_VIDEO_FEATURE");
    }

    public boolean isStarted() {
        return  mIsStarted;
    }

    /**
     * isShowing is captured before the hide, because the hide nulls sideButton. Inside the hide
     * callback the tab is rebuilt from scratch only when the SDK is still started and
     * canShowSideTab agrees, so every refresh leaves either a fresh tab or no tab.
     */
    private void _showSideTab() {
        JalverexLog.VDLog("_showSideTab");
        final boolean isShowing = (sideButton != null) && sideButton.isShowing();
        _hideSideTab(new Runnable() {
            @Override
            public void run() {
                JalverexLog.VDLog("_hideSideTab - done");

                JalverexLog.VDLog("_showSideTab - starting after hiding");

                if (!isStarted()) return;

                boolean goingToShow = canShowSideTab();
                // Equivalent to not shown before and shown now, so event "1" is logged only on
                // that transition and not on a refresh of a tab that was already visible.
                if (isShowing != goingToShow && goingToShow) {
                    JalverexAPIManager.manager().asyncLogEvent("1");
                }
                if (!goingToShow) return;

                // A new tab is made for each rebuild, placed on the side and at the position given
                // by the merged theme.
                sideButton = new JalverexSideTab(JalverexCore.getContext().getApplicationContext());
                int buttonSide = JalverexTheme.getMergedTheme().sideButtonSide;
                int buttonPosition = JalverexTheme.getMergedTheme().sideButtonPosition;
                sideButton.show(buttonSide, buttonPosition, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener removes itself before acting, so a second tap during
                        // contact creation cannot start another contact.
                        v.setOnClickListener(null);
                        showChatAction();
                    }
                });
                // The text is animated only while a contact exists and has not ended.
                sideButton.animateSideText(JalverexCore.getContactCore() != null && !JalverexCore.getContactCore().isTerminated);
                // With no live contact, the badge shows the unread count of the stored
                // conversation, unless a loading badge is already shown, which is left alone.
                if (JalverexCore.getContactCore() == null) {
                    JalverexConversation cc = JalverexCore.getConversation();
                    if(cc != null) {
                        if(sideButton.isShowingLoadingBadge()) { return; }
                        int conversationUnreadVisitorMessages = cc.getVisitorUnreadMessagesForPersistenceWidget();
                        JalverexLog.VDLog("setting conv unread visitor messages " + conversationUnreadVisitorMessages);
                        JalverexCore.manager().setBadgeValue(conversationUnreadVisitorMessages);
                    }
                }
            }
        });
    }

    private JalverexFloatingWidget contactWidget;
    /**
     * Returns null when WebRTC is unavailable, disabled or inactive; otherwise it reuses the one
     * widget and creates it only when none exists.
     */
    private JalverexFloatingWidget _getContactWidget(){
        if(!_isWebRTCFeatureEnabled()) return null;
        if(!JalverexWebRTCManager2.manager().isActive()) return null;
        if(contactWidget == null){
            contactWidget = new JalverexFloatingWidget(getContext().getApplicationContext());
        }
        return contactWidget;
    }

    /**
     * The widget is shown only when a contact exists, is still running or was ended by the agent,
     * WebRTC is active and the chat view is not already on screen.
     */
    public void showContactWidget() {
        JalverexContactCore ct = getContact();
        if(ct != null && ( !ct.isTerminated || ct.chatEndedByAgent ) && JalverexWebRTCManager2.manager().isActive() && !ct.isShowingChat) {
            JalverexUtils.dispatch_on_main_thread(new Runnable() {
                @Override
                public void run() {
                    _showContactWidget();
                }
            });
        }
    }

    /**
     * Dropping the reference after hiding means the next show builds a new widget instead of
     * reusing a hidden one.
     */
    public void hideContactWidget(){
        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            public void run() {
                if(contactWidget != null){
                    contactWidget.hide();
                    contactWidget = null;
                }
            }
        });
    }

    /**
     * Must run on the main thread. The side tab is hidden first because the tab and the floating
     * widget are never meant to be on screen together; tapping the widget opens the chat view.
     */
    public void _showContactWidget(){
        if(!_isWebRTCFeatureEnabled()) return;
        if(!JalverexWebRTCManager2.manager().isActive()) return;
        JalverexWebRTCManager2.manager().onResume();
        this._hideSideTab(null);
        contactWidget = _getContactWidget();
        contactWidget.show(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setOnClickListener(null);
                JalverexCore.showChatActivity();
            }
        }, null);
    }

    /**
     * Default video chat path for the side tab: success needs no extra work here, and failure
     * clears the tab's loading badge and, if an activity is current, shows a localized alert whose
     * OK button brings the side tab back.
     */
    @SuppressLint("InlinedApi")
    public static void createVideoChat(JalverexDataCollection dataCollection) {
        createVideoChat(dataCollection, new Jalverex.JalverexContactCreationCallback() {

            @Override
            public void onCreationSuccess(JalverexContact contact) {
            }

            @Override
            public void onCreationFailure() {
                JalverexUtils.dispatch_on_main_thread(new Runnable() {
                    @Override
                    public void run() {
                        JalverexCore.manager().hideLoadingBadge();
                        String msg = JalverexLocalizationManager.manager().getLocalizedString("alert_contact_creation_failure_message");
                        String btnOK = JalverexLocalizationManager.manager().getLocalizedString("button_ok");
                        Activity act = JalverexCore.manager().getCurrentActivity();
                        // The dialog is built only when an activity is current.
                        if (act != null) {
                            final AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(act, android.R.style.Theme_DeviceDefault_Light_Dialog));
                            alert.setMessage(msg);
                            alert.setPositiveButton(btnOK, (dialog, which) -> JalverexCore.showSideTab());
                            alert.show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Fails at once when the device cannot do WebRTC. Otherwise a chat contact is created or
     * reused, and WebRTC is started only once the first ONLINE presence arrives, so the media
     * session begins when an agent is there.
     */
    public static void createVideoChat(JalverexDataCollection dataCollection, final Jalverex.JalverexContactCreationCallback callback){
        if(!JalverexContactCore.isWebRTCAvailable()) {
            JalverexLog.VELog("VideoChat is not available for the current device.");
            if(callback != null) callback.onCreationFailure();
            return;
        }
        createChat(dataCollection, new Jalverex.JalverexContactCreationCallback() {
            @Override
            public void onCreationSuccess(final JalverexContact contact) {
                // A null contact counts as failure; with a contact, a message listener is attached
                // before connect() so that the first presence is not missed.
                if(contact != null) {
                    JalverexCore.getContactCore()._getStorageManager().addMessageCallbacks(new JalverexChatStorageManager.JalverexChatMessageCallback() {
                        @Override
                        public void onSendMessage(JalverexMessage msg) {

                        }

                        @Override
                        public void onNewPresence(JalverexPresence presence) {
                            if(presence != null && presence.type == JalverexPresence.ONLINE){
                                // onWaiting and onMediaStatusChanged both bring up the floating
                                // widget; onError and onMediaStatusChanged pass the outcome to the
                                // caller's callback.
                                JalverexCore.getContactCore()._startWebRTC(true, false, false, true, true, new JalverexContact.JalverexMediaCallbacks() {
                                    @Override
                                    public void onWaiting(boolean fromUser) {
                                        JalverexCore.manager().showContactWidget();
                                    }

                                    @Override
                                    public void onError(boolean status, String errorReason) {
                                        if(callback != null) callback.onCreationFailure();
                                    }

                                    @Override
                                    public void onMediaStatusChanged(JalverexMedia ready) {
                                        if(callback != null) callback.onCreationSuccess(contact);
                                        JalverexCore.manager().showContactWidget();
                                    }

                                    @Override
                                    public void onCapabilities(JalverexCapabilities mediaType) {

                                    }
                                });
                                // The listener is unregistered right after WebRTC starts, so later
                                // presence changes do not start it again.
                                JalverexCore.getContactCore()._getStorageManager().unregisterMessageCallbacks(contact);
                            }
                        }

                        @Override
                        public void onIsTypingEvent(boolean isTyping) {

                        }

                        @Override
                        public void onAttachment(JalverexAttachment attachment) {

                        }

                        @Override
                        public void onNewMessage(JalverexMessage msg) {

                        }

                        @Override
                        public void onAckReceived(JalverexChatAck ack) {

                        }
                    }, contact);
                    contact.connect();
                } else {
                    if(callback != null) callback.onCreationFailure();
                }
            }

            @Override
            public void onCreationFailure() {
                if(callback != null) callback.onCreationFailure();
            }
        });
    }

    /**
     * Created on first use and shared by later callers under one fixed name.
     */
    public JalverexBackgroundQueue getDefaultQueue(){
        if(defaultQueue == null){
            defaultQueue = new JalverexBackgroundQueue("Jalverex Default Queue");
        }
        return defaultQueue;
    }

    /**
     * When a contact already exists it is handed back synchronously on the caller's thread instead
     * of being created; only a new contact goes through createContact, which delivers results on
     * the main thread.
     */
    public static void createChat(JalverexDataCollection dataCollection, final Jalverex.JalverexContactCreationCallback callback) {
        if (JalverexCore.getContact() == null) {
            JalverexCore.createContact(dataCollection, "chat", null, callback);
        } else {
            if (callback != null) {
                callback.onCreationSuccess(JalverexCore.getContact());
            }
        }
    }
    /**
     * Default text chat path: on success it connects the contact, opens the chat view and then
     * tells the host's contact creation callback, if one is set.
     */
    public static void createChat(JalverexDataCollection dataCollection){
        createChat(dataCollection, new Jalverex.JalverexContactCreationCallback() {
            @Override
            public void onCreationSuccess(JalverexContact c) {
                JalverexUtils._isMainThread("3 internal creation success");
                JalverexCore.manager().contact().connect();
                JalverexCore.showChatActivity();
                if(contactCreationCallback != null) {
                    contactCreationCallback.onCreationSuccess(c);
                }
            }

            @Override
            public void onCreationFailure() {

                // On failure the host callback is told first, then an alert is shown if an
                // activity is current, and the side tab is brought back whether or not the dialog
                // appears.
                JalverexUtils.dispatch_on_main_thread(new Runnable() {
                    @Override
                    public void run() {
                        if(contactCreationCallback != null) contactCreationCallback.onCreationFailure();
                        String msg = JalverexLocalizationManager.manager().getLocalizedString("alert_contact_creation_failure_message");
                        String btnOK = JalverexLocalizationManager.manager().getLocalizedString("button_ok");
                        Activity act = JalverexCore.manager().getCurrentActivity();
                        // The dialog is built only when an activity is current.
                        if (act != null) {
                            final AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(act, android.R.style.Theme_DeviceDefault_Light_Dialog));
                            alert.setMessage(msg);
                            alert.setPositiveButton(btnOK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            alert.show();
                        }


                        JalverexCore.showSideTab();
                    }
                });

            }
        });
    }


    public Activity getCurrentActivity() {
        return JalverexCore.manager().currentActivity;
    }

    /**
     * The side tab and the floating widget are removed before the chat view opens; with no contact
     * only the hiding happens.
     */
    public static void showChatActivity() {
        JalverexCore.manager()._hideSideTab(null);
        JalverexCore.manager().hideContactWidget();
        if (JalverexCore.getContact() != null) {
            JalverexCore.getContact().showView(true);
        }
    }

    public String getAccountID() {
        return accountID;
    }

    public String getServiceID() {
        return serviceID;
    }

    /**
     * Reads SERVER_URL from the merged options; the https-prefixed form is kept separately in
     * configuration by start.
     */
    public String getServer() {
        return  options.getString("SERVER_URL", null);
    }

    /**
     * Static entry point with no completion step; the hide itself is done on the main thread by
     * _hideSideTab.
     */
    public static void hideSideTab() {

        JalverexCore.manager()._hideSideTab(null);
    }

    /**
     * Hiding and clearing the reference happen on the main thread, and done runs only afterwards,
     * so a caller can rebuild the tab knowing the old one is gone.
     */
    private void _hideSideTab(final Runnable done) {
        JalverexUtils.dispatch_on_main_thread(new Runnable() {
                                                  @Override
                                                  public void run() {
                                                      JalverexLog.VDLog("_hideSideTab " + sideButton);
                                                      if (sideButton != null) {
                                                          sideButton.hide();
                                                          sideButton = null;
                                                      }

                                                      if (done != null) done.run();
                                                  }
                                              }

        );
    }

    /**
     * The badge, loading badge and hide-loading calls do nothing while no side tab exists.
     */
    public void setBadgeValue(int newValue) {
        if(sideButton != null) {
            sideButton.showBadge(newValue);
        }
    }

    public void showLoadingBadge() {
        if(sideButton != null) {
            sideButton.showLoadingBadge();
        }
    }

    public void hideLoadingBadge() {
        if(sideButton != null) {
            sideButton.hideLoadingBadge();
        }
    }

    /**
     * Starts from 1 and adds bit 4 when the auto-start setting mentions audio and audio is
     * enabled, and bit 2 for video likewise. For example, a setting containing both words with
     * both media enabled gives 1 | 4 | 2 = 7, and showChatAction picks video because 7 & 2 == 2.
     */
    private int getPreferredMediaFromService() {
        int media = 1;
        boolean audio = JalverexConfigurationManager.manager().getConfigurationBoolean(JalverexConfigurationManager.JalverexSDK_ConfigurationMediaAudio, false);
        boolean video = JalverexConfigurationManager.manager().getConfigurationBoolean(JalverexConfigurationManager.JalverexSDK_ConfigurationMediaVideo, false);
        String startAudio = JalverexConfigurationManager.manager().getString(JalverexConfigurationManager.JalverexSDK_ConfigurationAutoStartMedia);
        if (startAudio != null && startAudio instanceof String) {
            if (startAudio.toLowerCase(Locale.ENGLISH).contains("audio") && audio) {
                media = media | 4;
            }
            if (startAudio.toLowerCase(Locale.ENGLISH).contains("video") && video) {
                media = media | 2;
            }
        }

        return media;
    }

    private boolean start(String acct_id, String serv_id, JalverexOptions options) {
        JalverexLog.VILog("Jalverex (Android SDK " + JalverexUtils._getJalverexSDKVersion() + " | flavor:" + "chat" + ") is starting...");
        this.accountID = acct_id;
        this.serviceID = serv_id;

        if (options != null) {
            String server = options.getString("SERVER_URL", null);
            if (server != null) {
                if(!(server.startsWith("https://"))) {
                    server = "https://" +server;
                }
                JalverexConfigurationManager.manager().saveLocalConfigurationString(JalverexConfigurationManager.JalverexSDK_ConfigurationApiBaseURL, server);
            }
            JalverexCore.manager().options.mergeWithAnotherOptionsObject(options);
        }
        registerActivityCallbacks();
        registerCallbacks();
        JalverexAPIManager.manager().asyncGetConfig();
        mIsStarted = true;
        setPendingChatHeaderImageIfNeeded();
        JalverexLog.VILog("Jalverex (Android SDK " + JalverexUtils._getJalverexSDKVersion() + ") has started!");
        return true;
    }

    /**
     * The pending id is reset to 0 before the retry; if resources are still missing,
     * setChatViewHeaderImage parks the same id again.
     */
    private void setPendingChatHeaderImageIfNeeded() {
        int pendingChatHeaderResId = JalverexConfigurationManager.manager().pendingChatHeaderResId;
        if (pendingChatHeaderResId > 0) {
            JalverexConfigurationManager.manager().pendingChatHeaderResId = 0;
            JalverexCore.setChatViewHeaderImage(pendingChatHeaderResId);
        }
    }

    /**
     * Fails fast on the block option, on a stop, or when no remote configuration exists yet.
     * restoreChatIfNeeded runs before the contact is read so that a pending contact counts. For
     * example, with nothing shown, no contact, no conversation and no agent available the result
     * is false; the same state with an agent available gives true.
     */
    private boolean canShowSideTab() {
        if(options.getBoolean("BLOCK_SIDE_TAB_BUTTON")) return false;
        if(!mIsStarted) return false;
        boolean hasConfig = JalverexAPIManager.manager().hasRemoteConfiguration();
        if(!hasConfig) return false;

        restoreChatIfNeeded();
        boolean started        = mIsStarted;
        boolean showingButton  = sideButton != null && sideButton.isShowing();
        boolean showingChat    = JalverexCore.manager().contactCore() != null && JalverexCore.manager().contactCore().isShowingChat;
        boolean haveAgents     = onLatestUpdateAgentWasAvailable;
        boolean showingWidget  = contactWidget != null && contactWidget.isShowing();
        boolean hasContact     = JalverexCore.manager().contactCore() != null;
        boolean hasConversation = Jalverex.getConversation() != null;

        boolean resp = started && !showingButton && !showingChat && !showingWidget && ( hasContact || hasConversation || haveAgents );
        JalverexLog.VDLog("canShowButton- started "+started+" isShowBtn "+showingButton+" isShowCht "+showingChat+" isShowFloating "+showingWidget+" hasContact "+hasContact+" hasConversation "+hasConversation+" agentAvailable "+haveAgents+" -> resp "+resp);

        return resp;
    }

    public void setMessageCallback(JalverexChatStorageManager.JalverexChatMessageCallback messageCallback) {
        this.messageCallback = messageCallback;
    }
    public void setContactEventCallbacks(JalverexContact.JalverexContactEventCallbacks contactEventCallbacks) {
        this.contactEventCallbacks = contactEventCallbacks;
    }
    public void setContactCreationCallback(Jalverex.JalverexContactCreationCallback contactCreationCallback){
        JalverexCore.contactCreationCallback = contactCreationCallback;
    }

    /**
     * Wires API-manager proactivity events and, when the location feature is enabled at this
     * moment, location updates; both are set up once per start.
     */
    private void registerCallbacks(){
        JalverexAPIManager.manager().setProactivityCallbacks(new JalverexAPIManager.JalverexProactivityCallbacks() {
            @Override
            public void notifyNewAgentAvailability(final boolean anyAgentAvailable, final int availableAgents, final JSONObject dresp) {

                boolean openChat = JalverexConfigurationManager.manager().getBoolean(JalverexConfigurationManager.JalverexSDK_ConfigurationOpenChat);
                boolean didOpenChat = false;
                onLatestUpdateAgentWasAvailable = anyAgentAvailable;
                if(JalverexAPIManager.manager().hasPendingContact()){
                    JalverexCore.manager().restoreChatIfNeeded();
                    if(openChat && !JalverexCore.this.options.getBoolean("DISABLE_CHAT_VIEW_AUTO_RESTORING_ON_APP_KILL") && JalverexCore.getContact() != null){
                        didOpenChat = true;
                        JalverexCore.getContact().showView(true);
                    }
                }
                if(!didOpenChat){
                    if (anyAgentAvailable){
                        JalverexCore.showSideTab();
                    }else{
                        JalverexCore.hideSideTab();
                    }
                }

                JalverexUtils.dispatch_on_main_thread(() -> {
                    if(callbacks != null) {
                        callbacks.onNewAgentData(anyAgentAvailable, availableAgents, dresp);
                    }
                });
            }

            @Override
            public void onPersistence(JalverexConversation conversation, JalverexContact currentContact, boolean resumeContact) {
                boolean resumeContactFromConversation = resumeContact;
                boolean shouldNotify = currentContact != null && !currentContact.isTerminated;
                String currentConversationHash = conversation != null ? JalverexUtils._md5(conversation.json.toString()) : null;
                String previousConversationHash = JalverexAPIManager.manager().lastConversationHash;
                JalverexAPIManager.manager().lastConversationHash = currentConversationHash;

                if(!Objects.equals(currentConversationHash, previousConversationHash)) {
                    JalverexLog.VDLog("onPersistence, previous conversation hash is different from current");
                    shouldNotify = true;
                }

                if(shouldNotify && callbacks != null) {
                    JalverexUtils.dispatch_on_main_thread(new Runnable() {
                        @Override
                        public void run() {
                            callbacks.onPersistence(conversation, currentContact, resumeContactFromConversation);
                        }
                    });
                }
                JalverexCore.showSideTab();
            }
        });
        if(_isLocationFeatureEnabled()) {
            JalverexLocationManager.manager().setLocationUpdateCallback(new JalverexLocationManager.JalverexLocationCallback() {
                @Override
                public void notifyNewLocation(JalverexGeoLocation newLocation) {
                    // A location arriving with no live contact is logged and then dropped.
                    JalverexLog.VDLog("Received location " +newLocation.getLocation());
                    if(JalverexCore.getContactCore() != null){
                        JalverexCore.getContactCore()._newGeoLocation(newLocation);
                    }
                }
            });
        }
    }

    /**
     * Runs only on version 14 and above, and needs app() to be non-null, which the static start
     * ensures by setting the shared application first. The component callbacks do nothing and are
     * registered so that stop has a matching object to unregister.
     */
    @SuppressLint("NewApi")
    private void registerActivityCallbacks() {
        final Application app = app();
        if(JalverexUtils.getAndroidVersion() >= 14) {
            final String TAG = "ActivityLifeCycle";
            JalverexCore.manager().activityCallbacks = new Application.ActivityLifecycleCallbacks() {

                @Override
                public void onActivityStopped(Activity activity) {
                    JalverexLog.VDLog(TAG, "onActivityStopped: "+activity.toString());
                    JalverexCore._onActivityStop(activity);
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    JalverexLog.VDLog(TAG, "onActivityStarted: "+activity.toString());
                    JalverexCore._onActivityStart(activity);
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    JalverexLog.VDLog(TAG, "onActivitySaveInstanceState: "+activity.toString());
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    JalverexLog.VDLog(TAG, "onActivityResumed: "+activity.toString());
                    JalverexCore._onActivityResume(activity);
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    JalverexLog.VDLog(TAG, "onActivityPaused: "+activity.toString());
                    JalverexCore._onActivityPause(activity);
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    JalverexLog.VDLog(TAG, "onActivityDestroyed: "+activity.toString());
                    JalverexCore._onActivityDestroy(activity);
                }

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    JalverexLog.VDLog(TAG, "onActivityCreated: "+activity.toString());
                    JalverexCore._onActivityCreate(activity);
                }
            };
            app.registerActivityLifecycleCallbacks(JalverexCore.manager().activityCallbacks);
            // OrientationEventListener reports a negative value when the device lies flat, which
            // gives no orientation; cutout insets are read only from API 28 up, and without a
            // cutout nothing changes.
            orientationEventListener = new OrientationEventListener(Jalverex.getContext(), SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int orientation) {
                    if (orientation < 0) return;

                    if(!JalverexUtils.isApiLevelHigherOrEqual(28)) return;

                    DisplayCutout dc = JalverexUtils.getNotch();
                    if(dc != null){
                        int nTopInset        = dc.getSafeInsetTop();
                        int nLeftInset       = dc.getSafeInsetLeft();
                        int nRightInset      = dc.getSafeInsetRight();
                        int nBottomInset     = dc.getSafeInsetBottom();
                        // Any inset that differs from the last stored value makes the tab rebuild,
                        // because its margins come from these insets.
                        boolean needsUpdate  = (nTopInset != latestTopInset    ||
                                                nLeftInset != latestLeftInset  ||
                                                nRightInset != latestRightInset||
                                                nBottomInset != latestBottomInset);
                        if(JalverexUtils.isLandscape()){
                            boolean isLandscapeRight = JalverexUtils.isLandscapeRight();
                            boolean isLandscapeLeft = !isLandscapeRight;

                            // Update side tab margins if landscape has changed
                            if(latestOrientationLandscape != -1 && ((isLandscapeRight && latestOrientationLandscape == 2) || (isLandscapeLeft && latestOrientationLandscape == 4))){
                                // For example, after a landscape-left reading stored as 2, a
                                // landscape-right reading sets this even when the insets match,
                                // since the tab must move to the other side.
                                needsUpdate = true;
                            }

                            latestOrientationLandscape = -1;
                            if(isLandscapeLeft)  latestOrientationLandscape = 2;
                            if(isLandscapeRight) latestOrientationLandscape = 4;
                        }
                        // The stored insets are updated after the comparison, so each event is
                        // compared with the one before it.
                        latestTopInset = dc.getSafeInsetTop();
                        latestLeftInset = dc.getSafeInsetLeft();
                        latestRightInset = dc.getSafeInsetRight();
                        latestBottomInset = dc.getSafeInsetBottom();

                        if(needsUpdate){
                            JalverexLog.VDLog("Requesting update for side tab, margin have changed");
                            refreshSideTab();
                        }
                    }
                }
            };
            orientationEventListener.enable();
            componentCallbacks = new ComponentCallbacks() {
                @Override
                public void onConfigurationChanged(Configuration newConfig) {

                }

                @Override
                public void onLowMemory() {

                }
            };
            app.registerComponentCallbacks(componentCallbacks);
        }
    }

    private static void _onActivityStop(Activity activity) {
        JalverexLog.VDLog("JalverexActivityLifeCycle", "onActivityStop: "+activity.toString());
    }

    /**
     * The current activity is cleared only if it is the one pausing, so a pause that arrives after
     * another activity has already become current does not erase it.
     */
    private static void _onActivityPause(Activity activity) {
        JalverexLog.VDLog("JalverexActivityLifeCycle", "onActivityPause: "+activity.toString());
        if(JalverexCore.manager().currentActivity == activity) {
            JalverexCore.manager().currentActivity = null;
        }
        if(JalverexCore.getContactCore() != null){
            JalverexCore.getContactCore().dismissPopups();
        }

    }

    private static void _onActivityDestroy(Activity activity) {
        JalverexLog.VDLog("JalverexActivityLifeCycle", "onActivityDestroy: "+activity.toString());
    }

    private static void _onActivityStart(Activity activity){
        JalverexLog.VDLog("JalverexActivityLifeCycle", "onActivityStart: "+activity.toString());
    }

    /**
     * The resumed activity becomes current before anything is shown. With WebRTC active the
     * floating widget comes back; otherwise the side tab is rebuilt after 200 ms. Any pending
     * popup on the contact is then shown.
     */
    private static void _onActivityResume(Activity activity) {
        JalverexLog.VDLog("JalverexActivityLifeCycle", "onActivityResume: "+activity.toString());
        JalverexCore.manager().currentActivity = activity;
        if (JalverexWebRTCManager2.manager().isActive()) {
            JalverexCore.manager().showContactWidget();
        } else {
            JalverexUtils.dispatch_on_main_thread_delayed(new Runnable() {
                @Override
                public void run() {
                    JalverexCore.showSideTab();
                }
            }, 200);
        }
        JalverexContactCore contactCore = JalverexCore.manager().contactCore();
        if (contactCore != null) {
            contactCore.showPendingPopup();
        }
    }

    /**
     * Setting the current activity at creation lets dialogs find a host even before the first
     * resume.
     */
    private static void _onActivityCreate(Activity activity) {
        JalverexLog.VDLog("JalverexActivityLifeCycle", "onActivityCreate: "+activity.toString());
        JalverexCore.manager().currentActivity = activity;
    }

    /**
     * Taps are ignored while a contact is being created or before the remote configuration has
     * arrived. An existing contact just gets its chat view. Otherwise the loading badge is shown,
     * video or text is picked from the media bits, and the tab's click listener is removed so that
     * no second creation starts.
     */
    private void showChatAction() {

        if (JalverexAPIManager.manager().isCreatingContact()) {
            return;
        }
        if(!JalverexAPIManager.manager().hasRemoteConfiguration()) return;

        if (JalverexCore.getContact() != null) {
            this.hideSideTab();
            JalverexCore.getContact().showView(true);
        } else {
            JalverexCore.manager().sideButton.showLoadingBadge();
            int media = getPreferredMediaFromService();
            if((media & 2) == 2){
                JalverexCore.createVideoChat(this.getDataCollection());
            } else {
                JalverexCore.createChat(dataCollection);
            }
            if(JalverexCore.manager().sideButton != null) {
                JalverexCore.manager().sideButton.removeClickListener();
            }
        }
    }

    /**
     * A contact that the API manager has kept as pending is restored only when no contact is live.
     */
    private void restoreChatIfNeeded() {
        if (JalverexCore.getContact() == null && JalverexAPIManager.manager().hasPendingContact()) {
            JalverexAPIManager.manager().restorePendingContact();
        }
    }

    /**
     * Null until the static start has saved the application into the configuration manager.
     */
    public Application app() {
        return JalverexConfigurationManager.manager().getSharedApplication();
    }

    /**
     * Wraps the caller's callback so that both success and failure arrive on the main thread; a
     * null callback means results are dropped.
     */
    public static void createContact(JalverexDataCollection dataCollection, final String type, final JSONObject attributes, final Jalverex.JalverexContactCreationCallback callback) {
        JalverexAPIManager.manager().createNewContact(dataCollection, type, attributes, new Jalverex.JalverexContactCreationCallback() {
                    @Override
                    public void onCreationSuccess(final JalverexContact contact) {
                        if (callback != null) {
                            JalverexUtils.dispatch_on_main_thread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onCreationSuccess(contact);
                                }
                            });
                        }
                    }

                    @Override
                    public void onCreationFailure() {
                        if (callback != null) {
                            JalverexUtils.dispatch_on_main_thread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onCreationFailure();
                                }
                            });
                        }
                    }
                }
        );
    }

    /**
     * Creates a "weblead" contact whose "uri" parameter carries the given e-mail.
     */
    public static void createWeblead(JalverexDataCollection dataCollection, String email, Jalverex.JalverexContactCreationCallback callback){
        JSONObject params = new JSONObject();
        JalverexUtils.putJSONString(params, "uri", email);
        createContact(dataCollection,"weblead", params, callback);
    }

    /**
     * Creates a "cbn" contact whose "uri" parameter carries the given phone number.
     */
    public static void createCallBackNow(JalverexDataCollection dataCollection, String phoneNumber, Jalverex.JalverexContactCreationCallback callback){
        JSONObject params = new JSONObject();
        JalverexUtils.putJSONString(params, "uri", phoneNumber);
        createContact(dataCollection,"cbn", params, callback);
    }



    public static void storeSurvey(String contactId, JalverexDataCollection dataCollection, Jalverex.JalverexSurveyCallback callback){
        JalverexAPIManager.manager().asyncStoreSurvey(contactId, dataCollection, callback);
    }

    public void notifyCustomEngagementButtonShown() {
        notifyCustomEngagementButtonShown(true);
    }
    public void notifyCustomEngagementButtonHidden() {
        notifyCustomEngagementButtonShown(false);
    }

    /**
     * Turns on the hook-logging flag and throttles the event log. A change of state logs at once;
     * the same state logs again only once 120 seconds have passed since the last log. For example,
     * true at 0 s logs, true at 30 s does not, true at 130 s logs. A first call with false logs
     * nothing, because the stored state already starts as false.
     */
    static void notifyCustomEngagementButtonShown(boolean flag) {
        customSideTabHooksLogIsEnabled = true;
        boolean shouldLog = false;
        Date now = new Date();
        // On the first call the last-log time is taken as now, so a repeat of the stored state
        // then computes 0 seconds and is not logged.
        if(customSideTabLastLogDate == null) customSideTabLastLogDate = now;
        if(customSideTabWasShowing == flag) {
            long itMS = now.getTime();
            long itLast = customSideTabLastLogDate.getTime();
            long millis = (itMS - itLast);
            long segs = (millis / 1000);
            shouldLog = segs >= 120;
        } else {
            customSideTabWasShowing = flag;
            shouldLog = true;
        }

        JalverexLog.VDLog("CustomSideTab logging --> "+flag);

        if(shouldLog) {
            customSideTabLastLogDate = now;
            JalverexAPIManager.manager().asyncLogEvent(flag ? "1" : "0");
        }
    }

    public boolean _customSideTabHooksLogIsEnabled() {
        return customSideTabHooksLogIsEnabled;
    }

    public boolean _customSideTabWasShowing() {
        return customSideTabWasShowing;
    }

    /**
     * Using a custom side tab is the same thing as blocking the built-in tab, so both read the one
     * option.
     */
    public boolean _isUsingCustomSideTab() {
        return options.getBoolean("BLOCK_SIDE_TAB_BUTTON");
    }

    public static String getVVCU(){
        return JalverexConfigurationManager.manager().getVVCU();
    }
    public static String getVVCT(){
        return JalverexConfigurationManager.manager().getVVCT();
    }

    ////////////////////
    // Permissions API

    public void requestPermission(String permission, JalverexPermissionChecker.JalverexPermissionCheckerResult completion) {
        // Wraps the single permission in an array and lets the overload pick a random request id.
        requestPermissions(new String[]{permission}, completion);
    }

    public void requestPermission(int requestId, String permission, JalverexPermissionChecker.JalverexPermissionCheckerResult completion) {
        requestPermissions(requestId, new String[]{permission}, completion);
    }

    public boolean hasPermission(String permission) {
        return JalverexPermissionChecker.hasPermission(permission);
    }

    public void requestPermissions(String[] permissions, JalverexPermissionChecker.JalverexPermissionCheckerResult completion) {
        // A random id keeps concurrent requests apart; if two requests happen to get the same id,
        // the later callback replaces the earlier one.
        requestPermissions(new Random().nextInt(), permissions, completion);
    }

    /**
     * The completion is stored before the check begins, so a result reported through
     * _notifyPermissionResult can always find it.
     */
    public void requestPermissions(int requestId, String[] permissions, JalverexPermissionChecker.JalverexPermissionCheckerResult completion) {
        if (permissionCallbacks == null) {
            permissionCallbacks = new SparseArray<JalverexPermissionChecker.JalverexPermissionCheckerResult>();
        }
        permissionCallbacks.put(requestId, completion);
        JalverexPermissionChecker.check(requestId, permissions);
    }

    /**
     * A result for an unknown id, or any result before the first request, is ignored; otherwise
     * allow chooses between onSuccess and onFailure.
     */
    public void _notifyPermissionResult(int requestId, String[] permissions, boolean allow) {
        if (permissionCallbacks == null) {
            return;
        }

        JalverexPermissionChecker.JalverexPermissionCheckerResult cb = permissionCallbacks.get(requestId);
        if (cb != null) {
            if (allow) {
                cb.onSuccess();
            } else {
                cb.onFailure();
            }
        }
    }

    /**
     * Holds one callback slot: addConfigurationCallback replaces any earlier callback rather than
     * adding to a list.
     */
    protected JalverexConfigurationCallback configurationCallback;
    public interface JalverexConfigurationCallback {
        void onConfiguration(boolean success, String errorMsg);
    }

    public static void addConfigurationCallback(JalverexConfigurationCallback cb) {
        JalverexCore.manager().configurationCallback = cb;
    }

    /**
     * Sends the configuration outcome to the registered callback, if any, on whatever thread calls
     * this.
     */
    public static void _notifyConfigurationResult(boolean result, String errorMsg) {
        if (JalverexCore.manager().configurationCallback != null) {
            JalverexCore.manager().configurationCallback.onConfiguration(result, errorMsg);
        }
    }
}
