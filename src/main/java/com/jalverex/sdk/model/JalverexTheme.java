/*
 * Builds the colors and layout settings of the chat screen by merging three sources field by
 * field: values read from the remote configuration, a theme the app handed to JalverexCore, and
 * hard-coded defaults. Colors are kept as "#RRGGBB" strings. To merge them, each string is parsed
 * back to an ARGB int, the first negative int (alpha of 0x80 or more, which every six-digit string
 * gives) wins, and the winner is formatted back to a string. The string "0" marks a missing color,
 * and 0, -1 or null mark missing numbers and strings. Each of the three built themes is cached in
 * a static field, and only the merged one can be cleared.
 */
package com.jalverex.sdk.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.JalverexConfigurationManager;
import com.jalverex.sdk.internal.JalverexCore;

/**
 * A plain holder of public fields; a fresh instance has null strings, zero ints and a corner
 * radius of -1, which the merge helpers all read as unset.
 */
public class JalverexTheme {
	/**
	 * The receipt fields are tri-state: ENABLED, DISABLED, or null when a source gives no value,
	 * so the next source applies.
	 */
	public static final String ENABLED = "enabled";
	public static final String DISABLED = "disabled";
	
	/**
	 * Lazily built caches. resetMergedTheme clears only sMergedTheme, so a rebuild still reuses
	 * the remote and default themes already cached here.
	 */
	private static JalverexTheme sMergedTheme = null;
	private static JalverexTheme sDefaultTheme = null;
	private static JalverexTheme sRemoteTheme = null;
	
	public String sideButtonBackgroundColor; /* #rrggbb, 'sidetab_background_color'*/
	public String sideButtonTextColor; /* #rrggbb, 'sidetab_text_color' */
	public int sideButtonPosition; /* 'sidetab_position' */
	public int sideButtonSide; /* 'sidetab_side_position' */
	public String chatBackgroundColor; /* #rrggbb, chat_background_color */
	public String chatBackgroundName; /* chat_background_image_path. SDK: resource name */
	/**
	 * -1 marks the radius as unset; correctFloat accepts any value of zero or more, so a radius of
	 * 0 is a real choice.
	 */
	public float chatBubbleCornerRadius = -1; /* chat_balloon_corner_radius */
	public String chatBubbleIncomingColor; /* #rrggbb, 'chat_balloon_agent_background_color' */
	public String chatBubbleIncomingTextColor; /* #rrggbb, 'chat_balloon_agent_text_color' */
	public String chatBubbleOutgoingColor; /* #rrggbb, 'chat_balloon_customer_background_color' */
	public String chatBubbleOutgoingTextColor; /* #rrggbb, 'chat_balloon_customer_text_color' */
	public String chatStatusTextColor; /* #rrggbb, 'chat_balloon_system_text_color' */
	public String showReceiptsOnChatBubble; /* 'chat_balloon_receipts_enabled' */
	public String showReadReceiptOnChatBubble; /* 'chat_balloon_read_receipts_enabled' */
	public String chatSendButtonBackgroundColor; /* #rrggbb, 'chat_send_button_background_color' */
	public String chatSendButtonTextColor; /* #rrggbb, 'chat_send_button_text_color' */
	public String chatInputViewBackgroundColor; /* #rrggbb, 'chat_input_view_background_color' */
	public String chatInputViewTextColor; /* #rrggbb, 'chat_input_view_text_color' */
	public String chatTopViewBackgroundColor; /* #rrggbb, 'chat_input_top_view_background_color' */
	public String chatTopViewButtonTextColor; /* #rrggbb, 'chat_input_top_view_button_text_color' */
	public String chatLoadingBackgroundColor; /* #rrggbb, 'chat_loader_background_color' */
	public String chatLoadingSpinnerColor; /* #rrggbb, 'chat_loader_spinner_color' */
	public String chatLoadingTextColor; /* #rrggbb, 'chat_loader_text_color' */
	
	/* stuff that is not returned as remote config */
	public BitmapDrawable chatBackgroundDrawable; /* a repetitive pattern drawable */
	
