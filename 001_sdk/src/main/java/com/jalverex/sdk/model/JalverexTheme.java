package com.jalverex.sdk.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.jalverex.sdk.Jalverex;
import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.managers.JalverexConfigurationManager;

/**
 * Class that keeps track of the local theme (if any), the default theme values, plus the theme received remotely,
 * and will merge them in a single set of values with local and remote taking precedence over the default theme.
 *
 */
public class JalverexTheme {

    /**
     * Each theme is built once on first request and then cached. Later changes to the local theme
     * or the configuration are not seen unless these fields are reset.
     */
    private static JalverexTheme sMergedTheme = null;
    private static JalverexTheme sDefaultTheme = null;
    private static JalverexTheme sRemoteTheme = null;

    /**
     * The color of the background of the sidetabbutton.
     */
    public int sideButtonBackgroundColor;
    /**
     * The color of the text of the sidetabbutton.
     */
    public int sideButtonTextColor;
    /**
     * The position of the sidetabbutton.
     */
    public int sideButtonPosition;
    /**
     * The side where the sideTab button will be shown.
     */
    public int sideButtonSide;
    /**
     * The color of the background of the chat view.
     */
    public int chatBackgroundColor;
    /**
     * The name of the background image to use in
     * the chat view
     */
    public String chatBackgroundName;
    /**
     * The corner radius of the chat bubbles
     */
    public float chatBubbleCornerRadius;
    /**
     * The background color of the incoming bubbles
     */
    public int chatBubbleIncomingColor;
    /**
     * The text color of the text on the incoming bubbles
     */
    public int chatBubbleIncomingTextColor;
    /**
     * The background color of the outgoing bubbles
     */
    public int chatBubbleOutgoingColor;
    /**
     * The text color of the text on the outgoing bubbles
     */
    public int chatBubbleOutgoingTextColor;
    /**
     * The text color of the status text
     */
    public int chatStatusTextColor;
    /**
     * The background color of the send button
     */
    public int chatSendButtonBackgroundColor;
    /**
     * The text color of the send button
     */
    public int chatSendButtonTextColor;
    /**
     * The computed drawable of the background of the chat view
     */
    public BitmapDrawable chatBackgroundDrawable;

    /**
     * The color of the background of the chat input view
     */
    public int chatInputViewBackgroundColor;

    /**
     * The color of the text of the chat input view
     */
    public int chatInputViewTextColor;

