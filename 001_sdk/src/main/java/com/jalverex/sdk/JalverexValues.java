/*
 * Collects the SDK's public constants as static fields: version and name strings, a log tag, a
 * base address, contact color names, two sets of position codes, connection state and reason
 * codes, chat presence codes, data-collection field type names, and the keys used to look up
 * localized UI strings. Nothing here runs; other classes only read these values. The localization
 * keys are what gets passed to the localization manager's getLocalizedString, as the chat adapter
 * does for its agent and online/offline labels.
 */
package com.jalverex.sdk;

/**
 * Every member is static, so each value is read as JalverexValues.Name without creating an
 * instance.
 */
public class JalverexValues {

	//
	// Version Infos
	////////////////////////////////////////////////////////////////////////////
	
	public static final String JalverexSDKVersion    = "1.2";
	public static final String JalverexSDKName       = "Jalverex-Android";
	
	
	//
	// Log
	////////////////////////////////////////////////////////////////////////////
	
	public static final String TAG = "JalverexSDK";
	
	
	//
	// Base URLs
	////////////////////////////////////////////////////////////////////////////

	public static final String JalverexSDKBaseURL    = "https://www.jalverex.com";
	
	
	//
	// Contact Color Values
	////////////////////////////////////////////////////////////////////////////
	
	public static final String JalverexContactColorWhite      = "white";
	/**
	 * Contact colors are lowercase color words, not packed ARGB ints, so they cannot be handed
	 * straight to Paint or TextView color setters without a mapping.
	 */
	public static final String JalverexContactColorYellow     = "yellow";
	public static final String JalverexContactColorOrange     = "orange";
	public static final String JalverexContactColorGreen      = "green";
	public static final String JalverexContactColorBlue       = "blue";
	public static final String JalverexContactColorPurple     = "purple";
	public static final String JalverexContactColorRed        = "red";
	/**
	 * The default is not a separate word but an alias of the red entry, so it compares equal to
	 * JalverexContactColorRed and follows it if that entry changes.
	 */
	public static final String JalverexContactColorDefault    = JalverexContactColorRed;
	
	
	//
	// Vertical Positioning
	////////////////////////////////////////////////////////////////////////////
	
	public static final int JalverexPositionTop     = 1;
	/**
	 * Vertical codes run 1 to 3 and share numbers with the side codes below (1 is both Top and
	 * SideUp), so an int alone does not tell which group it belongs to; each parameter has to be
	 * read against its own group.
	 */
	public static final int JalverexPositionMiddle  = 2;
	public static final int JalverexPositionBottom  = 3;
	
	
	//
	// Side Positioning
	////////////////////////////////////////////////////////////////////////////
	
	public static final int JalverexPositionSideUp     = 1;
	/**
	 * Side codes run 1 to 4, one per edge; Up and Down reuse the numbers of Top and Middle.
	 */
	public static final int JalverexPositionSideDown   = 2;
	public static final int JalverexPositionSideLeft   = 3;
	public static final int JalverexPositionSideRight  = 4;
	
	
	//
	// Connection Status for callbacks
	////////////////////////////////////////////////////////////////////////////
	
	public static final int JalverexConnectionStateDidFailAuthentication = 1;
	/**
	 * State codes run from 1 to 7 with no zero, so a 0 state matches none of the named states.
	 */
	public static final int JalverexConnectionStateConnecting            = 2;
	public static final int JalverexConnectionStateConnected             = 3;
	public static final int JalverexConnectionStateDisconnecting         = 4;
	/**
	 * Three disconnected states are kept apart: with timeout (5), with error (6) and plain (7);
	 * the first two have reason codes of matching name below.
	 */
	public static final int JalverexConnectionStateDisconnectedWithTimeout = 5;
	public static final int JalverexConnectionStateDisconnectedWithError = 6;
	public static final int JalverexConnectionStateDisconnected          = 7;
	
	/**
	 * Reason codes are a separate sequence starting at 0 for OK, so state and reason numbers
	 * overlap (1 is both DidFailAuthentication and ReasonTimeout) and must not be mixed.
	 */
	public static final int JalverexConnectionReasonOK                   = 0;
	public static final int JalverexConnectionReasonTimeout              = 1;
	public static final int JalverexConnectionReasonError                = 2;
	public static final int JalverexConnectionReasonReconnectionError    = 3;
	/**
	 * Authentication failure appears in both groups: as state 1 and as reason 4.
	 */
	public static final int JalverexConnectionReasonErrorAuth            = 4;
	
	
	//
	// Chat Presence Types
	////////////////////////////////////////////////////////////////////////////
	