	/**
	 * Provide the theme values - the first valid value of these will be returned: remote theme, dev theme, hard-coded default theme
	 * @return remote configuration values, falling back to developer-given values, falling back to hard-coded defaults
	 */
	public static JalverexTheme getMergedTheme() {
		// Built once and then returned as is until resetMergedTheme clears it, so later changes to
		// the dev theme do not show before that.
		if (sMergedTheme == null) {
			sMergedTheme = new JalverexTheme();
			// The dev theme is read from JalverexCore on each rebuild; when it gives null, the
			// default theme stands in for it below.
			JalverexTheme devTheme = JalverexCore.getTheme();
			JalverexTheme defaultTheme = JalverexTheme.getDefaultTheme();
			JalverexTheme remoteTheme = JalverexTheme.getThemeFromConfig();

			if (devTheme == null) { // dev didn't care about themes
				devTheme = defaultTheme; // fall back to the default theme
			}
			
			// Trace: if the remote string is "#3E78A6", parseColorString returns 0xFF3E78A6, which
			// is negative as an int, so correctColor takes it and convertIntToHex gives back
			// "#3E78A6". If the remote string is "0" or the dev field is null, the parse yields 0
			// and the next source is tried. A dev color written as "#40FF0000" parses to a
			// positive int and is passed over as well.
			sMergedTheme.sideButtonBackgroundColor = 
					convertIntToHex(
						correctColor(
							JalverexTheme.parseColorString(remoteTheme.sideButtonBackgroundColor),
							JalverexTheme.parseColorString(devTheme.sideButtonBackgroundColor),
							JalverexTheme.parseColorString(defaultTheme.sideButtonBackgroundColor)
									)
							);
			sMergedTheme.sideButtonTextColor = 
					convertIntToHex(
							correctColor(
									JalverexTheme.parseColorString(remoteTheme.sideButtonTextColor),
									JalverexTheme.parseColorString(devTheme.sideButtonTextColor),
									JalverexTheme.parseColorString(defaultTheme.sideButtonTextColor)
											)
									);
			// Position and side accept only values above zero; the 0 held by a fresh instance or
			// read as the config default falls through to the defaults 2 and 3.
			sMergedTheme.sideButtonPosition = correctValue(remoteTheme.sideButtonPosition, devTheme.sideButtonPosition, defaultTheme.sideButtonPosition);
			sMergedTheme.sideButtonSide = correctValue(remoteTheme.sideButtonSide, devTheme.sideButtonSide, defaultTheme.sideButtonSide);
			sMergedTheme.chatBackgroundColor = 
					convertIntToHex(
							correctColor(
									JalverexTheme.parseColorString(remoteTheme.chatBackgroundColor),
									JalverexTheme.parseColorString(devTheme.chatBackgroundColor),
									JalverexTheme.parseColorString(defaultTheme.chatBackgroundColor)
											)
									);
			// The name has to be merged before the drawable step further down, which reads it from
			// sMergedTheme.
			sMergedTheme.chatBackgroundName = correctString(remoteTheme.chatBackgroundName, devTheme.chatBackgroundName, defaultTheme.chatBackgroundName);
			// The dev theme's drawable is never carried over; the merged drawable can only be
			// built from chatBackgroundName below.
			sMergedTheme.chatBackgroundDrawable = null; // there should not be a remote drawable
			// Example: remote -1 and dev 0 give 0, because zero counts as set; remote -1 and dev
			// -1 give the default 4.
			sMergedTheme.chatBubbleCornerRadius = correctFloat(remoteTheme.chatBubbleCornerRadius, devTheme.chatBubbleCornerRadius, defaultTheme.chatBubbleCornerRadius);
			sMergedTheme.chatBubbleIncomingColor = 
					convertIntToHex(
							correctColor(
									JalverexTheme.parseColorString(remoteTheme.chatBubbleIncomingColor),
									JalverexTheme.parseColorString(devTheme.chatBubbleIncomingColor),
									JalverexTheme.parseColorString(defaultTheme.chatBubbleIncomingColor)
											)
									);
			sMergedTheme.chatBubbleIncomingTextColor= 
					convertIntToHex(
							correctColor(
									JalverexTheme.parseColorString(remoteTheme.chatBubbleIncomingTextColor),
									JalverexTheme.parseColorString(devTheme.chatBubbleIncomingTextColor),
									JalverexTheme.parseColorString(defaultTheme.chatBubbleIncomingTextColor)
											)
									);
			sMergedTheme.chatBubbleOutgoingColor = 
					convertIntToHex(
							correctColor(
									JalverexTheme.parseColorString(remoteTheme.chatBubbleOutgoingColor),
									JalverexTheme.parseColorString(devTheme.chatBubbleOutgoingColor),
									JalverexTheme.parseColorString(defaultTheme.chatBubbleOutgoingColor)
											)
									);
			sMergedTheme.chatBubbleOutgoingTextColor= 
					convertIntToHex(
							correctColor(
									JalverexTheme.parseColorString(remoteTheme.chatBubbleOutgoingTextColor),
									JalverexTheme.parseColorString(devTheme.chatBubbleOutgoingTextColor),
									JalverexTheme.parseColorString(defaultTheme.chatBubbleOutgoingTextColor)
											)
									);
			sMergedTheme.chatStatusTextColor= 
					convertIntToHex(
							correctColor(
									JalverexTheme.parseColorString(remoteTheme.chatStatusTextColor),
									JalverexTheme.parseColorString(devTheme.chatStatusTextColor),
									JalverexTheme.parseColorString(defaultTheme.chatStatusTextColor)
											)
									);
			sMergedTheme.chatSendButtonBackgroundColor= 
					convertIntToHex(
							correctColor(
									JalverexTheme.parseColorString(remoteTheme.chatSendButtonBackgroundColor),
									JalverexTheme.parseColorString(devTheme.chatSendButtonBackgroundColor),
									JalverexTheme.parseColorString(defaultTheme.chatSendButtonBackgroundColor)
											)
									);			
			sMergedTheme.chatSendButtonTextColor= 
					convertIntToHex(
							correctColor(
									JalverexTheme.parseColorString(remoteTheme.chatSendButtonTextColor),
									JalverexTheme.parseColorString(devTheme.chatSendButtonTextColor),
									JalverexTheme.parseColorString(defaultTheme.chatSendButtonTextColor)
											)
									);			
			
			sMergedTheme.chatLoadingBackgroundColor= 
					convertIntToHex(
							correctColor(
									JalverexTheme.parseColorString(remoteTheme.chatLoadingBackgroundColor),
									JalverexTheme.parseColorString(devTheme.chatLoadingBackgroundColor),
									JalverexTheme.parseColorString(defaultTheme.chatLoadingBackgroundColor)
											)
									);						
			sMergedTheme.chatLoadingSpinnerColor= 
					convertIntToHex(
							correctColor(
									JalverexTheme.parseColorString(remoteTheme.chatLoadingSpinnerColor),
									JalverexTheme.parseColorString(devTheme.chatLoadingSpinnerColor),
									JalverexTheme.parseColorString(defaultTheme.chatLoadingSpinnerColor)
											)
									);						
			sMergedTheme.chatLoadingTextColor= 
					convertIntToHex(
							correctColor(
									JalverexTheme.parseColorString(remoteTheme.chatLoadingTextColor),
									JalverexTheme.parseColorString(devTheme.chatLoadingTextColor),
									JalverexTheme.parseColorString(defaultTheme.chatLoadingTextColor)
											)
									);						
			// try to create the pattern drawable from the resource name
			if (sMergedTheme.chatBackgroundName != null) {
				// If no drawable is found under this name, dr and bkgImage stay null and the
				// merged theme keeps no background drawable.
				Drawable dr = JalverexUtils.getResourceByName(sMergedTheme.chatBackgroundName);
				BitmapDrawable bkgImage = dr instanceof BitmapDrawable ? (BitmapDrawable)dr : null;
				if (dr != null) {
					// A drawable that is not a BitmapDrawable is loaded again by resource ID as a
					// Bitmap and wrapped, so that tiling can be set on it.
					if (!(dr instanceof BitmapDrawable)){
						// try harder to get the background image
						int resID = JalverexUtils.getResourceIDByName(sMergedTheme.chatBackgroundName);
						Bitmap btm = BitmapFactory.decodeResource(JalverexUtils.getResources(), resID);
						bkgImage = new BitmapDrawable(JalverexUtils.getResources(), btm);
					}
				}
				if (bkgImage != null) { // there is a background image!
					// REPEAT on both axes tiles the image across the chat background as a pattern
					// instead of stretching a single copy.
					bkgImage.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
					sMergedTheme.chatBackgroundDrawable = bkgImage;
				}
			}
			
			sMergedTheme.chatInputViewBackgroundColor= 
					convertIntToHex(
							correctColor(
									JalverexTheme.parseColorString(remoteTheme.chatInputViewBackgroundColor),
									JalverexTheme.parseColorString(devTheme.chatInputViewBackgroundColor),
									JalverexTheme.parseColorString(defaultTheme.chatInputViewBackgroundColor)
											)
									);
			sMergedTheme.chatInputViewTextColor= 
					convertIntToHex(
							correctColor(
									JalverexTheme.parseColorString(remoteTheme.chatInputViewTextColor),
									JalverexTheme.parseColorString(devTheme.chatInputViewTextColor),
									JalverexTheme.parseColorString(defaultTheme.chatInputViewTextColor)
											)
									);
			sMergedTheme.chatTopViewBackgroundColor= 
					convertIntToHex(
							correctColor(
									JalverexTheme.parseColorString(remoteTheme.chatTopViewBackgroundColor),
									JalverexTheme.parseColorString(devTheme.chatTopViewBackgroundColor),
									JalverexTheme.parseColorString(defaultTheme.chatTopViewBackgroundColor)
											)
									);
			
			sMergedTheme.chatTopViewButtonTextColor= 
					convertIntToHex(
							correctColor(
									JalverexTheme.parseColorString(remoteTheme.chatTopViewButtonTextColor),
									JalverexTheme.parseColorString(devTheme.chatTopViewButtonTextColor),
									JalverexTheme.parseColorString(defaultTheme.chatTopViewButtonTextColor)
											)
									);			
			// A null remote value (key absent) falls to the dev value, then to DISABLED from the
			// defaults, so these never end up null; readers test them with isEnabled.
			sMergedTheme.showReceiptsOnChatBubble = correctString(remoteTheme.showReceiptsOnChatBubble, devTheme.showReceiptsOnChatBubble, defaultTheme.showReceiptsOnChatBubble); 
			sMergedTheme.showReadReceiptOnChatBubble = correctString(remoteTheme.showReadReceiptOnChatBubble, devTheme.showReadReceiptOnChatBubble, defaultTheme.showReadReceiptOnChatBubble);
		}
		
		return sMergedTheme;
	}
	
