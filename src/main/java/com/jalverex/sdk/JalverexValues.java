/*
 * Shared constants for the SDK: name and version strings, contact colours, position codes,
 * connection states and reasons, chat presence types, data-collection field types, contact media
 * flags, and the keys used to look up agent, chat and UI text. The class has no methods or state
 * of its own; other code reads these fields directly. The int groups are separate small codes
 * whose numbers overlap from one group to the next, so a stored int is meaningful only alongside
 * the group it came from. The string keys are grouped by the alert, banner or button family they
 * belong to.
 */
package com.jalverex.sdk;

/**
 * Constants
 */
public class JalverexValues {

    /**
     * Being static final and set from literals, these Strings are compile-time constants that Java
     * copies into each class that reads them when that class is compiled. A changed value
     * therefore reaches a caller only after the caller is recompiled too.
     */
    public static final String JalverexSDKVersion = "3.24.0x";
    public static final String JalverexSDKName = "Jalverex-Android";
    /**
     * TAG is the same text that JalverexBackgroundQueue writes literally as its thread-name prefix
     * and default log tag; change both together.
     */
    public static final String TAG="JalverexSDK";
    /**
     * Root address held as a plain string; anything that uses it builds further URLs on top of it.
     */
    public static final String JalverexSDKBaseURL = "https://www.jalverex.com";
    
    
    /**
     *  Values available for the contact color:
     *  {@link #JalverexContactColorWhite},{@link #JalverexContactColorYellow},{@link #JalverexContactColorOrange},{@link #JalverexContactColorGreen},{@link #JalverexContactColorBlue},{@link #JalverexContactColorPurple},{@link #JalverexContactColorRed}
     */
    public static final String JalverexContactColorWhite = "white";
    /**
     * Each colour value is a lowercase word, and the value is what gets passed around, not the
     * constant name.
     */
    public static final String JalverexContactColorYellow = "yellow";
    public static final String JalverexContactColorOrange = "orange";
    public static final String JalverexContactColorGreen = "green";
    public static final String JalverexContactColorBlue = "blue";
    public static final String JalverexContactColorPurple = "purple";
    public static final String JalverexContactColorRed = "red";
    /**
     * The default refers to the red constant rather than repeating the literal, so it is "red" and
     * would follow any change to that constant.
     */
    public static final String JalverexContactColorDefault = JalverexContactColorRed;

    /**
     * Vertical placement codes run 1 to 3, and no position has the value 0.
     */
    public static final int JalverexPositionTop = 1;
    public static final int JalverexPositionMiddle = 2;
    public static final int JalverexPositionBottom= 3;

    /**
     * Side codes run 1 to 4 and reuse the numbers of the group above, so 1 is both
     * JalverexPositionTop and JalverexPositionSideUp. Comparing against the wrong group's constant
     * would still match.
     */
    public static final int JalverexPositionSideUp = 1;
    public static final int JalverexPositionSideDown = 2;
    public static final int JalverexPositionSideLeft = 3;
    public static final int JalverexPositionSideRight= 4;

    /**
     * Connection states run 1 to 7 with no state for 0, so a zero int matches none of them. The
     * three disconnected variants (5, 6, 7) are distinct values that must each be checked.
     */
    public static final int JalverexConnectionStateDidFailAuthentication= 1;
    public static final int JalverexConnectionStateConnecting= 2;
    public static final int JalverexConnectionStateConnected= 3;
    public static final int JalverexConnectionStateDisconnecting= 4;
    public static final int JalverexConnectionStateDisconnectedWithTimeout= 5;
    public static final int JalverexConnectionStateDisconnectedWithError= 6;
    public static final int JalverexConnectionStateDisconnected= 7;

    /**
     * Reasons start at 0 for OK and run to 5. The numbers overlap with the state codes above, for
     * example 1 is both JalverexConnectionReasonTimeout and
     * JalverexConnectionStateDidFailAuthentication.
     */
    public static final int JalverexConnectionReasonOK= 0;
    public static final int JalverexConnectionReasonTimeout= 1;
    public static final int JalverexConnectionReasonError= 2;
    public static final int JalverexConnectionReasonReconnectionError= 3;
    public static final int JalverexConnectionReasonErrorAuth= 4;
    public static final int JalverexConnectionReasonGenericError= 5;

