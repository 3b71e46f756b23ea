/*
 * Runs the SDK's live chat screen for the current contact as a see-through Android activity.
 * onCreate builds and themes the views. onStart ties the screen to the contact: it marks the chat
 * as showing, registers connection-state and storage-manager callbacks, loads history, and sets
 * the loading overlay and input state. onStop undoes these links. Chat objects are added to or
 * removed from the shared messages list only by tasks sent to messageQueue, and the adapter is
 * then refreshed on the main thread. One dialog at a time is kept in currentAlert, and a 10-second
 * timer clears the typing indicator.
 */
package com.jalverex.sdk.internal;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalverex.sdk.R;
import com.jalverex.sdk.Jalverex;
import com.jalverex.sdk.JalverexActivity;
import com.jalverex.sdk.JalverexContact;
import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.managers.JalverexAPIManager;
import com.jalverex.sdk.internal.managers.JalverexChatStorageManager;
import com.jalverex.sdk.internal.managers.JalverexConfigurationManager;
import com.jalverex.sdk.internal.managers.JalverexLocalizationManager;
import com.jalverex.sdk.model.JalverexChatInfoMessage;
import com.jalverex.sdk.model.JalverexChatObject;
import com.jalverex.sdk.model.JalverexIsTypingMessage;
import com.jalverex.sdk.model.JalverexMessage;
import com.jalverex.sdk.model.JalverexPresence;
import com.jalverex.sdk.model.JalverexTheme;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Chat screen activity. The contact set in onStart gets a back-reference through its chatActivity
 * field, and its callbacks drive everything that happens after the screen is built.
 */
public class JalverexChatActivity extends JalverexActivity {

    /**
     * Transcript list. onStart looks it up by id again before attaching the adapter, because
     * dataSource is rebuilt on each start.
     */
    private JalverexListView tableView;

    private TextView textField;

    private Button buttonSend = null;

    private ImageView titleView;

    private TextView titleText;

    private Button minimizeButton;

    private Button terminateButton;

    private String TAG ="JalverexChat";

    /**
     * Adapter over messages. It is created in onStart and cleared and set to null in onStop, which
     * is why reloadData checks it for null.
     */
    private JalverexChatAdapter dataSource;

    /**
     * Backing list for the transcript. onStart creates a new list each time. It is changed only
     * inside tasks run on messageQueue.
     */
    private ArrayList<JalverexChatObject> messages;

    /**
     * Comes from Jalverex.getContact() in onStart. The button handlers and callbacks use it
     * without null checks, so they depend on onStart having already run.
     */
    private JalverexContact currentContact;

    private View inputView;

    private TextWatcher textWatcher;

    /**
     * The one dialog currently shown. A new alert hides the old one first, and onStop dismisses
     * it.
     */
    private AlertDialog currentAlert;

    /**
     * Timer that removes the typing indicator on its own. Each setTyping call and onStop cancel
     * it.
     */
    private Timer timerTyping;

    /**
     * One reused indicator object, so that remove(typingMessage) finds the same instance that was
     * added.
     */
    private JalverexIsTypingMessage typingMessage;

    private JalverexBackgroundQueue messageQueue;

    /**
     * Overlay that shows "connecting" or "waiting for agent" text and hides the transcript while a
     * connection is being set up.
     */
    private View loadingView;

    private TextView loadingViewText;

    private ProgressBar loadingProgressView;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Android requires the title feature to be requested before any content is set, so this
        // call comes before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        //if the activity has been started from a notification and there is no contact yet, open the app instead

        if (getIntent()!=null && getIntent().getExtras()!=null && getIntent().getExtras().getBoolean("jalverex_OpenFromNotif") ){

            // Opened from a notification with no contact yet. The activity closes and stores the
            // open-chat flag with commit(), which writes synchronously, so the flag is saved
            // before the host app's launch activity starts.
            if (!JalverexAPIManager._hasContact()) {
                finish();

                SharedPreferences sharedPreferences = getSharedPreferences("JalverexSharedPreferences", Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = sharedPreferences.edit();

                editor.putBoolean(JalverexConfigurationManager.JalverexSDK_ConfigurationOpenChat, true);

                editor.commit();

                String packageName = getPackageName();

                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);

                startActivity(launchIntent);

                return;
            }
            else if ( Jalverex.getContact().isShowingChat ) {

                finish();

                return;
            }

        }