	/**
	 * Set the default values for a theme.
	 * @return a set of hard-coded default theme values
	 */
	public static JalverexTheme getDefaultTheme() {
		if (sDefaultTheme == null) {
			sDefaultTheme = new JalverexTheme();
			
			// jalverexBlue returns an opaque ARGB int; convertIntToHex drops the alpha and gives
			// "#3E78A6".
			sDefaultTheme.sideButtonBackgroundColor = convertIntToHex(JalverexTheme.jalverexBlue()); 
			JalverexTheme.parseColorString(sDefaultTheme.sideButtonBackgroundColor); // test to see all works
			// Literals without alpha such as 0xECF0F1 work here because only the low 24 bits are
			// kept: "#ECF0F1", which parses back as opaque.
			sDefaultTheme.sideButtonTextColor = convertIntToHex(0xECF0F1); 
			// Both defaults are above zero, so correctValue always ends on a usable value.
			sDefaultTheme.sideButtonPosition = 2;
			sDefaultTheme.sideButtonSide = 3;
			sDefaultTheme.chatBackgroundColor = convertIntToHex(0xECF0F1);
			sDefaultTheme.chatBubbleCornerRadius = 4;
			sDefaultTheme.chatBubbleIncomingColor = convertIntToHex(0xDEDED9);
			sDefaultTheme.chatBubbleIncomingTextColor = convertIntToHex(0x333333);
			sDefaultTheme.chatBubbleOutgoingColor = convertIntToHex(JalverexTheme.jalverexBlue());
			sDefaultTheme.chatBubbleOutgoingTextColor = convertIntToHex(0xECF0F1);
			sDefaultTheme.chatStatusTextColor = convertIntToHex(0x333333);

			sDefaultTheme.chatSendButtonBackgroundColor = convertIntToHex(0xE4EAE7);
			sDefaultTheme.chatSendButtonTextColor = convertIntToHex(JalverexTheme.jalverexBlue());

			sDefaultTheme.chatInputViewBackgroundColor = convertIntToHex(0xB2C9DB);
			sDefaultTheme.chatInputViewTextColor = convertIntToHex(0x181818);
			// The top view background reuses the send-button text color, so this must come after
			// that field is set; here both are "#3E78A6".
			sDefaultTheme.chatTopViewBackgroundColor = sDefaultTheme.chatSendButtonTextColor;
			// The string just set is parsed back to an int, passed to
			// foregroundColorForBackground, and the result formatted, so it depends on the
			// previous line.
			sDefaultTheme.chatTopViewButtonTextColor = convertIntToHex(JalverexUtils.foregroundColorForBackground(JalverexTheme.parseColorString(sDefaultTheme.chatTopViewBackgroundColor)));
			sDefaultTheme.chatLoadingBackgroundColor = sDefaultTheme.chatSendButtonTextColor; // same as top view;
			// 0xffffffff is masked to its low 24 bits, giving "#FFFFFF".
			sDefaultTheme.chatLoadingSpinnerColor = convertIntToHex(0xffffffff);
			// The loading text reuses the send-button background, so that field must be set first.
			sDefaultTheme.chatLoadingTextColor = sDefaultTheme.chatSendButtonBackgroundColor;
			// Both default to DISABLED, which keeps the merged flags from ever being null.
			sDefaultTheme.showReceiptsOnChatBubble = DISABLED;
			sDefaultTheme.showReadReceiptOnChatBubble = DISABLED;
		}
		
		return sDefaultTheme;
	}
	