    /**
     * Gets the merged values of the default values, the remote (from the configuration) and the local theme (from the Jalverex object)
     * @return The merged theme JalverexTheme
     */
    public static JalverexTheme getMergedTheme(){
        // The merged theme is computed only on the first call. Each field takes the remote value
        // first, then the local one, then the default.
        if (sMergedTheme == null){
            sMergedTheme = new JalverexTheme();
            JalverexTheme theme = Jalverex.getTheme();
            JalverexTheme defaultTheme = getDefaultTheme();
            JalverexTheme remoteTheme = getThemeFromConfig();
            // With no local theme, the defaults stand in for it. The merge then effectively falls
            // from remote straight to default.
            if (theme == null){
                theme = defaultTheme;
            }
            sMergedTheme.sideButtonBackgroundColor = correctColor(remoteTheme.sideButtonBackgroundColor, theme.sideButtonBackgroundColor, defaultTheme.sideButtonBackgroundColor);
            sMergedTheme.sideButtonTextColor = correctColor(remoteTheme.sideButtonTextColor, theme.sideButtonTextColor, defaultTheme.sideButtonTextColor);
            sMergedTheme.sideButtonPosition = correctValue(remoteTheme.sideButtonPosition, theme.sideButtonPosition, defaultTheme.sideButtonPosition);
            sMergedTheme.sideButtonSide = correctValue(remoteTheme.sideButtonSide, theme.sideButtonSide, defaultTheme.sideButtonSide);
            sMergedTheme.chatBackgroundColor = correctColor(remoteTheme.chatBackgroundColor, theme.chatBackgroundColor, defaultTheme.chatBackgroundColor);
            sMergedTheme.chatBackgroundName = correctString(remoteTheme.chatBackgroundName, theme.chatBackgroundName, defaultTheme.chatBackgroundName);
            // The drawable is never merged from the sources. It is always rebuilt from the merged
            // chatBackgroundName below.
            sMergedTheme.chatBackgroundDrawable = null;
            sMergedTheme.chatBubbleCornerRadius = correctFloat(remoteTheme.chatBubbleCornerRadius, theme.chatBubbleCornerRadius, defaultTheme.chatBubbleCornerRadius);
            sMergedTheme.chatBubbleIncomingColor = correctColor(remoteTheme.chatBubbleIncomingColor, theme.chatBubbleIncomingColor, defaultTheme.chatBubbleIncomingColor);
            sMergedTheme.chatBubbleIncomingTextColor = correctColor(remoteTheme.chatBubbleIncomingTextColor, theme.chatBubbleIncomingTextColor, defaultTheme.chatBubbleIncomingTextColor);
            sMergedTheme.chatBubbleOutgoingColor = correctColor(remoteTheme.chatBubbleOutgoingColor, theme.chatBubbleOutgoingColor, defaultTheme.chatBubbleOutgoingColor);
            sMergedTheme.chatBubbleOutgoingTextColor = correctColor(remoteTheme.chatBubbleOutgoingTextColor, theme.chatBubbleOutgoingTextColor, defaultTheme.chatBubbleOutgoingTextColor);
            sMergedTheme.chatStatusTextColor = correctColor(remoteTheme.chatStatusTextColor, theme.chatStatusTextColor, defaultTheme.chatStatusTextColor);
            sMergedTheme.chatSendButtonBackgroundColor = correctColor(remoteTheme.chatSendButtonBackgroundColor, theme.chatSendButtonBackgroundColor, defaultTheme.chatSendButtonBackgroundColor);
            sMergedTheme.chatSendButtonTextColor = correctColor(remoteTheme.chatSendButtonTextColor, theme.chatSendButtonTextColor, defaultTheme.chatSendButtonTextColor);

            /* Let's compute the background image for the chat view */
            if (sMergedTheme.chatBackgroundName != null){
                // A resource that is already a BitmapDrawable is used as is.
                Drawable dr = JalverexUtils.getResourceByName(sMergedTheme.chatBackgroundName);
                BitmapDrawable bkgImage = (dr instanceof BitmapDrawable) ? (BitmapDrawable)dr : null;
                // Any other drawable type is decoded again as a bitmap by resource id, so that it
                // can be tiled.
                if (dr != null && !(dr instanceof  BitmapDrawable)){
                    int resID = JalverexUtils.getResourceIDByName(sMergedTheme.chatBackgroundName);
                    Bitmap btm = BitmapFactory.decodeResource(JalverexUtils.getResources(), resID);
                    bkgImage = new BitmapDrawable(JalverexUtils.getResources(), btm);
                }
                if (bkgImage != null){
                    // The image repeats on both axes to fill the chat view, rather than being
                    // stretched.
                    bkgImage.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    sMergedTheme.chatBackgroundDrawable = bkgImage;
                }
            }

            sMergedTheme.chatInputViewBackgroundColor = correctColor(remoteTheme.chatInputViewBackgroundColor, theme.chatInputViewBackgroundColor, defaultTheme.chatInputViewBackgroundColor);
            sMergedTheme.chatInputViewTextColor       = correctColor(remoteTheme.chatInputViewTextColor, theme.chatInputViewTextColor, defaultTheme.chatInputViewTextColor);
        }
        return sMergedTheme;
    }

    /**
     * Gets the default values for the theme
     * @return a JalverexTheme with the default values for all the fields
     */
    public static JalverexTheme getDefaultTheme(){
        // No chatBackgroundName is set here. The default is therefore no background image, only
        // chatBackgroundColor.
        if (sDefaultTheme == null){
            sDefaultTheme = new JalverexTheme();
            sDefaultTheme.sideButtonBackgroundColor = Color.parseColor("#3E78A6");
            sDefaultTheme.sideButtonTextColor       = Color.parseColor("#ECF0F1");
            // Position 2 and side 3 are used when neither the configuration nor the local theme
            // sets a value.
            sDefaultTheme.sideButtonPosition        = 2;
            sDefaultTheme.sideButtonSide            = 3;
            sDefaultTheme.chatBackgroundColor       = Color.parseColor("#ECF0F1");
            sDefaultTheme.chatBubbleCornerRadius    = 4.0f;
            sDefaultTheme.chatBubbleIncomingColor   = Color.parseColor("#DEDED9");
            sDefaultTheme.chatBubbleIncomingTextColor = Color.parseColor("#333333");
            sDefaultTheme.chatBubbleOutgoingColor   = Color.parseColor("#3E78A6");
            sDefaultTheme.chatBubbleOutgoingTextColor = Color.parseColor("#ECF0F1");
            sDefaultTheme.chatStatusTextColor       = Color.parseColor("#333333");
            sDefaultTheme.chatSendButtonBackgroundColor = Color.parseColor("#E4EAE7");
            sDefaultTheme.chatSendButtonTextColor   = Color.parseColor("#3E78A6");

            sDefaultTheme.chatInputViewBackgroundColor = Color.parseColor("#B2C9DB");
            sDefaultTheme.chatInputViewTextColor       = Color.parseColor("#181818");
        }
        return sDefaultTheme;
    }