        int currentAPILevel = JalverexUtils.getAndroidVersion();

        setContentView(R.layout.jalverex_chat_layout_new);

        //the following lines ensure that the transparency of the whole
        //activity is preserved
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // From API 14 the dim amount is set directly. Older levels set it by editing and
        // reapplying the window attributes.
        if (currentAPILevel >= 14) {
            getWindow().setDimAmount(0.0f);
        } else
        {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.dimAmount=0.0f;
            getWindow().setAttributes(lp);
        }

        loadingView = findViewById(R.id.loadingView);
        loadingView.setVisibility(View.GONE);

        loadingViewText = (TextView) findViewById(R.id.loadingText);
        loadingProgressView = (ProgressBar) findViewById(R.id.loadingIndicator);

        // The overlay uses the send button's colours swapped: the button's text colour becomes the
        // background and the button's background colour becomes the text.
        loadingView.setBackgroundColor(JalverexTheme.getMergedTheme().chatSendButtonTextColor);

        loadingViewText.setTextColor(JalverexTheme.getMergedTheme().chatSendButtonBackgroundColor);

        loadingProgressView.setBackgroundColor(Color.TRANSPARENT);

        tableView = (JalverexListView) findViewById(R.id.tableView);

        RelativeLayout chatLayout = (RelativeLayout) findViewById(R.id.chatLayout);

        if (chatLayout != null && JalverexTheme.getMergedTheme() != null) {

            chatLayout.setBackgroundColor(JalverexTheme.getMergedTheme().chatBackgroundColor);

        }

        // A theme background image is drawn behind the list. Without one the list is transparent,
        // so the chatLayout colour set above shows through.
        BitmapDrawable bkgImage = JalverexTheme.getMergedTheme().chatBackgroundDrawable;

        if (bkgImage != null) {
            // setBackground exists from API 16. Older devices use setBackgroundDrawable, and the
            // same split is repeated for the input box and send button.
            if (JalverexUtils.isApiLevelAtLeast(16)) {
                tableView.setBackground(bkgImage.getCurrent());
            } else {
                tableView.setBackgroundDrawable(bkgImage.getCurrent());
            }
        }
        else {
            tableView.setBackgroundColor(Color.TRANSPARENT);
        }

        titleView = (ImageView) findViewById(R.id.titleImageView);

        // The header image is either the configured custom image or the default logo. The text
        // title stays hidden until setTitleText receives an agent name.
        if (JalverexConfigurationManager.manager()._usesCustomChatViewHeaderImage()) {

            titleView.setImageResource(JalverexConfigurationManager.manager()._getChatHeaderCustomImage());

        } else {
            titleView.setImageResource(R.drawable.vivochalogo);

        }

        titleView.setVisibility(View.VISIBLE);

        titleText = (TextView) findViewById(R.id.titleTextView);

        titleText.setVisibility(View.GONE);

        textField = (TextView) findViewById(R.id.textField);

        textField.setBackgroundColor(Color.TRANSPARENT);
        textField.setTextColor(JalverexTheme.getMergedTheme().chatInputViewTextColor);

        buttonSend = (Button) findViewById(R.id.buttonSend);

        inputView = findViewById(R.id.inputBox);

        // Rounded balloon background for the input box, coloured with the theme's input colour.
        JalverexBaloonDrawable inputBackgroundDrawable = new JalverexBaloonDrawable(2, 18, 8);

        inputBackgroundDrawable.setCornerRadius(14);
        inputBackgroundDrawable.setPadding(5, 0, 10, 0);
        inputBackgroundDrawable.setColor(JalverexTheme.getMergedTheme().chatInputViewBackgroundColor);


        if (JalverexUtils.isApiLevelAtLeast(16))
            inputView.setBackground(inputBackgroundDrawable);
        else
            inputView.setBackgroundDrawable(inputBackgroundDrawable);