	/**
	 * get the theme from the configuration
	 * @return the theme extracted from the remote configuration values
	 */
	public static JalverexTheme getThemeFromConfig() {
		// Read once from whatever the configuration manager holds on first call; resetMergedTheme
		// does not clear this cache, so later config changes are not picked up here.
		if (sRemoteTheme == null) {
			sRemoteTheme = new JalverexTheme();
			
			// Any color for which getColor yields 0 becomes the string "0", which the merge reads
			// as missing.
			sRemoteTheme.sideButtonBackgroundColor = convertIntToHex(JalverexConfigurationManager.manager().getColor("sidetab_background_color"));
			sRemoteTheme.sideButtonTextColor = convertIntToHex(JalverexConfigurationManager.manager().getColor("sidetab_text_color"));
			// An absent key gives 0, which correctValue treats as unset.
			sRemoteTheme.sideButtonPosition = JalverexConfigurationManager.manager().getConfigurationInt("sidetab_position", 0);
			sRemoteTheme.sideButtonSide = JalverexConfigurationManager.manager().getConfigurationInt("sidetab_side_position", 0);
			sRemoteTheme.chatBackgroundColor = convertIntToHex(JalverexConfigurationManager.manager().getColor("chat_background_color"));
			// An absent key gives -1.0f, which correctFloat treats as unset.
			sRemoteTheme.chatBubbleCornerRadius = JalverexConfigurationManager.manager().getConfigurationFloat("chat_balloon_corner_radius", -1.0f);
			sRemoteTheme.chatBubbleIncomingColor = convertIntToHex(JalverexConfigurationManager.manager().getColor("chat_balloon_agent_background_color"));
			sRemoteTheme.chatBubbleIncomingTextColor = convertIntToHex(JalverexConfigurationManager.manager().getColor("chat_balloon_agent_text_color"));
			sRemoteTheme.chatBubbleOutgoingColor = convertIntToHex(JalverexConfigurationManager.manager().getColor("chat_balloon_customer_background_color"));
			sRemoteTheme.chatBubbleOutgoingTextColor = convertIntToHex(JalverexConfigurationManager.manager().getColor("chat_balloon_customer_text_color"));
			sRemoteTheme.chatStatusTextColor = convertIntToHex(JalverexConfigurationManager.manager().getColor("chat_balloon_system_text_color"));
			sRemoteTheme.chatSendButtonBackgroundColor = convertIntToHex(JalverexConfigurationManager.manager().getColor("chat_send_button_background_color"));
			sRemoteTheme.chatSendButtonTextColor = convertIntToHex(JalverexConfigurationManager.manager().getColor("chat_send_button_text_color"));
			sRemoteTheme.chatLoadingBackgroundColor = convertIntToHex(JalverexConfigurationManager.manager().getColor("chat_loader_background_color"));
			sRemoteTheme.chatLoadingSpinnerColor = convertIntToHex(JalverexConfigurationManager.manager().getColor("chat_loader_spinner_color"));
			sRemoteTheme.chatLoadingTextColor = convertIntToHex(JalverexConfigurationManager.manager().getColor("chat_loader_text_color"));
			
			// try to get the image name from conf
			String imagename = JalverexConfigurationManager.manager().getConfigurationString("chat_background_image_path", null);
			// Only a present name is stored; otherwise the field stays null and the merge falls
			// back to the dev or default name.
			if (imagename != null) {
				sRemoteTheme.chatBackgroundName = imagename;
			}
			
			sRemoteTheme.chatInputViewBackgroundColor = convertIntToHex(JalverexConfigurationManager.manager().getColor("chat_input_view_background_color"));
			sRemoteTheme.chatInputViewTextColor = convertIntToHex(JalverexConfigurationManager.manager().getColor("chat_input_view_text_color"));
			sRemoteTheme.chatTopViewBackgroundColor = convertIntToHex(JalverexConfigurationManager.manager().getColor("chat_input_top_view_background_color"));
			sRemoteTheme.chatTopViewButtonTextColor= convertIntToHex(JalverexConfigurationManager.manager().getColor("chat_input_top_view_button_text_color"));
			// The string lookup only tests whether the key exists. If it does, the boolean read
			// picks ENABLED or DISABLED; if not, the field stays null so the dev or default value
			// applies.
			sRemoteTheme.showReceiptsOnChatBubble = JalverexConfigurationManager.manager().getConfigurationString("chat_balloon_receipts_enabled", null) != null ? (JalverexConfigurationManager.manager().getConfigurationBoolean("chat_balloon_receipts_enabled", false) ? ENABLED : DISABLED) : null;
			sRemoteTheme.showReadReceiptOnChatBubble = JalverexConfigurationManager.manager().getConfigurationString("chat_balloon_read_receipts_enabled", null) != null ? (JalverexConfigurationManager.manager().getConfigurationBoolean("chat_balloon_read_receipts_enabled", false) ? ENABLED : DISABLED) : null;
		}
		
		return sRemoteTheme;
	}
	