    /**
     * Presence types run 1 to 3, and as with the other codes, 0 is not one of them.
     */
    public static final int JalverexChatPresenceTypeOnline= 1;
    public static final int JalverexChatPresenceTypeGone= 2;
    public static final int JalverexChatPresenceTypeTransfer= 3;

    /**
     * These field-type strings are declared without final, so unlike the constants above they are
     * not inlined at compile time. Every read fetches the field's current value.
     */
    public static String JalverexDataCollectionFieldTypeText = "text";
    public static String JalverexDataCollectionFieldTypeDate = "date";
    public static String JalverexDataCollectionFieldTypeEmail = "email";
    public static String JalverexDataCollectionFieldTypeLink = "link";
    public static String JalverexDataCollectionFieldTypeNickname = "nickname";
    public static String JalverexDataCollectionFieldTypeNumber = "number";
    public static String JalverexDataCollectionFieldTypePhone = "phone";
    public static String JalverexDataCollectionFieldTypeCheckbox = "checkbox";
    public static String JalverexDataCollectionFieldTypeFirstName = "firstname";
    public static String JalverexDataCollectionFieldTypeLastName = "lastname";

    /**
     * The values are distinct powers of two, so they combine with bitwise OR: chat plus audio is 1
     * | 4 = 5, and all three is 7. Test one medium with (mask & JalverexContactMediaTypeVideo) !=
     * 0 rather than with ==.
     */
    public static final int JalverexContactMediaTypeChat= 1; // used as flag for contacts
    public static final int JalverexContactMediaTypeVideo= 2; // used as flag for contacts
    public static final int JalverexContactMediaTypeAudio= 4; // used as flag for contacts


    // strings - agent and chat messages
    public static final String JalverexStringAgent= "agent";
    /**
     * The values are snake_case identifiers, not shown text, and they differ from the constant
     * names (e.g. JalverexStringUIAlertBtnOK is "button_ok"). Search by value when tracing a
     * string.
     */
    public static final String JalverexStringAgentWaiting= "agent_waiting_message";
    public static final String JalverexStringAgentWaitingTransfer= "agent_waiting_transfer_message";
    public static final String JalverexStringAgentOnline= "agent_online";
    public static final String JalverexStringAgentOffline= "agent_offline";
    public static final String JalverexStringChatConnecting= "chat_connecting";
    // strings - UI labels
    public static final String JalverexStringUISideTab= "sidetab_text";
    /**
     * Button label keys all share the "button_" prefix in their values.
     */
    public static final String JalverexStringUIBtnMinimize= "button_minimize";
    public static final String JalverexStringUIBtnClose= "button_close";
    public static final String JalverexStringUIBtnSend= "button_send";
    public static final String JalverexStringUIAlertBtnOK= "button_ok";
    public static final String JalverexStringUIAlertBtnNO= "button_no";
    public static final String JalverexStringUIAlertBtnCancel= "button_cancel";

    /**
     * Location keys form two sets: one for the settings alert, with a title, a message and a
     * settings button, and one for the permission request, with a title and a message.
     */
    public static final String JalverexStringUIAlertLocationSettingsTitle= "alert_location_settings_title";
    public static final String JalverexStringUIAlertLocationSettingsMessage= "alert_location_settings_message";
    public static final String JalverexStringUIAlertLocationSettingsBtnSettings= "alert_location_settings_btn_settings";
    public static final String JalverexStringUIAlertLocationAuthTitle= "alert_location_request_title";
    public static final String JalverexStringUIAlertLocationAuthMessage= "alert_location_request_message";
    /**
     * Screenshot request alert keys; each has a title and a message but no button key of its own.
     */
    public static final String JalverexStringUIAlertScreenshotAuthTitle="alert_screenshot_request_title";
    public static final String JalverexStringUIAlertScreenshotAuthMessage="alert_screenshot_request_message";

    /**
     * Chat alert keys; the chat-unavailable alert has its own OK and cancel button keys, apart
     * from the generic button keys above.
     */
    public static final String JalverexStringUIAlertChatClearedMessage= "alert_chat_cleared_message";
    public static final String JalverexStringUIAlertChatUnavailableMessage= "alert_chat_unavailable_message";
    public static final String JalverexStringUIAlertChatUnavailableBtnOK= "alert_chat_unavailable_button_ok";
    public static final String JalverexStringUIAlertChatUnavailableBtnCancel= "alert_chat_unavailable_button_cancel";