        // Rounded send-button background using the theme's button colour.
        GradientDrawable buttonSendBackground = new GradientDrawable();

        buttonSendBackground.setCornerRadius(20);
        buttonSendBackground.setColor(JalverexTheme.getMergedTheme().chatSendButtonBackgroundColor);

        if (JalverexUtils.isApiLevelAtLeast(16))
            buttonSend.setBackground(buttonSendBackground);
        else
            buttonSend.setBackgroundDrawable(buttonSendBackground);

        buttonSend.setTextColor(JalverexTheme.getMergedTheme().chatSendButtonTextColor);

        final char IconPaperPlane = JalverexIconFont.JalverexFontValues.IconPaperPlane;

        final String sendButtonTitle = JalverexLocalizationManager.manager().getLocalizedString("button_send");

        // The label is the paper-plane icon character, a space and the localized "send" word.
        // JalverexIconFont.setupButton is then applied to the button.
        buttonSend.setText(IconPaperPlane + " " + sendButtonTitle);

        JalverexIconFont.setupButton(buttonSend, 16);


        // Empty input is ignored. After sending, the field is cleared, and the TextWatcher sees
        // count 0 and length 0, so it also sends chat state false.
        buttonSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String text = textField.getText().toString();

                if (text == null) return;

                if (text.length() == 0) return;

                sendMessage(text);

