/*
 * Describes one button: its title, an optional image URL, and a JalverexBotActionKind parsed from
 * the same JSON object. JalverexBotMessageTemplateQuickReplies sets templateOrientation after
 * construction.
 */
package com.jalverex.sdk.model.bot.templates.elementkinds;

import com.jalverex.sdk.JalverexUtils;

import org.json.JSONObject;

public class JalverexBotButtonKind {
    /**
     * This field stays null for buttons built inside generic cards. Only the quick-replies
     * template sets it.
     */
    public String templateOrientation;
    public String title;
    public String imageURL;
    public JalverexBotActionKind action;

    public JalverexBotButtonKind(JSONObject json) {
        this.title = JalverexUtils.getJSONString(json, "title");
        this.imageURL = JalverexUtils.getJSONString(json, "image_url");

        action = new JalverexBotActionKind(json);
    }
}
