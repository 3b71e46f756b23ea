/*
 * Parses one generic card: a title, a subtitle and an image URL, an optional "default_action", and
 * a "buttons" array turned into JalverexBotButtonKind objects in order.
 */
package com.jalverex.sdk.model.bot.templates.elementkinds;

import com.jalverex.sdk.JalverexUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JalverexBotGenericElementKind {
    private ArrayList<JalverexBotButtonKind> buttonElements;

    public String imageUrl;
    public String title;
    public String subtitle;
    /**
     * This field stays null when the JSON has no "default_action" object. The card holder checks
     * it at click time.
     */
    public JalverexBotActionKind defaultAction;

    public JalverexBotGenericElementKind(JSONObject json) {
        JSONObject defaultActionJSON = JalverexUtils.getJSONObject(json, "default_action");
        if (defaultActionJSON != null) {
            defaultAction = new JalverexBotActionKind(defaultActionJSON);
        }
        title = JalverexUtils.getJSONString(json, "title");
        subtitle = JalverexUtils.getJSONString(json, "subtitle");
        imageUrl = JalverexUtils.getJSONString(json, "image_url");

        ArrayList<JalverexBotButtonKind> buttons = new ArrayList<JalverexBotButtonKind>();

        // When no buttons array is found the list stays empty, so getButtons never returns null.
        JSONArray buttonDescriptions = JalverexUtils.getJSONArray(json, "buttons");
        if (buttonDescriptions != null) {
            for (int i = 0; i < buttonDescriptions.length(); i++) {
                // Each entry must be a JSON object, because any other non-null type throws
                // ClassCastException.
                JSONObject jsonBtn = (JSONObject) JalverexUtils.getObjectFromJSONArray(buttonDescriptions, i);

                JalverexBotButtonKind btn = new JalverexBotButtonKind(jsonBtn);
                buttons.add(btn);
            }
        }
        buttonElements = buttons;
    }

    /**
     * This returns a raw-typed list of JalverexBotButtonKind.
     */
    public ArrayList getButtons() {
        return buttonElements;
    }
}