	/**
	 * @param newColor color value to be checked
	 * @param oldColor the fall back color value
	 * @param defaultColor the hard coded default
	 * @return the first negative (parsed, high alpha) color value among the first two parameters, otherwise the default
	 */
	private static int correctColor(int newColor, int oldColor, int defaultColor) {
		// A negative int means the top alpha bit is set. parseColorString returns 0 on failure,
		// which is never negative, so failed parses fall through. The default is returned
		// unchecked, even when it is 0.
		return newColor < 0 ? newColor : (oldColor < 0 ? oldColor : defaultColor);
	}
	
	private static String correctString(String newString, String oldString, String defaultValue) {
		// Only null falls through; an empty string counts as a value and wins.
		return newString != null ? newString : (oldString != null ? oldString : defaultValue);
	}

	private static int correctValue(int newValue, int oldValue, int defaultValue) {
		// Only values above zero are kept; zero and negative values both fall through to the next
		// source.
		return newValue > 0 ? newValue : (oldValue > 0 ? oldValue : defaultValue);
	}
	
	private static float correctFloat(float newValue, float oldValue, float defaultValue) {
		// Zero counts as a valid value here, unlike correctValue; only negative numbers such as
		// the -1 marker fall through.
		return newValue >= 0 ? newValue : (oldValue >= 0 ? oldValue: defaultValue);
	}
		
