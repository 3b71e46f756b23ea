/*
 * Parses a bot message's top-level "quick_replies" array into JalverexBotButtonKind buttons and
 * reads the layout direction from "quick_replies_orientation". The constructor copies the
 * orientation onto each button, so a button carries its layout hint after being separated from the
 * template. getElements returns the buttons in JSON order, and getType returns "quick_replies".
 */
package com.jalverex.sdk.model.bot.templates;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.model.bot.templates.elementkinds.JalverexBotButtonKind;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JalverexBotMessageTemplateQuickReplies extends JalverexBotTemplate {
    @Override
    public JSONObject getOriginalJSON() {
        return originalJSON;
    }

    @Override
    public String getType() {
        return templateIdentifier();
    }

    private JSONObject originalJSON;
    private ArrayList<JalverexBotButtonKind> buttonElements;
    /**
     * The initial value is overwritten in the constructor, which falls back to "horizontal" when
     * the key yields null.
     */
    private String orientation = "horizontal"; // | "vertical"

    public JalverexBotMessageTemplateQuickReplies(JSONObject json) {
        super(json);

        this.originalJSON = json;

        JSONArray quickRepliesJSON = JalverexUtils.getJSONArray(json, "quick_replies");
        // Any non-null string is kept as-is, so a value other than "horizontal" or "vertical" is
        // stored and passed on to the buttons unchanged.
        this.orientation = JalverexUtils.getJSONString(json, "quick_replies_orientation");
        if (orientation == null) {
            orientation = "horizontal";
        }

        ArrayList<JalverexBotButtonKind> buttons = new ArrayList<>();
        if (quickRepliesJSON != null) {
            for (int i = 0; i < quickRepliesJSON.length(); i++) {
                JSONObject jsonBtn = (JSONObject) JalverexUtils.getObjectFromJSONArray(quickRepliesJSON, i);
                JalverexBotButtonKind btn = new JalverexBotButtonKind(jsonBtn);
                // ChatBotButtonHolder reads this field and widens the button from 150dp to 300dp
                // when it equals "vertical", ignoring case.
                btn.templateOrientation = orientation;

                buttons.add(btn);
            }
        }

        this.buttonElements = buttons;
    }

    @Override
    public ArrayList getElements() {
        // This is a raw list of JalverexBotButtonKind, and it is empty rather than null when
        // "quick_replies" is absent.
        return buttonElements;
    }

    public static String templateIdentifier() {
        return "quick_replies";
    }

    @Override
    public String getOrientation() {
        return this.orientation;
    }
}