                textField.setText("");

            }

        });

        // Minimize hides the chat view through the contact, just as the back button does.
        minimizeButton = (Button) findViewById(R.id.buttonMinimize);

        minimizeButton.setBackgroundColor(android.R.color.transparent);

        String minimizeButtonTitle = JalverexLocalizationManager.manager().getLocalizedString("button_minimize");

        minimizeButton.setText(minimizeButtonTitle);

        minimizeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                onMinimize();

            }

        });

        // Close ends the chat through the contact's terminate(true).
        terminateButton = (Button) findViewById(R.id.buttonTerminate);

        terminateButton.setBackgroundColor(android.R.color.transparent);

        String terminateButtonTitle = JalverexLocalizationManager.manager().getLocalizedString("button_close");

        terminateButton.setText(terminateButtonTitle);

        terminateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                onTerminate();

            }

        });

        tableView = (JalverexListView) findViewById(R.id.tableView);

        tableView.setDivider(null);

        tableView.setDividerHeight(0);

        // Gives the list the first focus instead of the text field.
        tableView.setFocusableInTouchMode(true);

        tableView.requestFocus();

        // Every touch on the list hides the keyboard. ACTION_UP is passed to performClick and
        // consumed. Other actions return false so the list still scrolls.
        tableView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                hideKeyboard();

                switch (event.getAction()) {

                    case MotionEvent.ACTION_UP:

                        v.performClick();

                        return true;

                }

                return false;

            }

        });

        // TRANSCRIPT_MODE_NORMAL makes the list scroll to new items only when the last item is
        // already visible.
        tableView.scrollToBottom(false);

        tableView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);

    }

    /**
     * The watcher is added here and removed in onPause, so typing-state events are sent only while
     * the screen is in the foreground.
     */
    @Override
    protected void onResume() {

        super.onResume();

        if (textField != null) {

            textWatcher = new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // Trace: typing the first character gives count 1 and length 1, so state true
                    // is sent. Deleting the last character gives count 0 and length 0, so state
                    // false is sent. Pasting "hi" into an empty field gives length 2, so nothing
                    // is sent.
                    int len = textField.length();

                    if (count == 0) {

                        if (len == 0) {

                            currentContact.sendChatState(false);

                        }

                    } else if (len == 1) {

                        currentContact.sendChatState(true);

                    }

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void afterTextChanged(Editable s) {}

            };

            textField.addTextChangedListener(textWatcher);

        }

    }

    @Override
    protected void onPause() {

        super.onPause();

        if (textField != null) {

            textField.removeTextChangedListener(textWatcher);

            textWatcher = null;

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
     * Ties the screen to the current contact. It closes at once if there is none; otherwise it
     * marks the chat as showing, resets unread messages and the badge to 0, hides the side tab and
     * saves the open-chat flag.
     */
    @Override
    protected void onStart() {

        super.onStart();

        currentContact = Jalverex.getContact();

        if (currentContact == null) {

            finish();

            return;

        }

        currentContact.isShowingChat = true;

        currentContact.unreadMessages = 0;

        Jalverex.manager().setBadgeValue(0);

        Jalverex.hideSideTab();

        currentContact.chatActivity = this;

        JalverexConfigurationManager.manager().saveBoolean(true, JalverexConfigurationManager.JalverexSDK_ConfigurationOpenChat);

        // These callbacks may arrive off the UI thread. Each UI helper they call posts its work
        // through runOnUiThread.
        currentContact.setConnectionStateCallbacks(new JalverexContact.JalverexContactConnectionStateCallbacks() {

            @Override
            public void onDisconnecting() {

                JalverexLog.VDLog("AAAAAAA", "onDisconnecting...");

            }

            @Override
            public void onDisconnected(int reason, String errorMessage) {

                JalverexLog.VDLog("AAAAAAA", "onDisconnected..." + reason + errorMessage);

                // Every disconnect reason except 0 and 4 brings up the "chat unavailable" alert.
                if (reason != 0 && reason != 4) {

                    showUnavailableChatAlertView();

                }

            }

            @Override
            public void onConnectionDidFailAuthentication() {

                JalverexLog.VDLog("AAAAAAA", "onConnectionDidFailAuthentication...");

                // Failed authentication shows the "chat cleared" alert, whose OK button terminates
                // the contact.
                showClearedAlertView();

            }

            @Override
            public void onConnecting() {

                JalverexLog.VDLog("AAAAAAA", "onConnecting...");

                showLoadingView(JalverexLocalizationManager.manager().getLocalizedString("chat_connecting"));

            }

            @Override
            public void onConnected() {

                JalverexLog.VDLog("AAAAAAA", "onConnected...");

            }

            @Override
            public void onAuthenticated() {

                JalverexLog.VDLog("AAAAAAA", "onAuthenticated...");

                // After authentication the connecting overlay is removed. If no agent is assigned
                // yet, it is replaced at once by the waiting-for-agent message.
                hideLoadingView();

                if (!currentContact._hasAgent()) {

                    showLoadingView(JalverexLocalizationManager.manager().getLocalizedString("agent_waiting_message"));

                }

            }

        });

        // A fresh queue, list and adapter are built on each start because onStop clears and drops
        // the previous adapter.
        messageQueue = new JalverexBackgroundQueue();

        messageQueue.setJalverexQueueName("jalverex_chat_activity_message_queue");

        messages = new ArrayList<JalverexChatObject>();

        dataSource = new JalverexChatAdapter( getApplicationContext(), R.layout.jalverex_chat_cell, R.id.baloonTextView, messages);

        tableView = (JalverexListView) findViewById(R.id.tableView);

        tableView.setAdapter(dataSource);

        tableView.scrollToBottom(false);

        final JalverexChatActivity self = this;

        final JalverexChatStorageManager storageManager = JalverexChatStorageManager.manager();

        // Messages from the storage manager reach the screen only through these callbacks, each of
        // which goes through addChatObjectToMessagesArray.
        storageManager.setMessageCallbacks(new JalverexChatStorageManager.JalverexChatMessageCallback() {

            @Override
            public void onNewPresence(JalverexPresence presence) {

                hideLoadingView();

                self.addChatObjectToMessagesArray(presence);

                // A GONE presence is added first and then followed by a "chat cleared" info line.
                // Both are queued on messageQueue, so they appear in that order.
                if (presence.type == JalverexPresence.GONE) {

                    final JalverexChatInfoMessage infoGone = new JalverexChatInfoMessage(JalverexLocalizationManager.manager().getLocalizedString("alert_chat_cleared_message"), new Date());

                    self.addChatObjectToMessagesArray(infoGone);

                }

                // When the agent leaves, input is disabled, chatEndedByAgent is set and the
                // connection is destroyed. The flag stops the block below from showing the
                // connecting overlay on the next start.
                if (presence.type == JalverexPresence.GONE) {

                    disableChatArea();

                    currentContact.chatEndedByAgent = true;

                    currentContact.destroyConnection();

                    hideKeyboard();

                } else if (presence.type == JalverexPresence.ONLINE) {

                    enableChatArea();

                }

            }

            @Override
            public void onNewMessage(JalverexMessage message) {

                self.addChatObjectToMessagesArray(message);

            }

            @Override
            public void onIsTypingEvent(boolean isTyping) {

                setTyping(isTyping);

            }

            // Sent messages appear only when reported here. sendMessage passes a message to the
            // contact but does not add it to messages itself.
            @Override
            public void onSendMessage(JalverexMessage message) {

                self.addChatObjectToMessagesArray(message);

            }

        });

        storageManager.loadHistory(currentContact.contactID);

        // Additions reach messages asynchronously on messageQueue, so this count can lag behind
        // what loadHistory has reported.
        JalverexLog.VDLog("Chat", "Messages count: " + messages.size());

        // The overlay checks run in order, and a later message replaces an earlier one. A contact
        // that is not connected and not ended by the agent gets "connecting". A contact that is
        // connected and authenticated with no agent gets the waiting message.
        if (!currentContact.isConnected() && !currentContact.chatEndedByAgent) {

            showLoadingView(JalverexLocalizationManager.manager().getLocalizedString("chat_connecting"));

        }

        if (currentContact.isConnectedAndAuthenticated() && !currentContact._hasAgent()) {

            JalverexLog.VDLog("Chat", "No agent? " + currentContact + currentContact.getAgent() + currentContact._hasAgent());

            showLoadingView(JalverexLocalizationManager.manager().getLocalizedString("agent_waiting_message"));

        }

        // With an agent, input is enabled and the title shows the agent's name. Without one, input
        // is disabled and the header image is shown.
        if (currentContact._hasAgent()) {

            enableChatArea();

            setTitleText(currentContact.getAgent().name);

        }

        else {

            disableChatArea();

            setTitleText(null);

        }

        // With no connection object, the screen shows "connecting", disables input and asks the
        // contact to reconnect.
        if (currentContact._getCurrentConnection() == null) {

            disableChatArea();

            showLoadingView(JalverexLocalizationManager.manager().getLocalizedString("chat_connecting"));

            currentContact.reconnect();

        }

    }

    /**
     * A null text shows the header image and hides the text title. Otherwise the name replaces the
     * image.
     */
    void setTitleText(final String text) {

        final JalverexChatActivity self = this;

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (text != null) {

                    self.titleView.setVisibility(View.GONE);

                    self.titleText.setText(text);

                    self.titleText.setVisibility(View.VISIBLE);

                } else {

                    self.titleView.setVisibility(View.VISIBLE);

                    self.titleText.setVisibility(View.GONE);

                }

            }

        });

    }

    /**
     * Any pending timer is cancelled first, so repeated true events restart the 10-second window
     * instead of stacking timers.
     */
    void setTyping(boolean isTyping) {

        if (timerTyping != null) {

            timerTyping.cancel();

            timerTyping = null;

        }

        if (isTyping) {

            // The same indicator object is reused every time, so removal by identity works.
            if (typingMessage == null) typingMessage = new JalverexIsTypingMessage();

            addChatObjectToMessagesArray(typingMessage);

        } else {

            removeIsTypingObject();

        }

        if (isTyping) {

            timerTyping = new Timer();

            // Scheduled for now + 1000 × 10 = 10,000 ms. When it fires, it calls setTyping(false)
            // on the timer's thread, and the removal still goes through messageQueue.
            timerTyping.schedule(new TimerTask() {

                public void run() {

                    setTyping(false);

                }

            }, new Date(System.currentTimeMillis() + (1000L * 10)));//10 seconds

        }

    }

    /**
     * Unbinds from the contact. It hides the keyboard, empties and drops the adapter, detaches the
     * connection callbacks, dismisses any alert and stops the typing timer.
     */
    @Override
    protected void onStop() {

        super.onStop();

        hideKeyboard();

        if (dataSource != null) {

            dataSource.clear();

            dataSource = null;

        }

        if (currentContact != null) {

            currentContact.setConnectionStateCallbacks(null);

        }

        if (currentAlert != null) {

            currentAlert.dismiss();

            currentAlert = null;

        }

        if (timerTyping != null) {

            timerTyping.cancel();

            timerTyping = null;

        }

        JalverexChatStorageManager.manager();

    }

    void sortMessages() {

    }

    /**
     * Also used for the back button, so leaving the screen minimizes the chat instead of ending
     * it.
     */
    void onMinimize() {

        currentContact.hideView(true);

    }

    void onTerminate() {

        currentContact.terminate(true);

    }

    /**
     * The text is always replaced. Visibility changes only when the overlay is GONE, so repeated
     * calls update the message without toggling the view.
     */
    void showLoadingView(final String message) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                loadingViewText.setText(message);

                if (loadingView.getVisibility() == View.GONE) {

                    loadingView.setVisibility(View.VISIBLE);

                }

            }

        });

    }

    /**
     * Uses the window token of the root content view, so the keyboard is hidden no matter which
     * view has focus.
     */
    void hideKeyboard(){

        runOnUiThread(new Runnable() {

            @Override

            public void run() {

                if (textField != null) {

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                    View v = findViewById(android.R.id.content);

                    if (v != null) {

                        imm.hideSoftInputFromWindow( v.getWindowToken(), 0 );

                    }

                }

            }

        });

    }

    /**
     * Posted to the UI thread because connection and presence callbacks call this.
     */
    void enableChatArea() {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (textField != null) {

                    textField.setEnabled(true);

                }

                if (buttonSend != null) {

                    buttonSend.setEnabled(true);

                }

            }

        });

    }

    void disableChatArea() {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (textField != null) {

                    textField.setEnabled(false);

                }

                if (buttonSend != null) {

                    buttonSend.setEnabled(false);

                }

            }

        });

    }

    /**
     * Hides the overlay and clears its text so stale status does not reappear on the next show.
     */
    void hideLoadingView() {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                loadingView.setVisibility(View.GONE);

                loadingViewText.setText("");

            }

        });

    }

    void showClearedAlertView() {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                _showClearedAlertView();

            }

        });

    }

    /**
     * Any previous alert is hidden and forgotten before the new one is built. The alert cannot be
     * cancelled and ignores outside touches, so the user must press OK, which terminates the
     * contact.
     */
    void _showClearedAlertView() {

        if (currentAlert != null) {

            currentAlert.hide();

            currentAlert = null;

        }

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

        alertBuilder.setMessage(JalverexLocalizationManager.manager().getLocalizedString("alert_chat_cleared_message"));

        alertBuilder.setPositiveButton(JalverexLocalizationManager.manager().getLocalizedString("button_ok"), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                if (Jalverex.getContact() != null) {

                    Jalverex.getContact().terminate();

                }

            }

        });

        alertBuilder.setCancelable(false);

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // show() creates and displays the dialog. Its handle is kept in currentAlert so a
                // later alert or onStop can remove it.
                currentAlert = alertBuilder.show();

                currentAlert.setCanceledOnTouchOutside(false);

            }

        });

    }

    void showUnavailableChatAlertView() {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                _showUnavailableChatAlertView();

            }

        });

    }

    /**
     * Offers two choices. OK asks the contact to reconnect. Cancel hides the chat view, terminates
     * the contact and brings the side tab back.
     */
    void _showUnavailableChatAlertView() {

        if (currentAlert != null) {

            currentAlert.hide();

            currentAlert = null;

        }

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

        alertBuilder.setMessage(JalverexLocalizationManager.manager().getLocalizedString("alert_chat_unavailable_message"));

        alertBuilder.setPositiveButton(JalverexLocalizationManager.manager().getLocalizedString("alert_chat_unavailable_button_ok"), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                if (Jalverex.getContact() != null) {
                    Jalverex.getContact().reconnect();
                }

            }

        });

        alertBuilder.setNegativeButton(JalverexLocalizationManager.manager().getLocalizedString("alert_chat_unavailable_button_cancel"), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                if (Jalverex.getContact() != null)
                {
                    Jalverex.getContact().hideView(true);
                    Jalverex.getContact().terminate();
                    Jalverex.showSideTab();
                }

            }

        });

        alertBuilder.setCancelable(false);

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                currentAlert = alertBuilder.show();

                currentAlert.setCanceledOnTouchOutside(false);
            }

        });

    }

    /**
     * Hands the whole list back to the adapter and scrolls to the end. Both objects are
     * null-checked because onStop can drop the adapter while updates are still queued.
     */
    void reloadData(final boolean animated) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (dataSource != null) {

                    dataSource.setMessages(messages);

                }

                if (tableView != null) {
                    tableView.scrollToBottom(animated);
                }

            }

        });

    }

    /**
     * The showing flag is cleared at once on the calling thread. Only when chatLayout is found
     * does the layout slide toward the side-button side and then finish, or finish at once when
     * not animated.
     */
    public void hide(boolean animated) {

        currentContact.isShowingChat = false;

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                hideKeyboard();

                final View layout = findViewById(R.id.chatLayout);

                if (layout != null) {

                    int side = JalverexTheme.getMergedTheme().sideButtonSide;

                    if(animated) {

                        JalverexUtils.animate(side, layout, new Runnable() {

                            @Override
                            public void run() {

                                finish();

                            }

                        }, true);

                    } else {

                        finish();

                    }

                }

            }

        });

    }

    /**
     * Marks the chat as showing again and animates the layout in from the side-button side. The
     * final argument is false here, where hide passes true, and the completion does nothing.
     */
    public void show() {

        currentContact.isShowingChat = true;

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                View layout = findViewById(R.id.chatLayout);

                int side = JalverexTheme.getMergedTheme().sideButtonSide;

                JalverexUtils.animate(side, layout, new Runnable() {

                    @Override
                    public void run() {

                    }

                }, false);

            }

        });

    }

    /**
     * Runs on messageQueue. Example: while the agent's typing indicator is listed, an incoming
     * agent message removes it and is then appended. An outgoing message leaves the indicator in
     * place. Afterwards reloadData refreshes the list through the main thread.
     */
    void addChatObjectToMessagesArray(final JalverexChatObject chatObject) {

        JalverexUtils.dispatch_async(new Runnable() {

            @Override
            public void run() {

                JalverexLog.VDLog(TAG, "Adding serial message -> " + chatObject.messageText + " " + chatObject);

                // an incoming message replaces the "is typing" indicator
                if ((chatObject instanceof JalverexMessage) && (chatObject != typingMessage)) {

                    if (!((JalverexMessage) chatObject).isOutgoing) {

                        messages.remove(typingMessage);

                    }

                }

                messages.add(chatObject);

                JalverexUtils.dispatch_on_main_thread(new Runnable() {

                    @Override
                    public void run() {

                        reloadData(false);

                    }

                });

            }

        }, messageQueue);

    }

    /**
     * Removes the indicator on the same queue as additions, so it cannot run in the middle of an
     * add. The list change shows up on the next reloadData.
     */
    void removeIsTypingObject() {

        JalverexUtils.dispatch_async(new Runnable() {

            @Override
            public void run() {

                messages.remove(typingMessage);

            }

        }, messageQueue);

    }

    /**
     * Marks the message outgoing with the current time before passing it to the contact. The flag
     * stops addChatObjectToMessagesArray from removing the typing indicator when the message is
     * added.
     */
    void sendMessage(String text) {

        JalverexLog.VDLog(TAG, "Button Send Pressed -> " + text);

        JalverexMessage message = new JalverexMessage(text, new Date());

        message.isOutgoing = true;

        currentContact.sendMessage(message);

    }

    @Override
    public void onBackPressed() {

        onMinimize();

    }

    /**
     * Scrolls to the newest message with animation whenever a hardware keyboard becomes exposed or
     * hidden. An undefined keyboard state leaves the list alone.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {

            tableView.scrollToBottom(true);

        }
        else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {

            tableView.scrollToBottom(true);

        }

    }

}