	public static final int JalverexChatPresenceTypeOnline    = 1;
	/**
	 * Presence codes run 1 to 3, with Transfer as the third kind beside Online and Gone.
	 */
	public static final int JalverexChatPresenceTypeGone      = 2;
	public static final int JalverexChatPresenceTypeTransfer  = 3;
	
	
	//
	// Data Collection Field Type Values
	////////////////////////////////////////////////////////////////////////////
	
	public static String JalverexDataCollectionFieldTypeText      = "text";
	/**
	 * Unlike the other groups these field type names are not final; as plain static fields they
	 * are not inlined into callers at compile time, and any assignment is seen by every later
	 * reader.
	 */
	public static String JalverexDataCollectionFieldTypeDate      = "date";
	public static String JalverexDataCollectionFieldTypeEmail     = "email";
	public static String JalverexDataCollectionFieldTypeLink      = "link";
	public static String JalverexDataCollectionFieldTypeNickname  = "nickname";
	public static String JalverexDataCollectionFieldTypeNumber    = "number";
	public static String JalverexDataCollectionFieldTypePhone   = "phone";
	public static String JalverexDataCollectionFieldTypeCheckbox   = "checkbox";
	public static String JalverexDataCollectionFieldTypeFirstName   = "firstname";
	public static String JalverexDataCollectionFieldTypeLastName   = "lastname";
	
	
	//
	// Localization Strings Keys
	////////////////////////////////////////////////////////////////////////////
	
	public static final String JalverexStringAgent    						= "agent";
	/**
	 * Keys are matched by their string value, so the text on the right must equal the key in the
	 * localization data exactly; renaming a constant is harmless, changing its value is not.
	 */
	public static final String JalverexStringAgentTyping    					= "agent_typing";
	public static final String JalverexStringAgentAvailableFormat    		= "agent_available_format";
	public static final String JalverexStringAgentUnavailableFormat  		= "agent_unvailable_format";
	public static final String JalverexStringAgentWaiting  					= "agent_waiting_message";
	public static final String JalverexStringAgentWaitingTransfer			= "agent_waiting_transfer_message";
	/**
	 * The chat adapter joins the Agent label, the agent's name and one of these two labels with
	 * spaces to build a presence line.
	 */
	public static final String JalverexStringAgentOnline  					= "agent_online";
	public static final String JalverexStringAgentOffline 					= "agent_offline";
	
	public static final String JalverexStringChatConnecting					= "chat_connecting";

	/**
	 * UI keys are grouped by control: button_ keys for buttons, alert_ keys for alert titles,
	 * messages and their own buttons.
	 */
	public static final String JalverexStringUISideTab        				= "sidetab_text";
	public static final String JalverexStringUIBtnMinimize    				= "button_minimize";
	public static final String JalverexStringUIBtnClose       				= "button_close";
	public static final String JalverexStringUIBtnSend        				= "button_send";
	public static final String JalverexStringUIAlertBtnOK     				= "button_ok";
	public static final String JalverexStringUIAlertBtnNO     				= "button_no";
	public static final String JalverexStringUIAlertBtnCancel 				= "button_cancel";
	/**
	 * Location and screenshot alerts each have a title key and a message key; the location
	 * settings alert adds a key for its settings button.
	 */
	public static final String JalverexStringUIAlertLocationSettingsTitle 	= "alert_location_settings_title";
	public static final String JalverexStringUIAlertLocationSettingsMessage 	= "alert_location_settings_message";
	public static final String JalverexStringUIAlertLocationSettingsBtnSettings 	= "alert_location_settings_btn_settings";
	public static final String JalverexStringUIAlertLocationAuthTitle 			= "alert_location_request_title";
	public static final String JalverexStringUIAlertLocationAuthMessage 			= "alert_location_request_message";
	public static final String JalverexStringUIAlertScreenshotAuthTitle 			= "alert_screenshot_request_title";
	public static final String JalverexStringUIAlertScreenshotAuthMessage 		= "alert_screenshot_request_message";
	public static final String JalverexStringUIAlertChatClearedMessage 			= "alert_chat_cleared_message";
	public static final String JalverexStringUIAlertChatUnavailableMessage 		= "alert_chat_unavailable_message";
	/**
	 * The chat-unavailable alert has its own OK and Cancel keys rather than reusing button_ok and
	 * button_cancel, so its buttons can be worded separately.
	 */
	public static final String JalverexStringUIAlertChatUnavailableBtnOK			= "alert_chat_unavailable_button_ok";
	public static final String JalverexStringUIAlertChatUnavailableBtnCancel		= "alert_chat_unavailable_button_cancel";
	public static final String JalverexStringUIAlertContactCreationFailureMessage	= "alert_contact_creation_failure_message";
}