	/**
	 * Jalverex red predefined color
	 * @return Color.parseColor("#DD5654");
	 */
	public static int jalverexRed() {
		return Color.parseColor("#DD5654");
	}

	/**
	 * Jalverex blue predefined color
	 * @return Color.parseColor("#3E78A6");
	 */
	public static int jalverexBlue() {
		return Color.parseColor("#3E78A6");
	}
	
	/**
	 * Jalverex green predefined color
	 * @return Color.parseColor("#80BC7A");
	 */
	public static int jalverexGreen() {
		return Color.parseColor("#80BC7A");
	}
	
	/**
	 * Jalverex white color with alpha value
	 * @return Color white with alpha
	 */
	public static int jalverexWhiteAlpha(double alpha) {
		// Alpha outside 0..1 returns opaque white (0xFFFFFFFF) rather than an error.
		if ((alpha < 0) || (alpha > 1)) {
			return 0xffffffff;
		}
		// Example: alpha 0.5 gives ceil(127.5) = 128, so "80" and "#80FFFFFF". A small alpha
		// is padded to two hex digits, for example 0.01 gives "03".
		String alphaHex = String.format("%02X", (int)Math.ceil(alpha * 255));
		return Color.parseColor("#" + alphaHex + "FFFFFF");
	}
	
