/*
 * Runs the in-app chat screen for the current contact. It renders the message list and sends typed
 * text, bot button replies and file attachments. It also shows connection, agent presence,
 * screen-capture and WebRTC audio/video state through banners, dialogs and media buttons. The
 * lifecycle methods attach and detach callbacks on the contact and on the chat storage manager;
 * those callbacks push messages, acks, presence and history into chatViewMessages. Additions and
 * removals on that list are queued on messageQueue, and the list is then handed to the adapter on
 * the main thread. Video calls use either a portrait layout with an embedded video container or a
 * landscape full-screen layout that replaces the chat views.
 */
package com.jalverex.sdk.internal;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import com.jalverex.sdk.R;
import com.jalverex.sdk.Jalverex;
import com.jalverex.sdk.JalverexActivity;
import com.jalverex.sdk.JalverexContact;
import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.permissions.JalverexPermissionChecker;
import com.jalverex.sdk.internal.view.JalverexBaloonDrawable;
import com.jalverex.sdk.internal.view.JalverexIconFont;
import com.jalverex.sdk.model.JalverexCustomAction;
import com.jalverex.sdk.model.JalverexIsTypingMessage;
import com.jalverex.sdk.model.JalverexTheme;
import com.jalverex.sdk.model.bot.templates.elementkinds.JalverexBotActionKind;
import com.jalverex.sdk.model.chat.JalverexAttachment;
import com.jalverex.sdk.model.chat.JalverexChatAck;
import com.jalverex.sdk.model.chat.JalverexChatObject;
import com.jalverex.sdk.model.chat.JalverexMessage;
import com.jalverex.sdk.model.chat.JalverexPresence;
import com.jalverex.sdk.model.protocol.caps.JalverexCapabilities;
import com.jalverex.sdk.othersource.JalverexMediaButton;
import com.jalverex.sdk.othersource.banner.JalverexBanner;
import com.jalverex.sdk.othersource.banner.JalverexBannerContainer;
import com.jalverex.sdk.othersource.banner.JalverexIconBanner;
import com.jalverex.sdk.othersource.banner.JalverexLoadingBanner;
import com.jalverex.sdk.push.JalverexPushUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class JalverexChatActivity extends JalverexActivity {
    /**
     * Adapter that renders chatViewMessages. setupDataSource rebuilds it, and onStop and hide
     * clear it or set it to null, so every user checks it for null first.
     */
    private JalverexChatAdapter dataSource;
    private JalverexListView tableView;

    private ImageView titleView;
    private Button buttonMinimize;
    private Button buttonTerminate;
    private View inputView;
    private TextView textField;
    private Button buttonSend = null;
    private Button buttonAttachment = null;

    private final String TAG = "JalverexChatActivity";
    /**
     * The list shared by the adapter and all message callbacks. Each onStart replaces it with a
     * new empty list, which history and live events then fill through messageQueue; reloadData
     * hands it to the adapter.
     */
    private ArrayList<JalverexChatObject> chatViewMessages;
    /**
     * Set in onCreate and again in onStart. In onStart a null contact makes the activity finish
     * before any callback is installed.
     */
    private JalverexContactCore currentContact;
    /**
     * Cached banner shown during audio calls. getAudioBanner builds it once, and the banner
     * listener sets it back to null when the container removes it, so the next call builds a fresh
     * one.
     */
    private JalverexBanner audioBanner;
    /**
     * Mirrors whether the input area is enabled: true after enableChatArea, false after
     * disableChatArea. Bot button broadcasts are dropped while it is false.
     */
    private boolean chatEnabled = false;
    /**
     * Guards _showVideoView and _hideVideoView, so the video containers and buttons are prepared
     * once per showing. A second show call while this is true only reassigns the renderers.
     */
    private boolean isShowingVideo = false;
    private TextWatcher textWatcher;
    /**
     * The single dialog kept for dismissal. Each new alert overwrites it, and finish, onStop,
     * onDestroy, hide and the connection alerts close whatever it holds.
     */
    private AlertDialog currentAlert;
    /**
     * Clears the agent typing row 10 seconds after the last typing event. Every setTyping call
     * cancels it and replaces it.
     */
    private Timer timerTyping;
    /**
     * One indicator object is reused for all typing events, so repeated events move the same row
     * instead of adding new ones. The identity checks in addChatObjectToMessagesArray and
     * removeIsTypingObject depend on this instance.
     */
    private JalverexIsTypingMessage typingMessage;
    /**
     * Runs list mutations off the main thread. It is created in onStart, and stopped and set to
     * null in onPause when no call is active, and again in onTerminate.
     */
    private JalverexBackgroundQueue messageQueue;
    /**
     * Holds the loading, error, audio and screen-capture banners. setupBannerContainer's listener
     * shows the container with its first banner and hides it after its last.
     */
    private JalverexBannerContainer bannerContainer;

    private LinearLayout topView;

    private LinearLayout mediaButtonsContainerPortrait;
    private LinearLayout mediaButtonsContainerLandscape;
    private LinearLayout localMediaButtonsPortraitContainer;

    private JalverexMediaButton buttonAudioPortrait;
    private JalverexMediaButton buttonVideoPortrait;
    private JalverexMediaButton buttonMutePortraitVideo;
    private JalverexMediaButton buttonMuteBanner;
    private JalverexMediaButton buttonMuteLandscape;
    private JalverexMediaButton buttonAudioLandscape;
    private JalverexMediaButton buttonVideoLandscape;
    private JalverexMediaButton buttonSwitchCameraPortrait;
    private JalverexMediaButton buttonSwitchCameraLandscape;
    private Button buttonMessageLandscape;
    private TextView messageBadgeLandscape;

    private RelativeLayout portraitVideoContainerView;
    private RelativeLayout fullScreenVideoContainerView;
    private JalverexVideoView pSmallVideoView;
    private JalverexVideoView pLargeVideoView;
    private JalverexVideoView fSmallVideoView;
    private JalverexVideoView fLargeVideoView;

    /**
     * hideKeyboard does nothing while this is false; only keyboardIsShowing and keyboardIsHiding
     * change it.
     */
    private boolean isShowingKeyboard = false;
    /**
     * onMinimize sets it and onResume clears it. While it is true, hideLoadingView removes the
     * loading banner even when a media offer is still pending.
     */
    private boolean isMinimizing = false;

    /**
     * Fill colour of an active audio or video call button.
     */
    private final static int BTN_MEDIA_ON = JalverexTheme.jalverexGreen();
    /**
     * Colour int 0 is fully transparent. It is used for the inactive fill and for the borders of
     * the call buttons.
     */
    private final static int BTN_MEDIA_OFF = 0;
    /**
     * Icon size of the landscape call buttons, the landscape message icon and the audio-banner
     * mute button.
     */
    private final static int BTN_LND_SIZE = 20;

    /**
     * These values serve three roles: context-menu item ids, startActivityForResult request codes,
     * and the source argument of sendAttachment. onActivityResult switches on them, so they must
     * stay distinct.
     */
    static final int ActionAttachmentCameraPhoto = 1;
    static final int ActionAttachmentGallery = 2;
    static final int ActionAttachmentDocuments = 3;
    static final int ActionAttachmentCancel = 4;
    static final int ActionAttachmentCameraVideo = 5;

    /**
     * Created and registered in onResume, unregistered in onPause. Bot action broadcasts therefore
     * reach this activity only while it is resumed.
     */
    private BroadcastReceiver mBroadcastReceiver;
    private IntentFilter mIntentFilter;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        // On API 28 and above the title bar is removed and the window never extends into a display
        // cutout. requestWindowFeature must run before any setContentView, so this block comes
        // ahead of super.onCreate and the layout.
        if (JalverexUtils.isApiLevelHigherOrEqual(28)) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
            }
            getWindow().setAttributes(lp);
        }
		super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            if (getIntent().getExtras() != null) {
                // Launch from a notification. If no contact exists yet, the open-chat flag is
                // committed synchronously, the app's launch intent is started and this instance
                // finishes. If a chat is already showing, this extra instance just finishes.
                if (getIntent().getExtras().getBoolean("jalverex_OpenFromNotif", false)) {
                    if (!JalverexAPIManager._hasContact()) {
                        SharedPreferences s = getSharedPreferences("JalverexSharedPreferences", Context.MODE_PRIVATE);
                        SharedPreferences.Editor e = s.edit();
                        e.putBoolean(JalverexConfigurationManager.JalverexSDK_ConfigurationOpenChat, true);
                        e.commit();
                        String pkgName = getPackageName();
                        Intent i = getPackageManager().getLaunchIntentForPackage(pkgName);
                        startActivity(i);
                        finishAfterTransition();
                        return;
                    } else if (JalverexCore.getContactCore().isShowingChat) {
                        finish();
                        return;
                    }
                }
            }
        }



        // If the manager is not started, no layout is inflated here; onStart and onResume then
        // finish the activity.
        if (!JalverexCore.manager().isStarted())
            return;

        // Colour 0 gives a transparent window background, so only the inflated chat layout draws.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));

        setContentView(R.layout.jalverex_chat_layout_new);
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        currentContact = JalverexCore.getContact();

        // An active video call in landscape gets only the full-screen video layout. The chat list,
        // banner container and buttons are not built here, and onStart also returns early in this
        // same state.
        if (JalverexWebRTCManager2.manager().isActive() && JalverexWebRTCManager2.manager().isVideoCall() && isLandscape()) {
            setContentView(R.layout.jalverex_chat_layout_new_videoland);
            getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            return;
        }

        setupBannerContainer();

        // Builds the regular chat views. Every setup call looks its views up by id, so all of them
        // must follow setContentView.
        RelativeLayout layout1 = findViewById(R.id.chatLayout);
        if (layout1 != null && JalverexTheme.getMergedTheme() != null) {
            layout1.setBackgroundColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatBackgroundColor));
        }

        setupTable();
        setupTitleArea();
        setupInputArea();
        setupActionButtons();
        _initPhotoPickerLauncherIfAvailable();
        // The soft keyboard stays hidden when the screen first appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    }

    @Override
    public void finish() {
        // Hides and forgets the tracked dialog before the activity finishes, so no alert stays
        // tied to a closing window.
        if (currentAlert != null) {
            currentAlert.hide();
            currentAlert = null;
        }
        super.finish();
    }

    @Override
    public void startActivity(Intent intent) {
        JalverexLog.VDLog("startActivity " + intent);
        boolean handledByDeveloper = false;
        if ("android.intent.action.VIEW".equals(intent.getAction())) {
            String url = intent.getDataString();
            String type = intent.getStringExtra("jalverex.intent.type");
            if (url != null && !"attachment".equalsIgnoreCase(type)) {
                if (JalverexCore.manager().tappedURLHandler != null)
                    handledByDeveloper = JalverexCore.manager().tappedURLHandler.onURLTapped(url);
            }
        }
        if (!handledByDeveloper) {
            super.startActivity(intent);
        }
    }

    /**
     * Handles bot button taps broadcast by bot templates; nothing happens while chatEnabled is
     * false. A "text" button sends its user title and payload as a "chat" message, and a
     * "postback" button keeps its own type; both then send a not-typing chat state. A "web_url"
     * button opens its payload, and other types are ignored.
     */
    private void handleBroadcast(String action, Intent intent) {
        JalverexLog.VDLog("Broadcast received " + action);
        if (JalverexBotActionKind.BOT_ACTION_SELECTED_BROADCAST.equals(action)) {
            if (!chatEnabled) return;
            Bundle b = intent.getExtras();
            JalverexBotActionKind btn = null;
            if (b != null) {
                btn = b.getParcelable(JalverexBotActionKind.BOT_ACTION_INTENT_BUNDLE_EXTRA_OBJECT);
            }
            if (btn != null) {


                if ("text".equalsIgnoreCase(btn.type) || "postback".equalsIgnoreCase(btn.type)) {
                    String type = "text".equalsIgnoreCase(btn.type) ? "chat" : btn.type;
                    JalverexMessage m = new JalverexMessage(btn.userTitle, true, type, btn.payload);
                    currentContact.sendMessage(m);
                    currentContact.sendChatState(false);
                }
                if ("web_url".equalsIgnoreCase(btn.type)) {
                    // open url / intent
                    String urlString = btn.payload;
                    // The payload is parsed as a URI as it is; a malformed string still produces
                    // an intent, and the failure only shows when no activity matches it.
                    Uri url = Uri.parse(urlString);
                    Intent i = new Intent("android.intent.action.VIEW", url);
                    // Adds this app's package as the browser application id extra. The
                    // startActivity override above still offers the URL to the developer handler
                    // first.
                    i.putExtra("com.android.browser.application_id", getPackageName());
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException anfe) {
                        // No installed app handles the URL, so the tap is only logged.
                        JalverexLog.VWLog("cannot open url: " + urlString);
                    }
                }
            }
        }
    }

    /**
     * Replaces the title image with the portrait call controls. If the WebRTC feature is off, the
     * container is hidden and the method returns before any button is configured or
     * __setMediaButtonStatus runs. The audio and video buttons are enabled and shown only when
     * isAudioButtonVisible and isVideoButtonVisible allow it.
     */
    private void setupPortraitVideoButtons() {
        if (titleView != null)
            titleView.setVisibility(View.GONE);

        // 2/ media buttons (audio - video)
        mediaButtonsContainerPortrait = findViewById(R.id.mediaButtonsContainerPortrait);
        if (mediaButtonsContainerPortrait != null) {
            mediaButtonsContainerPortrait.setVisibility(View.VISIBLE);

            if (!JalverexCore.manager()._isWebRTCFeatureEnabled()) {
                mediaButtonsContainerPortrait.setVisibility(View.GONE);
                return;
            }

            buttonAudioPortrait = (JalverexMediaButton) mediaButtonsContainerPortrait.findViewById(R.id.buttonAudioPortrait);
            if (buttonAudioPortrait != null) {
                buttonAudioPortrait.setup(false, JalverexIconFont.JalverexFontValues.IconTelephone, 30, BTN_MEDIA_ON, Color.WHITE, BTN_MEDIA_OFF
                        , JalverexIconFont.JalverexFontValues.IconTelephone, BTN_MEDIA_OFF, Color.WHITE, BTN_MEDIA_OFF);
                buttonAudioPortrait.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doAudio();
                    }
                });

                boolean isAudioButtonVisible = isAudioButtonVisible();
                buttonAudioPortrait.setEnabled(isAudioButtonVisible);
                buttonAudioPortrait.setVisibility(isAudioButtonVisible ? View.VISIBLE : View.GONE);
            }
            // 3/ extra media buttons (mute - switch camera)
            localMediaButtonsPortraitContainer = findViewById(R.id.localMediaButtonsPortraitContainer);
            // Mute and switch-camera controls. The same WebRTC check applies here, and returning
            // at this point also skips the video button setup and the status sync below.
            if (localMediaButtonsPortraitContainer != null) {
                localMediaButtonsPortraitContainer.setVisibility(View.VISIBLE);
                if (!JalverexCore.manager()._isWebRTCFeatureEnabled()) {
                    localMediaButtonsPortraitContainer.setVisibility(View.GONE);
                    return;
                }

                buttonSwitchCameraPortrait = (JalverexMediaButton) localMediaButtonsPortraitContainer.findViewById(R.id.buttonSwitchCameraPortrait);
                if (buttonSwitchCameraPortrait != null) {
                    buttonSwitchCameraPortrait.setup(true, JalverexIconFont.JalverexFontValues.IconCameraReverse, 30,
                            JalverexTheme.getMergedTheme().chatTopViewButtonTextColor,
                            JalverexTheme.getMergedTheme().chatTopViewBackgroundColor,
                            JalverexTheme.getMergedTheme().chatTopViewBackgroundColor, // border
                            JalverexIconFont.JalverexFontValues.IconCameraReverse,
                            JalverexTheme.getMergedTheme().chatTopViewButtonTextColor,
                            JalverexTheme.getMergedTheme().chatTopViewBackgroundColor,
                            JalverexTheme.getMergedTheme().chatTopViewBackgroundColor // button inactive border
                    );
                    buttonSwitchCameraPortrait.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            JalverexWebRTCManager2.manager().switchCamera(() -> {
                            });
                        }
                    });
                }
                buttonMutePortraitVideo = (JalverexMediaButton) localMediaButtonsPortraitContainer.findViewById(R.id.buttonMutePortrait);
                if (buttonMutePortraitVideo != null) {
                    buttonMutePortraitVideo.setup(true, JalverexIconFont.JalverexFontValues.IconMic, 30,
                            JalverexTheme.getMergedTheme().chatTopViewButtonTextColor,
                            JalverexTheme.getMergedTheme().chatTopViewBackgroundColor,
                            JalverexTheme.getMergedTheme().chatTopViewBackgroundColor, // border
                            JalverexIconFont.JalverexFontValues.IconMicOff,
                            JalverexTheme.getMergedTheme().chatTopViewBackgroundColor,
                            JalverexTheme.getMergedTheme().chatTopViewButtonTextColor,
                            JalverexTheme.getMergedTheme().chatTopViewButtonTextColor // button inactive border
                    );
                    buttonMutePortraitVideo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onMuteButtonClick();
                        }
                    });
                }
                // Syncs the mute icons with the current microphone state right after the buttons
                // are built.
                updateMuteButton();
            }

            buttonVideoPortrait = (JalverexMediaButton) mediaButtonsContainerPortrait.findViewById(R.id.buttonVideoPortrait);
            if (buttonVideoPortrait != null) {
                buttonVideoPortrait.setup(false, JalverexIconFont.JalverexFontValues.IconCamera, 30, BTN_MEDIA_ON, Color.WHITE, BTN_MEDIA_OFF, JalverexIconFont.JalverexFontValues.IconCamera, BTN_MEDIA_OFF, Color.WHITE, BTN_MEDIA_OFF);
                buttonVideoPortrait.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The video button also refreshes all button states right away. Later
                        // changes arrive through the media callbacks.
                        doVideo();
                        __setMediaButtonStatus();
                    }
                });

                boolean isVideoButtonVisible = isVideoButtonVisible();
                buttonVideoPortrait.setEnabled(isVideoButtonVisible);
                buttonVideoPortrait.setVisibility(isVideoButtonVisible ? View.VISIBLE : View.GONE);
            }
        }
        __setMediaButtonStatus();
    }

    /**
     * Configures the full-screen landscape controls from the videoland layout: mute, audio, video,
     * switch camera, and an unread badge on a message icon. Button states are synced at the end
     * from the current WebRTC state.
     */
    private void setupLandscapeVideoButtons() {
        // 2/ media buttons (audio - video)
        mediaButtonsContainerLandscape = (LinearLayout) findViewById(R.id.mediaButtonsContainerLandscape);

        buttonMuteLandscape = (JalverexMediaButton) findViewById(R.id.fullscreenMuteButton);
        if (buttonMuteLandscape != null) {
            buttonMuteLandscape.setup(true, JalverexIconFont.JalverexFontValues.IconMic, 30,
                    JalverexTheme.getMergedTheme().chatTopViewButtonTextColor,
                    JalverexTheme.getMergedTheme().chatTopViewBackgroundColor,
                    JalverexTheme.getMergedTheme().chatTopViewBackgroundColor, // border
                    JalverexIconFont.JalverexFontValues.IconMicOff,
                    JalverexTheme.getMergedTheme().chatTopViewBackgroundColor,
                    JalverexTheme.getMergedTheme().chatTopViewButtonTextColor,
                    JalverexTheme.getMergedTheme().chatTopViewButtonTextColor // button inactive border
            );
            buttonMuteLandscape.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMuteButtonClick();
                }
            });
        }
        updateMuteButton();

        if (mediaButtonsContainerLandscape != null) {

            buttonAudioLandscape = (JalverexMediaButton) mediaButtonsContainerLandscape.findViewById(R.id.fullscreenAudioButton);
            buttonAudioLandscape.setup(false, JalverexIconFont.JalverexFontValues.IconTelephone, BTN_LND_SIZE, BTN_MEDIA_ON, Color.WHITE, BTN_MEDIA_OFF, JalverexIconFont.JalverexFontValues.IconTelephone, BTN_MEDIA_OFF, Color.WHITE, BTN_MEDIA_OFF);
            if (buttonAudioLandscape != null) {
                buttonAudioLandscape.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doAudio();
                    }
                });
                boolean isAudioButtonVisible = isAudioButtonVisible();
                buttonAudioLandscape.setEnabled(isAudioButtonVisible);
                buttonAudioLandscape.setVisibility(isAudioButtonVisible ? View.VISIBLE : View.GONE);
            }

            buttonVideoLandscape = (JalverexMediaButton) mediaButtonsContainerLandscape.findViewById(R.id.fullscreenCameraButton);
            buttonVideoLandscape.setup(false, JalverexIconFont.JalverexFontValues.IconCamera, BTN_LND_SIZE, BTN_MEDIA_ON, Color.WHITE, BTN_MEDIA_OFF, JalverexIconFont.JalverexFontValues.IconCamera, BTN_MEDIA_OFF, Color.WHITE, BTN_MEDIA_OFF);
            if (buttonVideoLandscape != null) {
                buttonVideoLandscape.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doVideo();
                    }
                });
                boolean isVideoButtonVisible = isVideoButtonVisible();
                buttonVideoLandscape.setEnabled(isVideoButtonVisible);
                buttonVideoLandscape.setVisibility(isVideoButtonVisible ? View.VISIBLE : View.GONE);
            }

            buttonSwitchCameraLandscape = (JalverexMediaButton) findViewById(R.id.fullscreenSwitchCameraButton);
            buttonSwitchCameraLandscape.setup(false, JalverexIconFont.JalverexFontValues.IconCameraReverse, 30,
                    JalverexTheme.getMergedTheme().chatTopViewButtonTextColor,
                    JalverexTheme.getMergedTheme().chatTopViewBackgroundColor,
                    JalverexTheme.getMergedTheme().chatTopViewBackgroundColor, // border
                    JalverexIconFont.JalverexFontValues.IconCameraReverse,
                    JalverexTheme.getMergedTheme().chatTopViewButtonTextColor,
                    JalverexTheme.getMergedTheme().chatTopViewBackgroundColor,
                    JalverexTheme.getMergedTheme().chatTopViewBackgroundColor // button inactive border
            );

            if (buttonSwitchCameraLandscape != null) {
                buttonSwitchCameraLandscape.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        JalverexWebRTCManager2.manager().switchCamera(() -> {
                        });
                    }
                });

                // Switch camera is visible only while the local camera is sending. It is enabled
                // under the same rule as the video button.
                if (JalverexWebRTCManager2.manager().isLocalVideoEnabled()) {
                    buttonSwitchCameraLandscape.setVisibility(View.VISIBLE);
                } else {
                    buttonSwitchCameraLandscape.setVisibility(View.GONE);
                }
                buttonSwitchCameraLandscape.setEnabled(isVideoButtonVisible());
            }

            buttonMessageLandscape = (Button) mediaButtonsContainerLandscape.findViewById(R.id.fullscreenMessageButton);
            // The message icon only carries the unread badge and does not react to taps.
            buttonMessageLandscape.setClickable(false);
            JalverexIconFont.setupButton(buttonMessageLandscape, BTN_LND_SIZE, JalverexTheme.jalverexRed(), JalverexIconFont.JalverexFontValues.IconChatBaloon, true, JalverexTheme.jalverexWhiteAlpha(0.5));

            // The badge text view sits inside the message button's container.
            // _setFullscreenMessageBadge fills it in and pulses it.
            RelativeLayout messageContainer = (RelativeLayout) mediaButtonsContainerLandscape.findViewById(R.id.fullscreenMessageButtonContainer);
            if (messageContainer != null) {
                messageBadgeLandscape = (TextView) messageContainer.findViewById(R.id.fullscreenMessageTextView);
                messageBadgeLandscape.setGravity(Gravity.CENTER);
                messageBadgeLandscape.setTextSize(14);
                messageBadgeLandscape.setTextColor(Color.WHITE);
            }
        }
        __setMediaButtonStatus();
    }

    /**
     * Builds a fresh callback set for a media request the user starts from this screen. While
     * waiting, a loading banner is shown. On a status change the banner is removed, and the media
     * UI is hidden if every media is off, otherwise shown. On an error, a banner worded for an
     * agent rejection or a generic failure is shown for 3000 ms.
     */
    private JalverexContact.JalverexMediaCallbacks getCurrentRequestMediaCallback() {
        return new JalverexContact.JalverexMediaCallbacks() {
            @Override
            public void onWaiting(boolean userInitiated) {
                String waitingStr = "alert_media_incoming_media_waitingagent_message";
                showLoadingView(JalverexLocalizationManager.manager().getLocalizedString(waitingStr));
            }
            @Override
            public void onMediaStatusChanged(JalverexMedia media) {
                hideLoadingView(() -> {
                    if (media.isAllOff()) {
                        hideMediaUI(true);
                    } else {
                        showMediaUI(false, true);
                    }
                });
            }
            @Override
            public void onError(boolean rejected, String info) {
                hideLoadingView(() -> {
                    if (rejected) {
                        showErrorView(JalverexLocalizationManager.manager().getLocalizedString("alert_media_incoming_media_agentrejected_message"), 3000);
                    } else {
                        showErrorView(JalverexLocalizationManager.manager().getLocalizedString("alert_media_incoming_media_error_message"), 3000);
                    }
                });
            }

            @Override
            public void onCapabilities(JalverexCapabilities capabilities) {

            }
        };
    }

    /**
     * A terminated contact ignores the tap. During a call, the button ends it by passing false for
     * every media flag. With no call, it starts an audio-only request that uses the request
     * callbacks above.
     */
    private void doAudio() {
        if (currentContact != null && currentContact.isTerminated) return;

        if (JalverexWebRTCManager2.manager().isActive()) {
            // stop call
            currentContact.changeMedia(false, false, false, false, false, false);
        } else {
            // start audio call
            currentContact._startWebRTC(true, false, false, true, false, getCurrentRequestMediaCallback());
        }
    }
    /**
     * During a call this toggles the local camera. If local video is on, shouldLocalVideoBeEnabled
     * is false and both camera flags become false. If it is off, whichever camera is in use, front
     * or back, is turned back on. With no call, it starts a video request.
     */
    private void doVideo() {
        if (currentContact != null && currentContact.isTerminated) return;
        if (JalverexWebRTCManager2.manager().isActive()) {
            boolean shouldLocalVideoBeEnabled = !JalverexWebRTCManager2.manager().isLocalVideoEnabled();// toggle
            boolean front = JalverexWebRTCManager2.manager().isUsingFrontCamera() && shouldLocalVideoBeEnabled;
            boolean back = JalverexWebRTCManager2.manager().isUsingBackCamera() && shouldLocalVideoBeEnabled;

            currentContact.changeMedia(true, front, back, true, true, false);
        } else {
            // start video call
            currentContact._startWebRTC(true, true, false, true, true, getCurrentRequestMediaCallback());
        }
    }
    /**
     * Posts the reset to the main thread. The reset turns the four audio and video buttons
     * inactive; the mute and switch-camera buttons are left alone.
     */
    private void resetMediaButtonToolbar() {
        JalverexUtils.dispatch_on_main_thread(()->{
            _resetMediaButtonToolbar();
        });
    }
    private void _resetMediaButtonToolbar() {
        if (buttonAudioPortrait != null)
            buttonAudioPortrait.setActive(false);
        if (buttonAudioLandscape != null)
            buttonAudioLandscape.setActive(false);
        if (buttonVideoPortrait != null)
            buttonVideoPortrait.setActive(false);
        if (buttonVideoLandscape != null)
            buttonVideoLandscape.setActive(false);
    }

    /**
     * Mute toggles only during a call. The mute icons are redrawn from the WebRTC state either
     * way, so a tap with no call just resyncs them.
     */
    private void onMuteButtonClick() {
        if (JalverexWebRTCManager2.manager().isActive()) {
            JalverexWebRTCManager2.manager().switchLocalAudioMuted();
        }
        updateMuteButton();
    }
    /**
     * Active means the microphone is not muted. The portrait, landscape and banner mute buttons
     * always show the same state.
     */
    private void updateMuteButton() {
        boolean active = !JalverexWebRTCManager2.manager().isLocalAudioMuted();
        if (buttonMuteLandscape != null) {
            buttonMuteLandscape.setActive(active);
        }
        if (buttonMutePortraitVideo != null) {
            buttonMutePortraitVideo.setActive(active);
        }
        if (buttonMuteBanner != null) {
            buttonMuteBanner.setActive(active);
        }
    }

    /**
     * Syncs the call buttons with WebRTC state on the main thread. With no call, all of them go
     * inactive and the portrait switch-camera button is removed. During a call, the audio and
     * video buttons follow the local audio and video flags, and switch camera shows only with
     * local video. The landscape button uses INVISIBLE instead of GONE, so it keeps its slot in
     * the full-screen row.
     */
    private void __setMediaButtonStatus() {
        JalverexUtils.dispatch_on_main_thread(()->{
            if (!JalverexWebRTCManager2.manager().isActive()) {
                resetMediaButtonToolbar();
                if (buttonSwitchCameraPortrait != null)
                    buttonSwitchCameraPortrait.setVisibility(View.GONE);
            } else {
                setAudioButtonState(JalverexWebRTCManager2.manager().isLocalAudioEnabled());
                setVideoButtonState(JalverexWebRTCManager2.manager().isLocalVideoEnabled());
                if (buttonSwitchCameraPortrait != null)
                    buttonSwitchCameraPortrait.setVisibility((JalverexWebRTCManager2.manager().isLocalVideoEnabled()) ? View.VISIBLE : View.GONE);
                if (buttonSwitchCameraLandscape != null)
                    buttonSwitchCameraLandscape.setVisibility((JalverexWebRTCManager2.manager().isLocalVideoEnabled()) ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }
    private void setAudioButtonState(boolean active) {
        if (buttonAudioPortrait != null)
            buttonAudioPortrait.setActive(active);
        if (buttonAudioLandscape != null)
            buttonAudioLandscape.setActive(active);
    }
    private void setVideoButtonState(boolean active) {
        if (buttonVideoPortrait != null)
            buttonVideoPortrait.setActive(active);
        if (buttonVideoLandscape != null)
            buttonVideoLandscape.setActive(active);
    }

    /**
     * Visible when WebRTC is enabled, the agent's last presence is online, and either a call is
     * active or the agent can do audio and the campaign lets the visitor start voice. Example: no
     * call, agent online and audio-capable, voice setting "agent" gives false; the setting "both"
     * gives true. No contact gives false.
     */
    boolean isAudioButtonVisible() {
        JalverexContactCore contact = JalverexCore.getContactCore();
        if (contact == null) return false;

        boolean isWebRTCEnabled = JalverexCore.manager()._isWebRTCFeatureEnabled();
        boolean isAudioCallActive = JalverexWebRTCManager2.manager().isActive() && JalverexWebRTCManager2.manager().isAudioCall();
        boolean isVideoCallActive = JalverexWebRTCManager2.manager().isActive() && JalverexWebRTCManager2.manager().isVideoCall();
        boolean hasAgentAudioCapabilities = contact.canRemoteDoAudio();
        boolean canUserStartAudioFromCampaign = canStartMediaFromCampaignConfiguration("voice");

        boolean res = (isWebRTCEnabled && isAgentAvailable() &&
                (isVideoCallActive || isAudioCallActive || (hasAgentAudioCapabilities && canUserStartAudioFromCampaign)));
        return res;
    }
    /**
     * Same rule as audio, but only an active video call counts. During an audio-only call, the
     * button shows only if the agent supports video and the campaign lets the visitor start video.
     */
    boolean isVideoButtonVisible() {
        JalverexContactCore contact = JalverexCore.getContactCore();
        if (contact == null) return false;

        boolean isWebRTCEnabled = JalverexCore.manager()._isWebRTCFeatureEnabled();
        boolean isVideoCallActive = JalverexWebRTCManager2.manager().isActive() && JalverexWebRTCManager2.manager().isVideoCall();
        boolean hasAgentVideoCapabilities = contact.canRemoteDoVideo();
        boolean canUserStartVideoFromCampaign = canStartMediaFromCampaignConfiguration("video");

        boolean res = (isWebRTCEnabled && isAgentAvailable() &&
                (isVideoCallActive || (hasAgentVideoCapabilities && canUserStartVideoFromCampaign)));
        return res;
    }

    /**
     * An agent counts as available only when a last presence exists and reports online. A missing
     * contact or a missing presence counts as offline.
     */
    private boolean isAgentAvailable() {
        if (currentContact != null) {
            JalverexPresence presence = currentContact.getLastAgentPresence();
            if (presence != null) {
                return presence.isOnline();
            }
        }
        return false;
    }
    /**
     * The visitor may start the given media only when the remote setting is "visitor" or "both",
     * compared case-insensitively. Null or any other value disallows it.
     */
    private boolean canStartMediaFromCampaignConfiguration(String media) {
        String remoteMediaConfig = JalverexConfigurationManager.manager().getRemoteMediaConfiguration(media);
        if (remoteMediaConfig == null) return false;
        // check if remoteMediaConfig contains visitor or both
        return remoteMediaConfig.equalsIgnoreCase("visitor") || remoteMediaConfig.equalsIgnoreCase("both");
    }


    /**
     * The container starts hidden and transparent. Its listener fades it in with the first banner
     * and out after the last one, and drops the cached audio banner once that banner is removed.
     */
    void setupBannerContainer() {
        bannerContainer = (JalverexBannerContainer) findViewById(R.id.bannerContainer);
        bannerContainer.setVisibility(View.GONE);
        bannerContainer.setBackgroundColor(Color.TRANSPARENT);
        bannerContainer.setBannerListener(new JalverexBannerContainer.JalverexBannerListener() {
            @Override
            public void onBannerAdded(JalverexBanner banner) {

            }

            @Override
            public void onBannerRemoved(JalverexBanner banner, boolean removedAfterTimeout) {
                if (banner == audioBanner) {
                    JalverexLog.VDLog("nulling audio banner" + audioBanner);
                    audioBanner = null;
                }
            }

            @Override
            public void onFirstBannerAdded(JalverexBanner banner, boolean animated) {
                changeBannerContainerVisibility(true, animated, null);
            }

            @Override
            public void onLastBannerRemoved(JalverexBanner banner, boolean animated) {
                changeBannerContainerVisibility(false, animated, null);
            }
        });
    }
    /**
     * Called again on presence, history, capability and media changes, so each call looks the
     * views up again and decides afresh between the title image and the call buttons.
     */
    void setupTitleArea() {
        titleView = (ImageView) findViewById(R.id.titleImageView);

        mediaButtonsContainerPortrait = (LinearLayout) findViewById(R.id.mediaButtonsContainerPortrait);
        topView = (LinearLayout) findViewById(R.id.topView);
        if (topView != null) {
            topView.setBackgroundColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatTopViewBackgroundColor));
        }
        topView.measure(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);

        // With no call button allowed, the header shows either the configured custom image or the
        // bundled logo, tinted with the top-view button text colour.
        if (!isAudioButtonVisible() && !isVideoButtonVisible()) {
            mediaButtonsContainerPortrait.setVisibility(View.GONE);

            if (JalverexConfigurationManager.manager()._usesCustomChatViewHeaderImage()) {
                Bitmap customImage = JalverexConfigurationManager.manager()._getChatHeaderCustomImage();
                titleView.setImageBitmap(customImage);
            } else {
                int logoColor = JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatTopViewButtonTextColor);
                Drawable jalverexLogo = JalverexUtils.maskResourceWithColor(R.drawable.vivochalogo, logoColor);
                titleView.setImageDrawable(jalverexLogo);
            }
            titleView.setVisibility(View.VISIBLE);
        } else {
            // media buttons are shown instead of the title image
            titleView.setVisibility(View.GONE);
            setupPortraitVideoButtons();
        }
    }
	/**
	 * Builds the input bar: a text field that sends on the IME send action, a themed balloon
	 * background, a send button with an icon plus localized label, and an attachment button.
	 */
	@SuppressLint("NewApi")
    void setupInputArea() {
		// TEXT FIELD
		textField = (TextView) findViewById(R.id.textField);
		textField.setImeOptions(EditorInfo.IME_ACTION_SEND);
		textField.setBackgroundColor(Color.TRANSPARENT);
		textField.setTextColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatInputViewTextColor));
		buttonSend = (Button) findViewById(R.id.buttonSend);

        buttonAttachment = (Button) findViewById(R.id.buttonAttachment);
		
		inputView = findViewById(R.id.inputBox);

		final JalverexBaloonDrawable inputBackgroundDrawable = new JalverexBaloonDrawable(2, 18, 8);
		inputBackgroundDrawable.setCornerRadius(14.0f);
		inputBackgroundDrawable.setPadding(5, 0, 10, 0);
		inputBackgroundDrawable.setColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatInputViewBackgroundColor));
		inputView.setBackground(inputBackgroundDrawable);
		
		// SEND BUTTON
		GradientDrawable buttonSendBackground = new GradientDrawable();
		buttonSendBackground.setCornerRadius(20.0f);
		buttonSendBackground.setColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatSendButtonBackgroundColor));
		buttonSend.setBackground(buttonSendBackground);
		buttonSend.setText(JalverexIconFont.JalverexFontValues.IconPaperPlane + " " + JalverexLocalizationManager.manager().getLocalizedString("button_send"));
		JalverexIconFont.setupButton(buttonSend, 16);
		buttonSend.setTextColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatSendButtonTextColor));
		
		buttonSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cleanAndSendMessage();
			}
		});

        if (buttonAttachment != null) {
            JalverexIconFont.setupButton(buttonAttachment, 30, JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatSendButtonTextColor), JalverexIconFont.JalverexFontValues.IconAttachment, true, JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatSendButtonBackgroundColor));
            // The attachment button stays hidden unless the current contact reports that the
            // remote side can take file transfers. onResume capability updates and presence
            // changes re-evaluate it.
            buttonAttachment.setVisibility(View.GONE);
            buttonAttachment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Registering on each click and then opening the menu leads to
                    // onCreateContextMenu, and the chosen item goes to onContextItemSelected.
                    registerForContextMenu(buttonAttachment);
                    openContextMenu(buttonAttachment);
                }
            });

            boolean vs = JalverexCore.getContactCore()!=null && JalverexCore.getContactCore().canRemoteDoFileTransfer();
            buttonAttachment.setVisibility(vs ? View.VISIBLE : View.GONE);
        }
		
		// The keyboard's send action behaves like the send button. Returning false for other
		// actions leaves them to default handling.
		textField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					cleanAndSendMessage();
					handled = true;
				}
				return handled;
			}
		});
	}
	
	/**
	 * Sends the trimmed text. Whitespace-only input returns early and leaves the field unchanged.
	 * One fixed command is not sent to the agent; instead a local message with the SDK version,
	 * device model and Android version is added. The field is cleared after either path.
	 */
	void cleanAndSendMessage() {
		if (textField != null) {
			String text = textField.getText().toString();
			text = text.trim();
			if (text.length() == 0) {
				return;
			}
			if (text.equalsIgnoreCase("/getvivochaversion")) {
				String versionMsg = "Jalverex Android SDK ";
				versionMsg += "\nVersion: " + JalverexUtils._getJalverexSDKVersion();
				versionMsg += "\nModel: " + Build.MODEL;
				versionMsg += "\nVersion: Android " + Build.VERSION.RELEASE;
                versionMsg += "\nAPI: " + JalverexUtils.getAndroidVersion();
				// The diagnostic message goes through the normal list pipeline only and is never
				// passed to the contact.
				JalverexMessage v = new JalverexMessage(versionMsg, new Date(), true);
				addChatObjectToMessagesArray(v);
			} else {
				sendMessage(text);
			}
			textField.setText("");
		}
	}
	
	/**
	 * Both header buttons take the top-view button text colour on a transparent background.
	 * Minimize acts only when canMinimize is true; Close always terminates the chat as a user
	 * action.
	 */
	void setupActionButtons() {
		int buttonColor = JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatTopViewButtonTextColor);
	
		buttonMinimize = (Button) findViewById(R.id.buttonMinimize);
		buttonMinimize.setBackgroundColor(Color.TRANSPARENT);
		buttonMinimize.setTextColor(buttonColor);
		buttonMinimize.setText(JalverexLocalizationManager.manager().getLocalizedString("button_minimize"));
		buttonMinimize.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (canMinimize()) {
					onMinimize();
				}
			}
		});
		
		buttonTerminate = (Button) findViewById(R.id.buttonTerminate);
		buttonTerminate.setBackgroundColor(Color.TRANSPARENT);
		buttonTerminate.setTextColor(buttonColor);
		buttonTerminate.setText(JalverexLocalizationManager.manager().getLocalizedString("button_close"));
		buttonTerminate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onTerminate(true);
			}
		});
	}
	/**
	 * Sets up the message list: the themed background image or transparent, no dividers, the
	 * keyboard hidden on scroll, and tap handling for attachments.
	 */
	@SuppressLint("NewApi")
    void setupTable() {
		tableView = (JalverexListView) findViewById(R.id.tableView);
		
		BitmapDrawable bkgImage = JalverexTheme.getMergedTheme().chatBackgroundDrawable;
		if (bkgImage != null) {			
			tableView.setBackground(bkgImage.getCurrent());
		} else {
			tableView.setBackgroundColor(Color.TRANSPARENT);
		}
		tableView.setDivider(null);
		tableView.setDividerHeight(0);
		tableView.setFocusableInTouchMode(true);
		tableView.requestFocus();

		tableView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any change of scroll state, including the start of a drag, hides the keyboard.
				hideKeyboard();
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
			}
		});
		tableView.setFocusable(true);
		tableView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (dataSource == null) return;
				JalverexChatObject obj = dataSource.getItem(position);
				if (obj != null) {
					if (obj instanceof JalverexAttachment) {
						JalverexAttachment att = (JalverexAttachment) obj;
						// 2: failed, 3: available
						if (att.attachmentStatus == 2) {
							showAlertAttachmentRetry(att);
						} else if (att.attachmentStatus == 3) {
							// An available attachment of type 1 opens at once; other types ask for
							// confirmation first. A failed one offers a resend, and other statuses
							// ignore the tap.
							if (att.attachmentType == 1) {
                                openAttachment(att);
							} else {
								showAlertOpenAttachment(att);
							}
						}
					}
				}		
			}
		});
		// Starts at the newest message. In normal transcript mode, new items then scroll the list
		// only when its last row was already visible.
		tableView.scrollToBottom(false);
		
		tableView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);

	}
    /**
     * Opens an attachment URL in an external viewer. It first tries the stored MIME type; when no
     * activity matches that type, it retries with the URL alone so the system picks an app by
     * scheme. Nothing happens when url is null.
     */
    void openAttachment(final JalverexAttachment att) {
        String mime = att.mimeType;

        PackageManager packageManager = getPackageManager();
        if (att.url != null) {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW).setDataAndType(Uri.parse(att.url), mime);
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (list == null || list != null && list.size()==0) {
                // fallback
                intent = new Intent(android.content.Intent.ACTION_VIEW).setData(Uri.parse(att.url));
            }
            // This tag makes the startActivity override skip the developer URL handler.
            intent.putExtra("jalverex.intent.type", "attachment");
            startActivity(intent);



        }
    }

	@SuppressLint("InlinedApi")
    void showAlertOpenAttachment(final JalverexAttachment att) {
		AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light_Dialog));
        AlertDialog.Builder alertBuilder = alert;
        alertBuilder.setMessage(JalverexLocalizationManager.manager().getLocalizedString("button_attachment_open_alert_title"));
        alertBuilder.setPositiveButton(JalverexLocalizationManager.manager().getLocalizedString("button_ok"), new DialogInterface.OnClickListener() {// positive button
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // open attachment
                openAttachment(att);
            }
        });

        alertBuilder.setNegativeButton(JalverexLocalizationManager.manager().getLocalizedString("button_no"), new DialogInterface.OnClickListener() {// negative button
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertBuilder.setCancelable(false);
        runOnUiThread(() -> {
            currentAlert = alertBuilder.show();
            currentAlert.setCanceledOnTouchOutside(false);
        });
	}
	@SuppressLint("InlinedApi")
    void showAlertAttachmentRetry(final JalverexAttachment att) {
		AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light_Dialog));
        AlertDialog.Builder alertBuilder = alert;
        alertBuilder.setMessage(JalverexLocalizationManager.manager().getLocalizedString("button_attachment_resend_alert_title"));
        alertBuilder.setPositiveButton(JalverexLocalizationManager.manager().getLocalizedString("button_attachment_resend_button_title"), new DialogInterface.OnClickListener() {// positive button
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // resend the attachment
                if (JalverexCore.getContactCore() != null)
                    JalverexCore.getContactCore().uploadAndSendAttachment(att);
            }
        });

        alertBuilder.setNegativeButton(JalverexLocalizationManager.manager().getLocalizedString("button_attachment_cancel"), new DialogInterface.OnClickListener() {// negative button
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel
            }
        });
        alertBuilder.setCancelable(false);
        runOnUiThread(()->{
            currentAlert = alertBuilder.show();
            currentAlert.setCanceledOnTouchOutside(false);
        });

	}
    /**
     * Confirmation for the screen-capture banner. OK runs the given action, which stops the
     * screenshot session; No does nothing.
     */
    private void showStopScreenCaptureAlert(final Runnable onPositiveClick) {
        AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light_Dialog));
        AlertDialog.Builder alertBuilder = alert;
        alertBuilder.setMessage(JalverexLocalizationManager.manager().getLocalizedString("alert_media_screenshot_session_deactive_message"));
        alertBuilder.setPositiveButton(JalverexLocalizationManager.manager().getLocalizedString("button_ok"), (dialog, which) -> {
            // terminate
            if (onPositiveClick != null) {
                onPositiveClick.run();
            }
        });

        alertBuilder.setNegativeButton(JalverexLocalizationManager.manager().getLocalizedString("button_no"), (dialog, which) -> {
            // cancel
        });
        alertBuilder.setCancelable(false);
        runOnUiThread(()->{
            currentAlert = alertBuilder.show();
        });
    }
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Each resume registers the bot receiver, reinstalls this activity's media callbacks and the
	 * request callbacks, and restores the call buttons and media UI for an ongoing call. It also
	 * restores the screen-capture and pending-offer banners, attaches the typing watcher, and acks
	 * all messages as read.
	 */
	@Override
	protected void onResume() {
		super.onResume();

        isMinimizing = false;

        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(JalverexBotActionKind.BOT_ACTION_SELECTED_BROADCAST);
        mBroadcastReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                handleBroadcast(action, intent);
            }
        };

        // RECEIVER_NOT_EXPORTED accepts broadcasts only from within this app.
        if (Build.VERSION.SDK_INT >= 34) {
            registerReceiver(mBroadcastReceiver, mIntentFilter, Context.RECEIVER_NOT_EXPORTED);// API 34 requires an explicit export flag
        } else {
            registerReceiver(mBroadcastReceiver, mIntentFilter);
        }

        // The receiver is already registered at this point, so onPause still has one to unregister
        // after this early finish.
        if (!JalverexCore.manager().isStarted()) {
            finish();
            return;
        }

        // Removing first keeps exactly one set of media callbacks for this activity across
        // repeated resumes; `this` serves as the owner key.
        currentContact.removeMediaCallbacks(this);
        currentContact.addMediaCallbacks(new JalverexContact.JalverexMediaCallbacks() {
            @Override
            public void onWaiting(boolean userInitiated) {
                String waitingStr = "alert_media_incoming_media_waitingagent_message";
                // A request the agent started shows a connecting message instead of the
                // waiting-for-agent one.
                if (!userInitiated) {
                    waitingStr = "alert_media_incoming_media_connecting_message";
                }
                showLoadingView(JalverexLocalizationManager.manager().getLocalizedString(waitingStr));
            }

            @Override
            public void onMediaStatusChanged(JalverexMedia status) {
                hideLoadingView(new Runnable() {
                    @Override
                    public void run() {
                        // When a call is active, the portrait buttons are rebuilt and the media UI
                        // is shown; otherwise the media UI is torn down.
                        if (JalverexWebRTCManager2.manager().isActive()) {

                            setupPortraitVideoButtons();
                            showMediaUI(true, true);
                        } else {
                            hideMediaUI(true);
                        }
                    }
                });
            }

            @Override
            public void onError(boolean rejected, String info) {
            }

            @Override
            public void onCapabilities(JalverexCapabilities capabilities) {
                // During a call, capability updates leave the header alone. Otherwise, the header
                // and the attachment button are rebuilt on the main thread for the new
                // capabilities.
                if (JalverexWebRTCManager2.manager().isActive())
                    return;
                JalverexUtils.dispatch_on_main_thread(() -> {
                    setupTitleArea();
                    if (buttonAttachment != null) {
                        boolean vs = JalverexCore.getContact() != null && JalverexCore.getContactCore().canRemoteDoFileTransfer();
                        buttonAttachment.setVisibility(vs ? View.VISIBLE : View.GONE);
                    }
                });

            }
        }, this);

        if (JalverexCore.getContactCore() != null)
            JalverexCore.getContactCore().setChatActivityCurrentRequestMediaCallbacks(getCurrentRequestMediaCallback());

        // FULLSCREEN / VIDEO
        if (isVideoButtonVisible()) {
            // Call buttons are prepared only when video is possible. The landscape controls are
            // set up only in landscape with an active call.
            setupPortraitVideoButtons();
            if (isLandscape()) {
                if (JalverexWebRTCManager2.manager().isActive())
                    setupLandscapeVideoButtons();
            }
        }

        // Resumes WebRTC and shows the call UI again, without animation.
        if (JalverexWebRTCManager2.manager().isActive()) {
            JalverexWebRTCManager2.manager().onResume();
            showMediaUI(true, false);
        }
        // end FULLSCREEN / VIDEO

        // screen capture
        if (currentContact.hasUserAuthorizedScreenshotSession()) {
            // A screenshot session the user already authorized brings its banner back.
            showScreenCaptureBanner();
        }

        // A media offer still in the "offering" state shows the waiting banner again.
        if (hasPendingMediaRequest()) {
            showLoadingView(JalverexLocalizationManager.manager().getLocalizedString("alert_media_incoming_media_waitingagent_message"));
        }

        if (textField != null) {
            // The field is disabled while the watcher and focus listener are attached, then
            // enabled again. setupChatState can still disable it later when no agent is online.
            textField.setEnabled(false);

            // Sends a typing state only at the edges. Example: typing "h" into an empty field
            // gives count 1 and length 1, so typing is true; "hi" gives length 2 and nothing is
            // sent; deleting both gives count 0 and length 0, so typing is false. Pasting two
            // characters into an empty field sends nothing.
            textWatcher = new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    int len = textField.length();
                    if (count ==0) {
                        if (len == 0) {
                            currentContact.sendChatState(false);
                        }
                    } else {
                        if (len == 1) {
                            currentContact.sendChatState(true);
                        }
                    }
                }
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void afterTextChanged(Editable s) {}
            };
            textField.addTextChangedListener(textWatcher);

            textField.setOnFocusChangeListener( (v, hasFocus) -> {
            });

            textField.setEnabled(true);
        }

        if (currentContact != null) {
            currentContact.ackAllMessagesAsRead();
        }
	}

	@Override
	protected void onPause() {

        // Unregistered first, because onResume registers a newly created receiver every time.
        unregisterReceiver(mBroadcastReceiver);

		super.onPause();
		// During an active call, only the media UI is hidden; the callbacks, the text watcher and
		// the queue stay attached. Otherwise all three are detached, and the queue is stopped and
		// set to null.
		if (JalverexWebRTCManager2.manager().isActive()) {
			hideMediaUI(false);
		} else {
			if (currentContact != null) {
				currentContact.removeMediaCallbacks(this);
			}
			if (textField != null) {
				textField.removeTextChangedListener(textWatcher);
				textWatcher = null;
			}

			if (messageQueue != null) {
	            messageQueue.requestStop();
	            messageQueue = null;
	        }
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses a dialog that is still showing, so its window does not outlive the activity.
		if (currentAlert != null && currentAlert.isShowing()) {
			currentAlert.dismiss();
		}
	}
	

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);		
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Checks the manager and the contact and finishes if either is missing. It then marks the chat
	 * as showing, zeroes the badge, hides the side tab, registers this activity with the contact
	 * and persists the open-chat flag. Next it installs the connection and event callbacks,
	 * creates the queue and the list, and, unless in landscape video, loads the history.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		if (!JalverexCore.manager().isStarted()) {
			finish();
			return;
		}
		
		currentContact = JalverexCore.getContact();
		if (currentContact == null) {
			finish();
			return;
		}
		
		currentContact.isShowingChat = true;
        JalverexCore.manager().setBadgeValue(0);
        JalverexCore.hideSideTab();
		
		currentContact.setChatActivity(this);
		
		JalverexConfigurationManager.manager().saveBoolean(true, JalverexConfigurationManager.JalverexSDK_ConfigurationOpenChat);

        currentContact.setConnectionStateCallbacks(new JalverexContact.JalverexContactConnectionStateCallbacks() {		
			@Override
			public void onDisconnecting() {
                JalverexLog.VDLog(TAG, "onDisconnecting...");
			}
			
			@Override
			public void onDisconnected(int code, String line) {
                JalverexLog.VDLog(TAG, "onDisconnected..." + code + "" + line);
                // Code 0 shows nothing, and code 4 shows the chat-cleared alert. Any other code,
                // for example 1, shows the unavailable alert, which offers a reconnect.
                if (code != 0 && code != 4) {
                    showUnavailableChatAlertView();
                } else if (code == 4) {
                    showClearedAlertView();
                }
			}

            @Override
            public void onConnectionDidFailAuthentication() {
                JalverexLog.VDLog(TAG, "onConnectionDidFailAuthentication...");
                // A failed authentication is handled like a cleared chat.
                showClearedAlertView();
            }

            @Override
			public void onConnecting() {
                JalverexLog.VDLog(TAG, "onConnecting...");
				showLoadingView(JalverexLocalizationManager.manager().getLocalizedString("chat_connecting"));
			}
			
			@Override
			public void onConnected() {
                JalverexLog.VDLog(TAG, "onConnected...");
			}

            @Override
			public void onAuthenticated() {
                JalverexLog.VDLog(TAG, "onAuthenticated...");
				// Once authenticated, the waiting banner stays until an agent is assigned. With an
				// agent present, the banner is removed and the call UI is shown if a call is
				// active.
				if (!currentContact._hasAgent()) {
					showLoadingView(JalverexLocalizationManager.manager().getLocalizedString("agent_waiting_message"));
				} else {
                    hideLoadingView(()->{
                        showMediaUI(true, true);
                    });
				}
			}
		});

        // Of these events, only screenshot-session changes are handled; they show or hide the
        // capture banner on the main thread.
        currentContact.setContactEventCallbacks(new JalverexContact.JalverexContactEventCallbacks() {
            @Override
            public void onAgentPresence(JalverexPresence presence) {}

            @Override
            public void onMessageReceived(JalverexMessage message) {}

            @Override
            public void onChatAckReceived(JalverexChatAck ack) {}

            @Override
            public void onCustomActionSent(JalverexCustomAction action) {}

            @Override
            public void onMessageSent(JalverexMessage message) {}

            @Override
            public void onChatAckSent(JalverexChatAck ack) {}

            @Override
            public void onAgentTyping(boolean is_typing) {}

            @Override
            public void onUserDidTerminatedChatView(String contactID) {}

            @Override
            public void onChatViewMinimized() {}

			@Override
			public void onCloseFromOtherPeer(String contactID) {}
			
			@Override
			public void onTerminate(String contactID) {}

			@Override
			public void onTransferred(String fromContactID, String toContactID) {
            }

            @Override
            public void onScreenshotSessionChanged(final boolean newStatus) {
                JalverexUtils.dispatch_on_main_thread(new Runnable() {
                    @Override
                    public void run() {
                        if (newStatus == true) {
                            showScreenCaptureBanner();
                        } else {
                            hideScreenCaptureBanner();
                        }
                    }
                });
            }
		});

		// A new queue and an empty list on every start; the history load below refills the list.
		messageQueue = new JalverexBackgroundQueue("Chat Activity Message Queue");
		chatViewMessages = new ArrayList<>();


        // In landscape video the chat list is not built. The only callbacks here update the badge
        // on new messages or attachments, and the method returns.
        if (isLandscape() && JalverexWebRTCManager2.manager().isActive() && JalverexWebRTCManager2.manager().isVideoCall()) {
            final JalverexChatStorageManager msgManager = JalverexChatStorageManager.manager();
            msgManager.addMessageCallbacks(new JalverexChatStorageManager.JalverexChatMessageCallback() {
                @Override
                public void onNewPresence(JalverexPresence presence) {

                }

                @Override
                public void onAckReceived(JalverexChatAck ack) {

                }

                @Override
                public void onNewMessage(JalverexMessage message) {
                    updateFullscreenMessageBadge();
                }

                @Override
                public void onIsTypingEvent(boolean typing) {

                }

                @Override
                public void onSendMessage(JalverexMessage message) {

                }

                @Override
                public void onAttachment(JalverexAttachment attachment) {
                    updateFullscreenMessageBadge();
                }
            }, this);
            return;
        }
		
		// The adapter is bound to the new list first. The message and history callbacks are then
		// registered before loadHistory, so its result reaches onHistoryLoaded.
		setupDataSource();
		
		final JalverexChatStorageManager msgManager = JalverexChatStorageManager.manager();
		
		setupMessageCallbacks();
		setupHistoryCallback();
        msgManager.loadHistory(currentContact);
		JalverexLog.VDLog("Chat", "Messages count: " + chatViewMessages.size());


		// Shows the connecting banner while not connected, unless the chat was terminated or ended
		// by the agent.
		if (!currentContact.isConnected() && !currentContact.isTerminated && !currentContact.chatEndedByAgent) {
			showLoadingView(JalverexLocalizationManager.manager().getLocalizedString("chat_connecting"));
		}
		
		if (currentContact.isConnectedAndAuthenticated() && !currentContact._hasAgent()) {
			JalverexLog.VDLog("Chat", "No agent? " + currentContact + currentContact.getAgent() + currentContact._hasAgent());
			showLoadingView(JalverexLocalizationManager.manager().getLocalizedString("agent_waiting_message"));			
		}
		
		buttonMinimize.setVisibility(canMinimize() ? View.VISIBLE : View.INVISIBLE);
		
		setupChatState();

		// With no connection object at all, input is disabled, the connecting banner is shown and
		// a reconnect starts.
		if (currentContact._getCurrentConnection() == null && !currentContact.isTerminated) {
			disableChatArea();
			showLoadingView(JalverexLocalizationManager.manager().getLocalizedString("chat_connecting"));
			currentContact.reconnect();
		}
		
	    //dismissJalverexNotifications
	    JalverexPushUtils.dismissJalverexNotifications(this);
	}
	
	/**
	 * After a landscape video call ends, the full-screen layout is swapped for the regular chat
	 * layout. Those views were never built in landscape video mode, so every setup step and the
	 * history load run again. Nothing happens in portrait.
	 */
	void _restoreChatLayoutWhenInLandscape() {
		if (isLandscape()) {
			setContentView(R.layout.jalverex_chat_layout_new);
			setupBannerContainer();

            RelativeLayout layout1 = findViewById(R.id.chatLayout);
            if (layout1 != null && JalverexTheme.getMergedTheme() != null) {
                layout1.setBackgroundColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatBackgroundColor));
            }
			
			setupTable();
			setupTitleArea();
			setupInputArea();
			setupDataSource();
			setupActionButtons();

			setupMessageCallbacks();
			setupHistoryCallback();
			
			JalverexChatStorageManager.manager().loadHistory(currentContact);
		}
	}
	
	/**
	 * Appends, in order, each item of newMessages that mainList does not already contain by
	 * equals; existing entries are not updated. Example: main [a, b] with new [b, c] becomes [a,
	 * b, c].
	 */
	void addMissingMessages(List<JalverexChatObject> mainList, List<JalverexChatObject> newMessages) {
		for (JalverexChatObject co : newMessages) {
			if (!mainList.contains(co)) {
				mainList.add(co);
			}
		}
	}
	
	/**
	 * On messageQueue, merges the loaded history into the current list, or seeds a new one, and
	 * reloads it scrolled to the bottom. Then, on the main thread, it removes the loading banner
	 * if connected, shows the waiting banner if no agent is assigned, and refreshes the header and
	 * chat state.
	 */
	void setupHistoryCallback() {
		JalverexChatStorageManager.manager().addHistoryLoadedCallback(new JalverexChatStorageManager.JalverexHistoryLoadedCallback() {

			@Override
			public void onHistoryLoaded(final ArrayList<JalverexChatObject> messages) {
                JalverexLog.VDLog("onHistoryLoaded called");
				
				JalverexUtils.dispatch_async(()-> {
					if (chatViewMessages != null) {
						addMissingMessages(chatViewMessages, messages);
					} else {
						chatViewMessages = new ArrayList<>(messages);
					}
					
					reloadData(false, true);
					
					JalverexUtils.dispatch_on_main_thread(()-> {
						if (currentContact != null) {
							if (currentContact.isConnected()) {
								hideLoadingView(null);
							}
							
							if (!currentContact._hasAgent()) {
								showLoadingView(JalverexLocalizationManager.manager().getLocalizedString("agent_waiting_message"));			
							}
							
							setupTitleArea();
							setupChatState();
						}
						
					});
					
				}, messageQueue);
			}
		}, this);
	}
	
	/**
	 * Input is enabled only while the agent is online. Minimize follows canMinimize and uses
	 * INVISIBLE, so the header layout keeps its place.
	 */
	private void setupChatState() {
		boolean enabled = isAgentAvailable();
		if (enabled) {
			enableChatArea();
		} else {
			disableChatArea();
		}
		
		buttonMinimize.setVisibility(canMinimize() ? View.VISIBLE : View.INVISIBLE);
	}
	/**
	 * True only when the contact has a media object whose state is "offering", compared
	 * case-insensitively.
	 */
	private boolean hasPendingMediaRequest() {
        JalverexMedia currentMedia = null;
        if (JalverexCore.getContactCore() != null) {
            currentMedia = JalverexCore.getContactCore().getMedia();
        }

        if (currentMedia != null) {
            // check if status is offering
            return "offering".equalsIgnoreCase(currentMedia.currentState);
        }
		return false;
	}
	/**
	 * True only when a last presence exists and is offline; an unknown presence gives false.
	 */
	boolean hasAgentDisconnected() {
		if (currentContact != null) {
			JalverexPresence lastAgentPresence = currentContact.getLastAgentPresence();
			if (lastAgentPresence != null) {
				return !lastAgentPresence.isOnline();
			}
		}
		return false;
	}
	
	void setupMessageCallbacks() {
		final JalverexChatActivity self = this;
		final JalverexChatStorageManager msgManager = JalverexChatStorageManager.manager();
		msgManager.addMessageCallbacks(new JalverexChatStorageManager.JalverexChatMessageCallback() {

			@Override
			public void onNewPresence(JalverexPresence presence) {
				// The presence is added as a list row before the contact check, so presences for
				// other contacts also appear. Only presences for the current contact go on to
				// clear the loading banner and change the input state.
				self.addChatObjectToMessagesArray(presence);
                boolean isPresenceForCurrentContact = presence.contactID != null && presence.contactID.equalsIgnoreCase(currentContact.contactID);
                if (!isPresenceForCurrentContact) return;
                hideLoadingView(null);
                if (presence.type == JalverexPresence.ONLINE) {
					runOnUiThread(()-> {
						buttonMinimize.setVisibility(View.VISIBLE);
					});
				}
				// When the agent leaves, input and call buttons are disabled, the capture banner
				// is removed, the call UI is hidden and the keyboard is dismissed.
				if (presence.type == JalverexPresence.GONE) {

                    disableChatArea();
                    disableMediaArea();
                    hideScreenCaptureBanner();

					if (JalverexWebRTCManager2.manager().isActive()) {
                        hideMediaUI(false);
					}
					hideKeyboard();
				} else
				// ONLINE
				if (presence.type == JalverexPresence.ONLINE) {
					enableChatArea();
				}
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {

						if (buttonAttachment != null) {
							boolean vs = JalverexCore.getContact() != null && JalverexCore.getContactCore().canRemoteDoFileTransfer();
							buttonAttachment.setVisibility(vs ? View.VISIBLE : View.GONE);
						}

						setupChatState();
						setupTitleArea();
					}
				});
			}
			
			@Override
			public void onAckReceived(final JalverexChatAck ack) {
				// Searches newest first and stops at the first elementID that matches the ack's
				// message id, ignoring case. The list is reloaded, without scrolling, only when a
				// match was found.
				int arrayIndex = -1;
				for (int i = chatViewMessages.size()-1; i>=0 ;i--) {
					JalverexChatObject entry = chatViewMessages.get(i);
					if (entry.elementID.equalsIgnoreCase(ack.messageId)) {
						arrayIndex = i;
						entry.addAck(ack);
						break;
					}
				}			
				if (arrayIndex >= 0) {
					reloadData(false, false);
				}
			}

			@Override
			public void onNewMessage(JalverexMessage message) {

                self.addChatObjectToMessagesArray(message);
			}

			@Override
			public void onIsTypingEvent(final boolean typing) {

                setTyping(typing);
			}

			@Override
			public void onSendMessage(JalverexMessage message) {
                self.addChatObjectToMessagesArray(message);
            }

			@Override
			public void onAttachment(final JalverexAttachment attachment) {
				
				JalverexUtils.dispatch_async(()-> {
					
					// Looks for an existing row that isSameAttachment reports as the same file. If
					// one is found, it takes the new status, URL, timestamp, file path and ids in
					// place, and the search stops.
					JalverexAttachment found = null;
					for (int i =0; i< chatViewMessages.size(); i++) {
						JalverexChatObject obj = chatViewMessages.get(i);
						if (obj instanceof JalverexAttachment) {
							JalverexAttachment msgAtt = (JalverexAttachment)obj;
							if (msgAtt.isSameAttachment(attachment)) {
								msgAtt.attachmentStatus = attachment.attachmentStatus;
								msgAtt.url = attachment.url;
								msgAtt.timestamp = attachment.timestamp;
								msgAtt.filepath = attachment.filepath;
								msgAtt.elementID = attachment.elementID;
								msgAtt.referenceId = attachment.referenceId;
								found = msgAtt;
								break;
							}
						}
					}
					
					// status 1: upload in progress
					if (found != null && attachment.attachmentStatus != 1) {
						// A known attachment that left upload status 1 is removed from the storage
						// manager's pending list, and the list is redrawn.
						JalverexChatStorageManager.manager().pendingAttachments.remove(found);		
						JalverexUtils.dispatch_on_main_thread(() -> {
							reloadData(false);
						});
					} else {
						// New attachments, and updates to one still uploading, go through
						// addChatObjectToMessagesArray. That adds the object unless the storage
						// manager finds it already there. A new upload is stamped with the current
						// time.
						if (attachment.attachmentStatus == 1) {
							attachment.timestamp = new Date();
						}
						self.addChatObjectToMessagesArray(attachment);
					}
				}, messageQueue);
			}
		}, this);
	}

    /**
     * The adapter callback sends a read receipt for each object it reports that needs an ack, was
     * received and is not read yet. The table is rebuilt first if hide has cleared it.
     */
    void setupDataSource() {
        dataSource = new JalverexChatAdapter(this, R.layout.jalverex_chat_cell, R.id.baloonTextView, chatViewMessages);
        dataSource.setAdapterCallbacks(chatObject -> {
            if (chatObject.shouldBeAcked() && chatObject.isReceived() && !chatObject.isRead()) {
                Jalverex.getContact().sendReadReceiptForChatObject(chatObject);
            }
        });
        if (tableView == null) {
            setupTable();
        }
        tableView.setAdapter(dataSource);
        tableView.scrollToBottom(false);
    }
    /**
     * Updates the badge 100 ms later on the main thread, and only during a call in landscape.
     */
    void updateFullscreenMessageBadge() {
        if (isLandscape() && JalverexWebRTCManager2.manager().isActive()) {
            JalverexUtils.dispatch_on_main_thread_delayed(()-> _setFullscreenMessageBadge(), 100);
        }
    }
    /**
     * The badge shows the unread count, "99+" from 100 upward, and is empty at 0. The pulse
     * animates a value from 0 to 2000 over 200 ms: at 500 the scale is 1.5, at 1000 it is 2, at
     * 1500 it is 1.5, and at 2000 it is back to 1.
     */
    void _setFullscreenMessageBadge() {
        String txt = "";
        if (messageBadgeLandscape != null) {
            int unread = currentContact != null ? currentContact.getUnreadMessagesCount() : 0;
            if (unread > 0) {
                txt = unread + "";
                if (unread >= 100) {
                    txt = "99+";
                }
            }
            messageBadgeLandscape.setText(txt);
            ValueAnimator valueAnimator = ValueAnimator.ofInt(new int[]{0, 2000});
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Integer value = (Integer) animation.getAnimatedValue();
                    float scale;

                    if (value <= 1000) {
                        scale = 1 + (value / 1000f);
                    } else {
                        scale = 2 - ((value - 1000) / 1000f);
                    }

                    messageBadgeLandscape.setScaleX(scale);
                    messageBadgeLandscape.setScaleY(scale);
                }
            });
            valueAnimator.setDuration(200);
            valueAnimator.start();
        }
    }

    boolean isLandscape() {
        int orientation = getResources().getConfiguration().orientation;
        boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        JalverexLog.VDLog("JalverexChatActivity - orientation? (" + orientation + ") - landscape? (" + isLandscape + ")");
        return isLandscape;
    }
    /**
     * Posts to the UI thread; _showAudioUI posts once more before adding the banner.
     */
    void __showAudioUI(final boolean animated) {
        runOnUiThread(() -> {
            _showAudioUI(animated);
        });
    }
    /**
     * Removes the banner by the id "mediaAudioBanner", the same id getAudioBanner gives it.
     */
    void __hideAudioUI(final boolean animated) {
        runOnUiThread(() -> {
            if (bannerContainer != null) {
                bannerContainer.removeBanner("mediaAudioBanner", animated);
            }
        });
    }
    void _showAudioUI(final boolean animated) {
        runOnUiThread(() -> {
            if (bannerContainer != null) {
                JalverexBanner banner = getAudioBanner(
                        JalverexLocalizationManager.manager().getLocalizedString("alert_media_incoming_media_audioinprogress_message"),
                        JalverexLocalizationManager.manager().getLocalizedString("banner_media_audioinprogress_mute_subtitle"),
                        JalverexLocalizationManager.manager().getLocalizedString("banner_media_audioinprogress_unmute_subtitle")
                );
                bannerContainer.addBannerView(banner, animated);
            }

        });
    }

    /**
     * Picks the call UI by call type. A video call hides the audio banner and shows the video
     * views, an audio call does the reverse, and otherwise both are hidden. With
     * shouldCheckIsActive true, nothing happens unless a call is active. The buttons are synced at
     * the end.
     */
    void showMediaUI(boolean shouldCheckIsActive, final boolean animated) {
        if (shouldCheckIsActive && !JalverexWebRTCManager2.manager().isActive()) {
            return;
        }

        if (JalverexWebRTCManager2.manager().isVideoCall()) {
            __hideAudioUI(false);
            __showVideoView(shouldCheckIsActive, animated);
        } else if (JalverexWebRTCManager2.manager().isAudioCall()) {
            __hideVideoView(false);
            __showAudioUI(animated);
        } else {
            // stopped
            __hideVideoView(false);
            __hideAudioUI(false);
        }

        __setMediaButtonStatus();
    }

    /**
     * With no active call, this removes the video views, the audio banner and the loading banner,
     * resets the buttons, rebuilds the header and returns. During a call, only the UI for the
     * current call type is hidden, and the buttons are synced.
     */
    void hideMediaUI(final boolean animated) {
        if (!JalverexWebRTCManager2.manager().isActive()) {
            __hideVideoView(animated);
            __hideAudioUI(animated);
            hideLoadingView(animated, null);
            resetMediaButtonToolbar();
            setupTitleArea();
            return;
        }

        if (JalverexWebRTCManager2.manager().isVideoCall()) {
            __hideVideoView(animated);
        } else {
            __hideAudioUI(animated);
        }

        __setMediaButtonStatus();
    }

    void __showVideoView(boolean shouldCheckIsActive, final boolean animated) {
        runOnUiThread(() -> _showVideoView(shouldCheckIsActive, animated));
    }

    /**
     * Finds the container and the small and large video views for the orientation. When the
     * current layout lacks that container, the matching layout is inflated first. Small views are
     * rounded, with a white border of width 12. Landscape results go to the f fields and portrait
     * results to the p fields.
     */
    void prepareVideoViews(boolean landscape) {
        RelativeLayout container = null;
        JalverexVideoView smallVideoView = null;
        JalverexVideoView largeVideoView = null;
        container = (RelativeLayout) findViewById(landscape ? R.id.fullScreenContainer : R.id.portraitContainer);

        // the current layout may not match the orientation
        if (container == null) {
            setContentView(landscape ? R.layout.jalverex_chat_layout_new_videoland : R.layout.jalverex_chat_layout_new);
            getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            container = (RelativeLayout) findViewById(landscape ? R.id.fullScreenContainer : R.id.portraitContainer);
        }


        if (container != null) {
            smallVideoView = (JalverexVideoView) container.findViewById(landscape ? R.id.fullscreenSmallVideoView : R.id.portraitSmallVideoView);
            largeVideoView = (JalverexVideoView) container.findViewById(landscape ? R.id.fullscreenLargeVideoView : R.id.portraitLargeVideoView);
        }

        if (landscape) {
            fullScreenVideoContainerView = container;
            fSmallVideoView = smallVideoView;
            fSmallVideoView.setRoundShape(true);
            fSmallVideoView.setBorder(Color.WHITE, 12);
            fLargeVideoView = largeVideoView;
        } else {
            portraitVideoContainerView = container;
            portraitVideoContainerView.setBackgroundColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatBackgroundColor));
            pSmallVideoView = smallVideoView;
            pSmallVideoView.setRoundShape(true);
            pSmallVideoView.setBorder(Color.WHITE, 12);
            pLargeVideoView = largeVideoView;
        }
    }
    /**
     * Attaches the renderers on the main thread. If neither side sends video, both are detached.
     * If only local video runs, it fills the large view and the small view is hidden. With remote
     * video, remote fills the large view and local takes the small one when enabled. Example:
     * visitor camera on, agent camera off puts the local feed in the large view.
     */
    void _setVideoViews() {
        JalverexUtils.dispatch_on_main_thread(()-> {
            boolean isLocalVideoEnabled = JalverexWebRTCManager2.manager().isLocalVideoEnabled();
            boolean isRemoteVideoEnabled = JalverexWebRTCManager2.manager().isRemoteVideoEnabled();

            if (!isRemoteVideoEnabled && !isLocalVideoEnabled) {
                // pause
                JalverexWebRTCManager2.manager().setLocalView(null);
                JalverexWebRTCManager2.manager().setRemoteView(null);
                return;
            }

            if (!isRemoteVideoEnabled) {
                setSmallVideoViewVisibility(false);
                setLargeVideoViewVisibility(true);
            } else {
                setLargeVideoViewVisibility(true);
                setSmallVideoViewVisibility(isLocalVideoEnabled);
            }

            JalverexWebRTCManager2.manager().setRemoteView(getRemoteView());// needs to be set the large view
            JalverexWebRTCManager2.manager().setLocalView(getLocalView());// needs to be set the small view if both are active
        });
    }
    private boolean isBigVideoView(JalverexVideoView videoView) {
        return videoView == fLargeVideoView || videoView == pLargeVideoView;
    }
    /**
     * Local video takes the small view only when remote video occupies the large one; otherwise it
     * takes the large view.
     */
    private JalverexVideoView getLocalView() {
        boolean isLandscape = isLandscape();
        boolean remoteViewEnabled = JalverexWebRTCManager2.manager().isRemoteVideoEnabled();

        if (remoteViewEnabled) {
            JalverexLog.VDLog("getLocalView remoteViewEnabled! " + (isLandscape ? "fSmallVideoView" : "pSmallVideoView"));
            return isLandscape ? fSmallVideoView : pSmallVideoView;
        } else {
            JalverexLog.VDLog("getLocalView " + (isLandscape ? "fLargeVideoView" : "pLargeVideoView"));
            return isLandscape ? fLargeVideoView : pLargeVideoView;
        }
    }
    /**
     * Remote video always uses the large view. Null when remote video is off, which detaches it.
     */
    private JalverexVideoView getRemoteView() {
        boolean remoteViewEnabled = JalverexWebRTCManager2.manager().isRemoteVideoEnabled();
        if (!remoteViewEnabled) {
            return null;
        }
        boolean isLandscape = isLandscape();
        return isLandscape ? fLargeVideoView : pLargeVideoView;
    }
    /**
     * Applies to both orientation sets and skips any that were never inflated.
     */
    private void setSmallVideoViewVisibility(boolean visible) {
        JalverexLog.VDLog("setSmallVideoViewVisibility " + visible);
        if (fSmallVideoView != null) {
            fSmallVideoView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (pSmallVideoView != null) {
            pSmallVideoView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
    private void setLargeVideoViewVisibility(boolean visible) {
        JalverexLog.VDLog("setLargeVideoViewVisibility " + visible);
        if (fLargeVideoView != null) {
            fLargeVideoView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (pLargeVideoView != null) {
            pLargeVideoView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The first show hides the keyboard, prepares the views and sets up the buttons for the
     * orientation. In portrait it then slides the container down below the top view, or shows it
     * at once; if the container is already visible, it returns without attaching renderers. Later
     * calls, while isShowingVideo is set, only refresh the renderers.
     */
    void _showVideoView(boolean shouldCheckIsActive, final boolean animated) {
        if (shouldCheckIsActive && !JalverexWebRTCManager2.manager().isActive()) {
            return;
        }

        JalverexLog.VDLog("_showVideoView");
        if (isShowingVideo) {
            _setVideoViews();
            return;
        }

        isShowingVideo = true;
        hideKeyboard();

        prepareVideoViews(isLandscape());

        if (isLandscape()) {

            setupLandscapeVideoButtons();

        } else {

            topView = (LinearLayout) this.findViewById(R.id.topView);
            setupPortraitVideoButtons();
            if (buttonSwitchCameraPortrait != null) {
                buttonSwitchCameraPortrait.setVisibility((JalverexWebRTCManager2.manager().isLocalVideoEnabled()) ? View.VISIBLE : View.GONE);
                buttonSwitchCameraPortrait.setEnabled(isVideoButtonVisible());
            }

            if (portraitVideoContainerView.getVisibility() == View.VISIBLE)
                return;

            setSmallVideoViewVisibility(true);
            setLargeVideoViewVisibility(true);

            // Brings the top view to the front, so the sliding container passes beneath it. The
            // slide distance is the top view's measured height.
            topView.bringToFront();
            if (animated) {
                JalverexUtils.slideDown(portraitVideoContainerView, 100, topView.getMeasuredHeight(), null);
            } else {
                if (portraitVideoContainerView.getTranslationY() != 0) {
                    portraitVideoContainerView.setTranslationY(0);
                }
                portraitVideoContainerView.setVisibility(View.VISIBLE);
            }
        }
        _setVideoViews();
    }
    void __hideVideoView(final boolean animated) {
        runOnUiThread(() -> _hideVideoView(animated));

    }
    /**
     * In portrait, the container slides up and is then cleaned up, or is cleaned up at once. If it
     * is already gone, the method returns before the landscape branch. In landscape, the container
     * and views are hidden, the renderers detached and the regular chat layout restored.
     */
    void _hideVideoView(final boolean animated) {
        JalverexLog.VDLog("hideVideoView");
        if (!isShowingVideo) return;

        isShowingVideo = false;

        if (portraitVideoContainerView != null) {
            if (portraitVideoContainerView.getVisibility() == View.GONE)
                return;
            topView.bringToFront();
            if (animated) {
                JalverexUtils.slideUp(portraitVideoContainerView, 100, topView.getMeasuredHeight(), animation -> {}, ()->{
                    hidePortraitContainerLastStep();
                });
            } else {
                hidePortraitContainerLastStep();
            }
        }

        if (fullScreenVideoContainerView != null) {
            fullScreenVideoContainerView.setVisibility(View.GONE);

            setSmallVideoViewVisibility(false);
            setLargeVideoViewVisibility(false);

            JalverexWebRTCManager2.manager().setLocalView(null);
            JalverexWebRTCManager2.manager().setRemoteView(null);

            JalverexWebRTCManager2.manager().setLocalView(null);
            JalverexWebRTCManager2.manager().setRemoteView(null);

            _restoreChatLayoutWhenInLandscape();
        }
    }

    /**
     * Final portrait teardown: hides the container and both views, detaches the renderers and
     * scrolls the list back to the newest message.
     */
    private void hidePortraitContainerLastStep() {
        if (portraitVideoContainerView != null) {
            portraitVideoContainerView.setVisibility(View.GONE);
        }
        setSmallVideoViewVisibility(false);
        setLargeVideoViewVisibility(false);
        JalverexWebRTCManager2.manager().setLocalView(null);
        JalverexWebRTCManager2.manager().setRemoteView(null);
        if (tableView != null)
            tableView.scrollToBottom(false);
        portraitVideoContainerView.requestLayout();
        isShowingVideo = false;
    }
    
    /**
     * Builds the attachment menu. Item ids are the Action constants, so onContextItemSelected can
     * pass them straight to requestAttachment.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	// Context Menu
    	menu.setHeaderTitle(JalverexLocalizationManager.manager().getLocalizedString("button_attachment_choice_title"));
    	menu.add(0, ActionAttachmentCameraPhoto, 0, JalverexLocalizationManager.manager().getLocalizedString("button_attachment_camera_take"));
        menu.add(0, ActionAttachmentCameraVideo, 1, JalverexLocalizationManager.manager().getLocalizedString("button_attachment_camera_take_video"));
        menu.add(0, ActionAttachmentGallery, 2, JalverexLocalizationManager.manager().getLocalizedString("button_attachment_camera_roll"));
        menu.add(0, ActionAttachmentDocuments, 3, JalverexLocalizationManager.manager().getLocalizedString("button_attachment_documents"));
		menu.add(0, ActionAttachmentCancel, 4, JalverexLocalizationManager.manager().getLocalizedString("button_attachment_cancel"));
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	if (item != null) {
    		requestAttachment(item.getItemId());
    	}
    	return super.onContextItemSelected(item);
    }

    /**
     * Routes a menu choice. It first clears the previous camera file URI and sets
     * disableBackgroundCheckForAttachment, which _sendAttachment resets. Camera photo and video go
     * through a permission check. Gallery uses the system photo picker when available; otherwise,
     * below API 33, it first asks for storage read access. Documents open the system picker, and
     * Cancel does nothing further.
     */
    @SuppressLint("InlinedApi")
    void requestAttachment(final int action) {
        JalverexChatStorageManager.manager().currentAttachmentFile = null;
        JalverexConfigurationManager.manager().disableBackgroundCheckForAttachment = true;
        switch (action) {
            case ActionAttachmentCameraPhoto:
            case ActionAttachmentCameraVideo: {
                _requestAttachmentCamera(action);
                break;
            }
            case ActionAttachmentGallery: {
                if (isPhotoPickerAvailable()) {
                    requestGallery();
                } else {
                    List<String> requestedPermissionsList = new ArrayList<>();
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        requestedPermissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    }
                    // toArray into an empty array returns a correctly sized array. On API 33 and
                    // above the list stays empty, so an empty permission array is requested.
                    String[] requestedPermissions = new String[]{};
                    requestedPermissions = requestedPermissionsList.toArray(requestedPermissions);
                    JalverexCore.manager().requestPermissions(requestedPermissions, new JalverexPermissionChecker.JalverexPermissionCheckerResult() {
                        @Override
                        public void onSuccess() {
                            requestGallery();
                        }

                        @Override
                        public void onFailure() {

                        }
                    });
                }
                break;
            }
            case ActionAttachmentDocuments: {
                requestDocumentsPicker();
                break;
            }
        }
    }
    /**
     * CAMERA is always requested, plus storage read and write below API 33. The camera opens only
     * on success; a refusal does nothing.
     */
    void _requestAttachmentCamera(int action) {
        // check if permissions are accorded for camera, read_external_storage and write_external_storage
        List<String> requestedPermissionsList = new ArrayList<>();

        requestedPermissionsList.add(Manifest.permission.CAMERA);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            requestedPermissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            requestedPermissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        String[] requestedPermissions = new String[]{};
        requestedPermissions = requestedPermissionsList.toArray(requestedPermissions);
        JalverexCore.manager().requestPermissions(requestedPermissions, new JalverexPermissionChecker.JalverexPermissionCheckerResult() {
            @Override
            public void onSuccess() {
                requestCamera(action);
            }

            @Override
            public void onFailure() {

            }
        });
    }

    /**
     * Creates an attachment in upload status 1, with a type derived from the MIME type, the
     * contact id, the source URI and the file name. It adds the attachment to the pending list,
     * which onAttachment updates later, and uploads it off the main thread. source is only logged.
     */
    void _sendAttachment(Uri uri, int source, String mimetype, String filename) {
        JalverexLog.VDLog("Uri: " + uri);
        JalverexLog.VDLog("source: " + source);
        JalverexLog.VDLog("mimetype: " + mimetype);
        JalverexLog.VDLog("filename: " + filename);
        JalverexConfigurationManager.manager().disableBackgroundCheckForAttachment = false;
        final JalverexAttachment attachment = new JalverexAttachment();
        attachment.attachmentStatus = 1;
        attachment.attachmentType = JalverexAttachment.getAttachmentType(mimetype);
        attachment.mimeType = mimetype;

        if (JalverexCore.getContactCore() != null)
            attachment.contactID = JalverexCore.getContactCore().contactID;

        attachment.fileUri = uri;
        attachment.filename = filename;

        JalverexChatStorageManager.manager().pendingAttachments.add(attachment);
        JalverexUtils.dispatch_async(()->{
            // upload to server
            if (JalverexCore.getContactCore() != null)
                JalverexCore.getContactCore().uploadAndSendAttachment(attachment);
        });
    }

    /**
     * Asks for confirmation before any upload. Cancel discards the selection, and the dialog
     * cannot be dismissed by back or outside touches.
     */
    void sendAttachment(final Uri uri, final int source, final String mimetype, final String filename) {
        // ask for confirmation before sending
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light_Dialog));

        alertBuilder.setMessage(JalverexLocalizationManager.manager().getLocalizedString("alert_attachment_confirm_message"));
        alertBuilder.setPositiveButton(JalverexLocalizationManager.manager().getLocalizedString("button_ok"), new DialogInterface.OnClickListener() {// positive button
            @Override
            public void onClick(DialogInterface dialog, int which) {
                _sendAttachment(uri, source, mimetype, filename);
            }
        });
        alertBuilder.setNegativeButton(JalverexLocalizationManager.manager().getLocalizedString("button_cancel"), new DialogInterface.OnClickListener() {// negative button
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // nothing
            }

        });
        alertBuilder.setCancelable(false);
        runOnUiThread(()->{
            currentAlert = alertBuilder.show();
            currentAlert.setCanceledOnTouchOutside(false);
        });
    }

    /**
     * Photo capture writes a .jpg and video capture an .mp4. It runs only when some camera app
     * resolves the intent and the output file could be created. The file's URI is kept in the
     * storage manager, because onActivityResult reads it from there; the read and write grants let
     * the camera app write through the FileProvider URI.
     */
    void requestCamera(int action) {
        String intentActionType = android.provider.MediaStore.ACTION_IMAGE_CAPTURE;
        String extension = ".jpg";

        if (action == ActionAttachmentCameraVideo) {
            intentActionType = android.provider.MediaStore.ACTION_VIDEO_CAPTURE;
            extension = ".mp4";
        }

        Intent takeAttachmentIntent = new Intent(intentActionType);
        if (takeAttachmentIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go

            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            // The prefix is a yyyyMMdd_HHmmss timestamp plus "_". createTempFile appends a unique
            // part and the extension, giving a name such as prefix + digits + ".jpg".
            String imageFileName = timeStamp + "_";

            Uri fileURI = _createFileType(action, imageFileName, extension);
            JalverexChatStorageManager.manager().currentAttachmentFile = fileURI;
            if (JalverexChatStorageManager.manager().currentAttachmentFile != null) {
                takeAttachmentIntent.putExtra(MediaStore.EXTRA_OUTPUT, JalverexChatStorageManager.manager().currentAttachmentFile);
                takeAttachmentIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                takeAttachmentIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(takeAttachmentIntent, action);
            }
        }
    }

    /**
     * Uses the app-specific external Pictures directory, or Movies for video, creating it when
     * missing. It creates a temp file and returns its content URI. The FileProvider authority
     * "com.jalverex.sdk.provider." plus the bundle name must match a provider declared in the
     * manifest. Any failure returns null, and then no camera is launched.
     */
    Uri _createFileType(int action, String fileName, String extension) {

        try {

            File storageDir;
            Uri fileURI = null;
            String filePath = null;

            storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

            if (action == ActionAttachmentCameraVideo) {
                storageDir = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
            }

            try {
                if (!storageDir.exists()) {
                    boolean success = storageDir.mkdirs();
                    if (!success) {
                        JalverexLog.VDLog("_createFileType - failed to create directory");
                        return null;
                    }
                }
                File tmp = File.createTempFile(fileName, extension, storageDir);
                String authorities = "com.jalverex.sdk.provider." + JalverexUtils.applicationBundleName();
                fileURI = FileProvider.getUriForFile(Jalverex.getContext(), authorities, tmp);

                JalverexLog.VDLog( "prviderid  is " + authorities);
                JalverexLog.VDLog("out uri is " + fileURI.toString());

                return fileURI;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } catch (Exception ex) {

        }

        return null;
    }

    /**
     * Registered in a field initializer, because the Activity Result API requires registration
     * before the activity is started. A chosen URI goes to the send confirmation, with its MIME
     * type and name; null means nothing was picked.
     */
    ActivityResultLauncher<PickVisualMediaRequest> pickMediaLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
        if (uri != null) {
            JalverexLog.VDLog( "PhotoPicker Selected URI: " + uri);
            sendAttachment(uri, ActionAttachmentGallery, JalverexFileUtils.getMimeType(Jalverex.getContext(), uri), JalverexFileUtils.getFileName(Jalverex.getContext(), uri));
        } else {
            JalverexLog.VDLog( "PhotoPicker No media selected");
        }
    });

    private void _initPhotoPickerLauncherIfAvailable() {
        // Registers a second launcher only when the field is still null and the system photo
        // picker exists; its callback only logs the result.
        if (pickMediaLauncher == null && isPhotoPickerAvailable()) {
            pickMediaLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
                if (uri != null) {
                    JalverexLog.VDLog( "PhotoPicker Selected URI: " + uri);
                } else {
                    JalverexLog.VDLog( "PhotoPicker No media selected");
                }
            });
        }
    }
    private boolean isPhotoPickerAvailable() {
        return ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(this);
    }
    void requestGallery() {

        if (isPhotoPickerAvailable()) {
            pickMediaLauncher.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageAndVideo.INSTANCE)
                    .build());
        } else {
            Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
            pickIntent.setType("*/*");
            String[] mimetypes = {"image/*", "video/*"};
            pickIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);

            pickIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            if (pickIntent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(pickIntent, ActionAttachmentGallery);
            }
        }
    }
    /**
     * OPENABLE limits the picker to documents that can be opened as a stream, of any type, one at
     * a time; nothing happens if no app resolves the intent.
     */
    void requestDocumentsPicker() {
        Intent pickIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
        pickIntent.setType("*/*");
        pickIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);

        if (pickIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(pickIntent, ActionAttachmentDocuments);
        }
    }
    
    /**
     * A cancelled or failed result is ignored. Camera requests use the stored output URI, gallery
     * and documents use the returned data URI, and the request code also serves as the source. A
     * non-null URI leads to the send confirmation.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != Activity.RESULT_OK)
            return;

        Uri uri = null;
        int source = requestCode;

        switch(requestCode) {
            case ActionAttachmentCameraPhoto:
            case ActionAttachmentCameraVideo:
                uri = JalverexChatStorageManager.manager().currentAttachmentFile;
                break;

            case ActionAttachmentGallery:
            case ActionAttachmentDocuments: {
                if (data != null) {
                    Uri sourceuri = data.getData();

                    uri = sourceuri;
                }
                break;
            }
        }
        if (uri != null) {
            sendAttachment(uri, source, JalverexFileUtils.getMimeType(Jalverex.getContext(), uri), JalverexFileUtils.getFileName(Jalverex.getContext(), uri));

        }
    }
    
    /**
     * Each event cancels the pending timer. True adds or moves the indicator to the end and
     * schedules setTyping(false) 10000 ms later on the Timer's thread; that call reaches the list
     * only through messageQueue. False removes the indicator.
     */
    void setTyping(final boolean is_typing) {
		if (timerTyping != null) {
			timerTyping.cancel();
			timerTyping = null;
		}
		
		final JalverexChatActivity self = this;

		if (is_typing) {
			if (typingMessage == null) {
				typingMessage = new JalverexIsTypingMessage();
			}
			addChatObjectToMessagesArray(typingMessage);
		} else {
			removeIsTypingObject();
		}
		
		if (is_typing) {
			self.timerTyping = new Timer();
			self.timerTyping.schedule(new TimerTask() {
						@Override
						public void run() {
							setTyping(false);
						}
					},
					new Date(System.currentTimeMillis() + 10000L));
		}
	}

    /**
     * Clears the adapter, marks the chat as not showing, and detaches the connection, media and
     * request callbacks. It also closes the dialog, cancels the typing timer, and unregisters the
     * storage callbacks owned by this activity. messageQueue is not touched here.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (dataSource != null) {
            dataSource.clear();
            dataSource = null;
        }
        if (currentContact != null) {
            currentContact.isShowingChat = false;
            currentContact.setConnectionStateCallbacks(null);
            currentContact.removeMediaCallbacks(this);
        }

        if (JalverexCore.getContactCore() != null)
            JalverexCore.getContactCore().setChatActivityCurrentRequestMediaCallbacks(null);

        if (currentAlert != null) {
            currentAlert.dismiss();
            currentAlert = null;
        }

        if (timerTyping != null) {
            timerTyping.cancel();
            timerTyping = null;
        }

        JalverexChatStorageManager storageManager = JalverexChatStorageManager.manager();
        if (storageManager != null) {
            storageManager.unregisterMessageCallbacks(this);
            storageManager.unregisterHistoryLoadedCallbacks(this);
        }
    }

	/**
	 * Sets isMinimizing first, so hideLoadingView can drop a pending-offer banner. Then all
	 * messages are acked as read and the view is hidden with animation.
	 */
	void onMinimize() {
        isMinimizing = true;
        if (currentContact != null) {
            currentContact.ackAllMessagesAsRead();
            currentContact.hideView(true);
        }
	}
	
	void onTerminate(boolean userTerminated) {
        // attempt to ACK all messages
        if (currentContact != null) {
            currentContact.ackAllMessagesAsRead();
        }

        // Clearing the connection callbacks first keeps disconnect events during termination from
        // opening the unavailable or cleared alerts.
        currentContact.setConnectionStateCallbacks(null);
        currentContact.userDidPressOnTerminateChatView = true;
        if (messageQueue != null) {
            messageQueue.requestStop();
            messageQueue = null;
        }

        currentContact.terminate(true);
	}
	
	/**
	 * Adds an animated loading banner in the theme's loading colours; hideLoadingView later
	 * removes the banner registered under "loading".
	 */
	void showLoadingView(String whatToLoad) {
        runOnUiThread(()->{
            if (bannerContainer != null) {
                JalverexLoadingBanner banner = getLoadingView(whatToLoad,
                        JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatLoadingBackgroundColor),
                        JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatLoadingTextColor));
                bannerContainer.addBannerView(banner, true);
            }
        });
	}

    public JalverexLoadingBanner getLoadingView(String text, int backgroundColor, int textColor) {
        JalverexLoadingBanner bubble = new JalverexLoadingBanner(this, text, backgroundColor, textColor);
        return bubble;
    }
    public JalverexIconBanner getErrorView(String text) {
        JalverexIconBanner bubble = new JalverexIconBanner(this, "error", JalverexIconFont.JalverexFontValues.IconAlert, text, Color.WHITE, JalverexTheme.jalverexRed());
        return bubble;
    }
    /**
     * The "screencapture" id lets hideScreenCaptureBanner remove it. Tapping it asks for
     * confirmation, then stops the contact's screenshot session.
     */
    public JalverexIconBanner getScreenCaptureView(String text) {
        JalverexIconBanner bubble = new JalverexIconBanner(this, "screencapture", JalverexIconFont.JalverexFontValues.IconEye, text, Color.WHITE, JalverexTheme.jalverexBlue());
        bubble.setOnClickListener((v)-> {
            showStopScreenCaptureAlert(() -> {
                if (currentContact != null) {
                    currentContact.stopScreenshotSession();
                }
            });
        });
        return bubble;
    }
    /**
     * Returns the cached audio banner, building it and its mute button only once. The subtitle is
     * set from the mute state on every call. Tapping the mute button or the banner toggles mute
     * and switches the subtitle, active when unmuted and inactive when muted.
     */
    public JalverexBanner getAudioBanner(String title, String subtitleActive, String subtitleInactive) {
        boolean isActive = !JalverexWebRTCManager2.manager().isLocalAudioMuted();
        if (audioBanner == null) {
            JalverexLog.VDLog("Creating audio banner" + audioBanner);
            audioBanner = new JalverexBanner(this);

            Runnable onMuteAction = ()-> {
                // toggle
                onMuteButtonClick();
                boolean active = !JalverexWebRTCManager2.manager().isLocalAudioMuted();
                // update subtitle
                audioBanner.setSubtitle((active) ? subtitleActive : subtitleInactive);
            };

            if (buttonMuteBanner == null) {
                buttonMuteBanner = new JalverexMediaButton(this);
                buttonMuteBanner.setOnClickListener((v)-> {
                    onMuteAction.run();
                });
                buttonMuteBanner.setup(isActive, JalverexIconFont.JalverexFontValues.IconMic, BTN_LND_SIZE,
                        JalverexTheme.getMergedTheme().chatTopViewButtonTextColor,
                        JalverexTheme.getMergedTheme().chatTopViewBackgroundColor,
                        JalverexTheme.getMergedTheme().chatTopViewBackgroundColor, // border
                        JalverexIconFont.JalverexFontValues.IconMicOff,
                        JalverexTheme.getMergedTheme().chatTopViewBackgroundColor,
                        JalverexTheme.getMergedTheme().chatTopViewButtonTextColor,
                        JalverexTheme.getMergedTheme().chatTopViewButtonTextColor // button inactive border
                );
            }
            audioBanner.setupBanner("mediaAudioBanner", JalverexTheme.getMergedTheme().chatTopViewButtonTextColor, JalverexTheme.getMergedTheme().chatTopViewBackgroundColor,
                    buttonMuteBanner,
                    title,
                    subtitleActive,
                    (v)-> {
                        onMuteAction.run();
            });
        }
        audioBanner.setSubtitle((isActive) ? subtitleActive : subtitleInactive);
        return audioBanner;
    }
    /**
     * Fades the container. Showing acts only when it is GONE: alpha starts at 0, it becomes
     * VISIBLE, and values 0 to 100 over 400 ms set alpha to value/100. Hiding acts only when it is
     * VISIBLE, and at alpha 0 it becomes GONE. In any other state nothing happens and done is not
     * run. With no container, done runs at once.
     */
    public void changeBannerContainerVisibility(boolean visible, boolean animated, Runnable done) {
        if (bannerContainer == null) {
            if (done != null) {
                done.run();
            }
            return;
        }
        int fromVisibility = (visible) ? View.GONE : View.VISIBLE;
        int toVisibility = (visible) ? View.VISIBLE : View.GONE;
        float startingAlpha = (visible) ? 0 : 1;
        float targetAlpha = (visible) ? 1 : 0;
        JalverexUtils.dispatch_on_main_thread(()-> {
            if (bannerContainer.getVisibility() == fromVisibility) {
                bannerContainer.setAlpha(startingAlpha);
                bannerContainer.setVisibility(toVisibility);

                if (animated) {
                    ValueAnimator valueAnimator = ValueAnimator.ofInt(new int[]{(int)(startingAlpha * 100), (int)(targetAlpha * 100) });
                    valueAnimator.addUpdateListener(animation -> {
                        Integer value = (Integer) animation.getAnimatedValue();
                        float alpha = value / 100f;
                        bannerContainer.setAlpha(alpha);
                        if (alpha == targetAlpha) {
                            if (toVisibility == View.GONE) {
                                if (bannerContainer != null)
                                    bannerContainer.setVisibility(View.GONE);
                            }
                            if (done != null) {
                                done.run();
                            }
                        }
                    });
                    valueAnimator.setDuration(400);
                    valueAnimator.start();
                } else {
                    bannerContainer.setAlpha(targetAlpha);
                    if (done != null) {
                        done.run();
                    }
                }
            }
        });
    }
    /**
     * Removes the loading banner first, then adds an error banner that removes itself after
     * removeAfterMillis.
     */
    void showErrorView(String whatToLoad, final int removeAfterMillis) {
        runOnUiThread(()->{
            hideLoadingView(()->{
                if (bannerContainer != null) {
                    JalverexIconBanner banner = getErrorView(whatToLoad);
                    bannerContainer.addBannerView(banner, true, removeAfterMillis);
                }
            });
        });
    }
    void showScreenCaptureBanner() {
        runOnUiThread(()->{
            if (bannerContainer != null) {
                String what = JalverexLocalizationManager.manager().getLocalizedString("banner_media_screenshot_session_active_message");
                JalverexIconBanner banner = getScreenCaptureView(what);
                bannerContainer.addBannerView(banner, true);
            }
        });
    }
    void hideScreenCaptureBanner() {
        runOnUiThread(()->{
            if (bannerContainer != null) {
                bannerContainer.removeBanner("screencapture", true);
            }
        });
    }

	/**
	 * Returns at once unless the keyboard is flagged as showing. It hides through the window token
	 * of the root content view.
	 */
	void hideKeyboard() {
        if (!isShowingKeyboard) return;
        JalverexLog.VDLog("hideKeyboard");
        
        runOnUiThread(()-> {
            if(textField != null) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                // hide keyboard
                View rootView = findViewById(android.R.id.content);
                if (rootView != null)
                    inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
            }
        });
	}
	
	/**
	 * Enables text, send and attachment but does not show minimize again; setupChatState handles
	 * that.
	 */
	void enableChatArea() {
		chatEnabled = true;
		runOnUiThread(()-> {
			if(textField != null) {				
				textField.setEnabled(true);
			}
			if (buttonSend != null) {
				buttonSend.setEnabled(true);
			}

            if (buttonAttachment != null) {
                buttonAttachment.setEnabled(true);
            }
		});
	}

    /**
     * Also hides minimize, since canMinimize is false without an online agent.
     */
    void disableChatArea() {
		chatEnabled = false;
		runOnUiThread(()-> {
			if(textField != null){
				textField.setEnabled(false);
			}
			if(buttonSend != null){
				buttonSend.setEnabled(false);
			}

            if(buttonAttachment != null){
                buttonAttachment.setEnabled(false);
            }

			if (buttonMinimize != null) {
				buttonMinimize.setVisibility(View.INVISIBLE);
			}
		});
	}
    /**
     * Disables the message, audio and video buttons of both orientations; mute and switch camera
     * stay usable.
     */
    void disableMediaArea() {
        runOnUiThread(()-> {
            if(buttonMessageLandscape != null){
                buttonMessageLandscape.setEnabled(false);
            }

            if(buttonVideoLandscape != null){
                buttonVideoLandscape.setEnabled(false);
            }

            if(buttonVideoPortrait != null){
                buttonVideoPortrait.setEnabled(false);
            }

            if(buttonAudioLandscape != null){
                buttonAudioLandscape.setEnabled(false);
            }

            if(buttonAudioPortrait != null){
                buttonAudioPortrait.setEnabled(false);
            }
        });
    }

    /**
     * While a media offer is pending, the waiting banner stays and only completion runs, unless
     * the user is minimizing. Otherwise the loading banner is removed without animation.
     */
    void hideLoadingView(Runnable completion) {
        JalverexLog.VDLog("hide lodaing view called");
        if (hasPendingMediaRequest() && !isMinimizing) {
            if (completion != null) {
                completion.run();
            }
            return;
        }
		hideLoadingView(false, completion);
	}
	
	void hideLoadingView(final boolean animated, Runnable completion) {
		runOnUiThread(() -> {
            if (bannerContainer != null) {
                bannerContainer.removeBanner("loading", animated);
            }
            if (completion != null) {
                completion.run();
            }
        });
	}
	
	void showClearedAlertView() {
		
		runOnUiThread((() -> {
			_showClearedAlertView();
		}));		
	}
	
	/**
	 * Replaces any tracked dialog and removes the loading banner. OK dismisses the alert on the UI
	 * thread and terminates the contact.
	 */
	@SuppressLint("InlinedApi")
    void _showClearedAlertView() {
		if (currentAlert != null) {
			currentAlert.hide();
			currentAlert = null;
		}
	    hideLoadingView(null);

		AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light_Dialog));
        AlertDialog.Builder alertBuilder = alert;
        alertBuilder.setMessage(JalverexLocalizationManager.manager().getLocalizedString("alert_chat_cleared_message"));
        alertBuilder.setPositiveButton(JalverexLocalizationManager.manager().getLocalizedString("button_ok"), new DialogInterface.OnClickListener() {// positive button
            @Override
            public void onClick(DialogInterface dialog, int which) {
                runOnUiThread(()-> {
                    dialog.dismiss();
                    currentAlert = null;
                });

                if (JalverexCore.getContact() != null)
                    JalverexCore.getContact().terminate();
            }
        });
        alertBuilder.setCancelable(false);
        runOnUiThread(()->{
            currentAlert = alertBuilder.show();
            currentAlert.setCanceledOnTouchOutside(false);
        });
	}
	
	void showUnavailableChatAlertView() {
		runOnUiThread((() -> {
			_showUnavailableChatAlertView();
		}));		
	}
	
	/**
	 * Skipped for a terminated contact. Retry reconnects; Cancel hides the chat view, terminates
	 * the contact and shows the side tab again.
	 */
	@SuppressLint("InlinedApi")
    void _showUnavailableChatAlertView() {
		if (currentContact != null && currentContact.isTerminated) return;
		if (currentAlert != null) {
			currentAlert.hide();
			currentAlert = null;
		}
		AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light_Dialog));
        AlertDialog.Builder alertBuilder = alert;
        alertBuilder.setMessage(JalverexLocalizationManager.manager().getLocalizedString("alert_chat_unavailable_message"));
        alertBuilder.setPositiveButton(JalverexLocalizationManager.manager().getLocalizedString("alert_chat_unavailable_button_ok"), new DialogInterface.OnClickListener() {// positive button
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (JalverexCore.getContact() != null) {
                    JalverexCore.getContact().reconnect();
                }
            }
        });
        alertBuilder.setNegativeButton(JalverexLocalizationManager.manager().getLocalizedString("alert_chat_unavailable_button_cancel"), new DialogInterface.OnClickListener() {// negative button
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (JalverexCore.getContact() != null) {
                    JalverexCore.getContact().hideView(true);
                    JalverexCore.getContact().terminate();
                    JalverexCore.showSideTab();
                }
            }
        });

        alertBuilder.setCancelable(false);
        runOnUiThread(()->{
            try {
                currentAlert = alertBuilder.show();
                currentAlert.setCanceledOnTouchOutside(false);
            } catch (Exception ex) {}// show() can throw if the activity is no longer present
        });

	}
	
	void reloadData(final boolean animated) {
		reloadData(animated, true);
	}
	
	
	/**
	 * Gives the adapter the current list, scrolls to the newest row when asked, and then has the
	 * list check its visible rows. Everything runs on the UI thread.
	 */
	void reloadData(final boolean animated, final boolean shouldScrollToBottom) {
		runOnUiThread(()-> {
			if (dataSource != null) {
				dataSource.setMessages(chatViewMessages);
				JalverexLog.VDLog("reloadData " + chatViewMessages.size());
			}
			if (shouldScrollToBottom && tableView != null) {
				tableView.scrollToBottom(animated);
			}

            if (tableView != null) {
                tableView.checkAndNotifyVisibility();
            }
		});
	}
	
	public void hide(boolean animated) {
		hide(animated, null);
	}
	/**
	 * Marks the chat as not showing. On the UI thread it hides the keyboard, the dialog and the
	 * call UI and drops the adapter and table. When animated, the layout slides toward the
	 * configured side before finishing. The done runnable and the minimized and terminated
	 * notifications run asynchronously after finish, and run alone when the layout is missing.
	 */
	public void hide(boolean animated, final Runnable done) {
		String contactID = null;
		if (currentContact != null) {
			currentContact.isShowingChat = false;
			contactID = currentContact.contactID;
		}
		
		final String fContactID = contactID;		
		runOnUiThread(()-> {
			hideKeyboard();
			if (currentAlert != null && currentAlert.isShowing()) {
				currentAlert.dismiss();
			}
			hideMediaUI(false);
			dataSource = null;
			tableView = null;
			
			Runnable doneContainer = new Runnable() {				
				@Override
				public void run() {
					if (done != null) {
						done.run();
					}
					if (currentContact != null) {
						currentContact.notifyChatMinimized();
						currentContact.notifyChatViewTerminated(fContactID);						
					}
				}
			};
			
			final View layout = findViewById(R.id.chatLayout);
			if (layout != null) {
				if (animated) {									
					final int side = JalverexTheme.getMergedTheme().sideButtonSide;

					JalverexUtils.animate(side, layout, ()-> {
						finish();
						JalverexUtils.dispatch_async(doneContainer);
					}, true);
				} else {
					finish();
					JalverexUtils.dispatch_async(doneContainer);
				}
			} else {
				JalverexUtils.dispatch_async(doneContainer);
			}
		});
	}
	
	/**
	 * Marks the chat as showing and animates the layout in on the UI thread, using the side set in
	 * the theme.
	 */
	public void show() {
		currentContact.isShowingChat = true;
		
		runOnUiThread(()-> {
			final View layout = findViewById(R.id.chatLayout);
			final int side = JalverexTheme.getMergedTheme().sideButtonSide;
			JalverexUtils.animate(side, layout, ()-> {
				// done
			}, false);
		});
	}

    /**
     * On messageQueue: if the typing indicator is already listed, it moves to the end. An incoming
     * message first removes the indicator, and any other object is appended unless the storage
     * manager finds it already there. The list is then redrawn on the main thread and scrolled to
     * the bottom.
     */
    void addChatObjectToMessagesArray(JalverexChatObject chatObject) {
        JalverexUtils.dispatch_async(()->{
            JalverexLog.VDLog(TAG, "Adding serial message -> " + chatObject.elementID + " " + chatObject.getRawJSON());
            if (chatObject == typingMessage && chatViewMessages.contains(typingMessage)) {
                // already added
                JalverexLog.VDLog("ignoring multiple typing messages, moving typing message to last psoition");
                chatViewMessages.remove(typingMessage);
                chatViewMessages.add(typingMessage);
            } else {
                if (chatObject instanceof JalverexMessage && chatObject != typingMessage && !chatObject.isOutgoing) {
                    chatViewMessages.remove(typingMessage);
                }

                if (!JalverexChatStorageManager.manager().isAlreadyThere(chatViewMessages, chatObject)) {
                    // add obj to array
                    chatViewMessages.add(chatObject);
                }
            }
            JalverexLog.VDLog("addChatObjectToMessageArray " + chatViewMessages.size());
            JalverexUtils.dispatch_on_main_thread(() -> {
                reloadData(false);
            });
        }, messageQueue);
    }

    /**
     * Removing an indicator that is not listed changes nothing, but the list is still redrawn.
     */
    void removeIsTypingObject() {
        JalverexUtils.dispatch_async(()->{
            chatViewMessages.remove(typingMessage);
            JalverexUtils.dispatch_on_main_thread(()->{
                reloadData(false);
            });

        }, messageQueue);
    }
	
	/**
	 * Sends an outgoing message stamped with the current time. This method does not add it to the
	 * list; rows for sent messages arrive through the storage manager's onSendMessage callback.
	 */
	void sendMessage(String string) {
		JalverexLog.VDLog(TAG, "Button Send Pressed -> " + string);
		
		JalverexMessage m = new JalverexMessage(string, new Date());
		m.isOutgoing = true;
		
		currentContact.sendMessage(m);
	}
	
	/**
	 * Back only minimizes, and only while the agent is online. super is never called, so Back
	 * never finishes this activity directly.
	 */
	@Override
	public void onBackPressed() {
		if (canMinimize()) {
			onMinimize();
		}
	}
	
	/**
	 * Minimizing follows agent availability alone.
	 */
	public boolean canMinimize() {
		return isAgentAvailable();
	}

	/**
	 * Attaching or detaching a hardware keyboard scrolls to the newest message with animation. An
	 * undefined keyboard state is ignored, and nothing happens before the table exists.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        if (tableView == null) return;

		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
			tableView.scrollToBottom(true);
		} else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
			tableView.scrollToBottom(true);
		}
	}

    /**
     * Clears the keyboard flag and, unless the user is minimizing, shows the call UI again;
     * showMediaUI only acts during an active call.
     */
    private void keyboardIsHiding() {
        isShowingKeyboard = false;

        if (!isMinimizing) {
            showMediaUI(true, true);
            isMinimizing = false;
        }
    }

    /**
     * Sets the keyboard flag and hides the video UI without animation during a video call.
     */
    private void keyboardIsShowing() {
        isShowingKeyboard = true;
        if (JalverexWebRTCManager2.manager().isVideoCall()) {
            hideMediaUI(false);
        }
    }


}