    /**
     * Contact alert keys; only the dissuasion alert has a title key.
     */
    public static final String JalverexStringUIAlertContactCreationFailureMessage= "alert_contact_creation_failure_message";
    public static final String JalverexStringUIAlertContactDissuasionTitle= "alert_contact_dissuasion_title";
    public static final String JalverexStringUIAlertContactDissuasionMessage= "alert_contact_dissuasion_message";

    /**
     * Video and audio each have their own title and message keys. The OK, NO and audio-only button
     * keys share one set whose values are spelled "incoming_media", whichever medium is involved.
     */
    public static final String JalverexStringUIAlertMediaIncomingVideoTitle= "alert_media_incoming_video_title";
    public static final String JalverexStringUIAlertMediaIncomingVideoMessage= "alert_media_incoming_video_message";
    public static final String JalverexStringUIAlertMediaIncomingAudioTitle= "alert_media_incoming_audio_title";
    public static final String JalverexStringUIAlertMediaIncomingAudioMessage= "alert_media_incoming_audio_message";
    public static final String JalverexStringUIAlertMediaOK= "alert_media_incoming_media_ok";
    public static final String JalverexStringUIAlertMediaNO= "alert_media_incoming_media_no";
    public static final String JalverexStringUIAlertMediaAudioOnly= "alert_media_incoming_media_audio_only";
    /**
     * These status messages are named JalverexStringUIMedia... without "Alert", yet their values
     * still start with "alert_media_incoming_media_".
     */
    public static final String JalverexStringUIMediaAgentRejectMessage= "alert_media_incoming_media_agentrejected_message";
    public static final String JalverexStringUIMediaAudioInProgressMessage= "alert_media_incoming_media_audioinprogress_message";
    public static final String JalverexStringUIMediaErrorMessage= "alert_media_incoming_media_error_message";
    public static final String JalverexStringUIMediaWaitingAgentMessage= "alert_media_incoming_media_waitingagent_message";
    public static final String JalverexStringUIMediaConnectingMessage= "alert_media_incoming_media_connecting_message";

    /**
     * Attachment keys mostly use the "button_attachment_" prefix even for alert titles. The
     * confirm message value instead starts with "alert_attachment_".
     */
    public static final String JalverexStringUIAttachmentChoiceTitle= "button_attachment_choice_title";
    public static final String JalverexStringUIAttachmentCameraRollButtonTitle= "button_attachment_camera_roll";
    public static final String JalverexStringUIAttachmentCameraTakePhotoButtonTitle= "button_attachment_camera_take";
    public static final String JalverexStringUIAttachmentCameraTakeVideoButtonTitle= "button_attachment_camera_take_video";
    public static final String JalverexStringUIAttachmentDocumentsButtonTitle= "button_attachment_documents";
    public static final String JalverexStringUIAttachmentCancelButtonTitle= "button_attachment_cancel";
    public static final String JalverexStringUIAttachmentResendAlertTitle= "button_attachment_resend_alert_title";
    public static final String JalverexStringUIAttachmentConfirmAlertMessage= "alert_attachment_confirm_message";
    public static final String JalverexStringUIAttachmentResendButtonTitle= "button_attachment_resend_button_title";
    public static final String JalverexStringUIAttachmentOpenAlertTitle= "button_attachment_open_alert_title";

    /**
     * Banner keys for the audio mute state and the screenshot session. The disable message value
     * uses the "alert_" prefix and the word "deactive", so it does not share the banner prefix.
     */
    public static final String JalverexStringUIMediaAudioMuteSubtitle="banner_media_audioinprogress_mute_subtitle";
    public static final String JalverexStringUIMediaAudioUnMuteSubtitle="banner_media_audioinprogress_unmute_subtitle";
    public static final String JalverexStringUIMediaScreenshotSessionActiveMessage="banner_media_screenshot_session_active_message";
    public static final String JalverexStringUIMediaScreenshotSessionDisableAlertMessage="alert_media_screenshot_session_deactive_message";

}