	/**
	 * 
	 * @param value the value from the boolean config (as String)
	 * @return true if the value is 'enabled', false otherwise
	 */
	public static boolean isEnabled(String value) {
		if (value == null) {
			return false;
		}
		// The comparison ignores case, so "Enabled" counts too; DISABLED or any other text gives
		// false.
		return value.equalsIgnoreCase(ENABLED);
	}
	
	/*
	 * Reset the merged theme
	 */
	public static void resetMergedTheme() {
		// The next getMergedTheme call rebuilds the theme, rereading the dev theme and merging it
		// with the cached remote and default themes. Callers holding the old instance keep its old
		// values.
		sMergedTheme = null;
	}
	
	public static String convertIntToHex(int color) {
		// Zero becomes "0" rather than "#000000", the marker for no color. Other ints lose their
		// alpha, e.g. 0xFF000000 gives "#000000", which parses back as opaque black and so still
		// counts as a valid color.
		if (color == 0) {
			return "0";
		}
		return String.format("#%06X", (0xFFFFFF & color));
	}
	
	public static int parseColorString(String color) {
		try {
			// A bare "3E78A6" gets the "#" prefix added. A null argument throws on startsWith and
			// ends in the catch block, returning 0.
			if (!color.startsWith("#")) {
				color = "#" + color;
			}
			// Color.parseColor accepts "#RRGGBB" (alpha set to FF) or "#AARRGGBB" and throws
			// IllegalArgumentException on anything else, including the "0" marker, which reaches
			// it as "#0".
			int c = Color.parseColor(color);
			return c;
		} catch (Exception e) {
			// 0 is the failure value; since it is not negative, correctColor skips it and tries
			// the next source.
			return 0x00;
		}
	}
}