    /**
     * Retrieves the JalverexTheme fields of the current configuration
     * @return a JalverexTheme object with fields corresponding to the ones in the current configuration
     */
    public static JalverexTheme getThemeFromConfig(){
        if (sRemoteTheme == null) {
            sRemoteTheme = new JalverexTheme();
            sRemoteTheme.sideButtonBackgroundColor = JalverexConfigurationManager.manager().getColor("sidetab_background_color");
            sRemoteTheme.sideButtonTextColor = JalverexConfigurationManager.manager().getColor("sidetab_text_color");
            // A fallback of 0 counts as unset in correctValue. When the key is absent, the local
            // or default value is used.
            sRemoteTheme.sideButtonPosition = JalverexConfigurationManager.manager().getConfigurationInt("sidetab_position", 0);
            sRemoteTheme.sideButtonSide = JalverexConfigurationManager.manager().getConfigurationInt("sidetab_side_position", 0);
            sRemoteTheme.chatBackgroundColor = JalverexConfigurationManager.manager().getColor("chat_background_color");
            // A fallback of 0.0 counts as unset in correctFloat. When the key is absent, the local
            // or default radius is used.
            sRemoteTheme.chatBubbleCornerRadius = JalverexConfigurationManager.manager().getConfigurationFloat("chat_balloon_corner_radius", 0.0f);
            sRemoteTheme.chatBubbleIncomingColor = JalverexConfigurationManager.manager().getColor("chat_balloon_agent_background_color");
            sRemoteTheme.chatBubbleIncomingTextColor = JalverexConfigurationManager.manager().getColor("chat_balloon_agent_text_color");
            sRemoteTheme.chatBubbleOutgoingColor = JalverexConfigurationManager.manager().getColor("chat_balloon_customer_background_color");
            sRemoteTheme.chatBubbleOutgoingTextColor = JalverexConfigurationManager.manager().getColor("chat_balloon_customer_text_color");
            sRemoteTheme.chatStatusTextColor = JalverexConfigurationManager.manager().getColor("chat_balloon_system_text_color");
            sRemoteTheme.chatSendButtonBackgroundColor = JalverexConfigurationManager.manager().getColor("chat_send_button_background_color");
            sRemoteTheme.chatSendButtonTextColor = JalverexConfigurationManager.manager().getColor("chat_send_button_text_color");
            // A missing image path leaves chatBackgroundName null, so correctString falls through
            // to the local or default name.
            String imagename = JalverexConfigurationManager.manager().getConfigurationString("chat_background_image_path", null);
            if (imagename != null) {
                sRemoteTheme.chatBackgroundName = imagename;
            }

            sRemoteTheme.chatInputViewBackgroundColor   = JalverexConfigurationManager.manager().getColor("chat_input_view_background_color");
            sRemoteTheme.chatInputViewTextColor         = JalverexConfigurationManager.manager().getColor("chat_input_view_text_color");
        }
        return sRemoteTheme;
    }

    /**
     * Null means unset. An empty string counts as set and wins.
     */
    private static String correctString(String remote, String local, String defValue){
        if (remote != null){
            return remote;
        } else if (local != null){
            return local;
        } else {
            return defValue;
        }
    }

    /**
     * Only values greater than zero count as set. Zero and negative values fall through to the
     * next source.
     */
    private static int correctValue(int remote, int local, int defValue){
        if (remote > 0){
            return remote;
        } else if (local > 0){
            return local;
        } else {
            return defValue;
        }
    }

    /**
     * An opaque ARGB color has its alpha byte at 0xFF, so its int value is negative. A negative
     * value counts as set here. For example, #3E78A6 parses to 0xFF3E78A6, which is -12683098.
     * Zero, which is also what an unassigned int field holds, falls through. So does any color
     * with alpha below 0x80.
     */
    private static int correctColor(int remote, int local, int defValue){
        if (remote < 0){
            return remote;
        } else if (local < 0){
            return local;
        } else {
            return defValue;
        }
    }

    /**
     * Only radii greater than 0.0 count as set. Zero, negative values and NaN fall through.
     */
    private static float correctFloat(float remote, float local, float defValue){
        if (remote > 0.0f){
            return remote;
        } else if (local > 0.0f){
            return local;
        } else {
            return defValue;
        }
    }

    /**
     * Parses a hexadecimal color string like #ff22ff and converts it into a integer value
     * @param color the color string to parse
     * @return the parsed color, or -1 if the string cannot be parsed
     */
    public static int parseColorString(String color){
        // Any exception from parsing, including for a null or malformed string, yields -1. Because
        // -1 is negative, correctColor treats it as a set color.
        try {
            return Color.parseColor(color);
        } catch (Exception e){
            return -1;
        }
    }
}
