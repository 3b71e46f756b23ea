/*
 * Holds the structured part of a bot payload as its own chat message. The constructor reads the
 * "raw" object, and setTemplateJSON then picks a generic template when a "template" object has
 * type "generic". Otherwise it picks a quick-replies template when a "quick_replies" array is
 * present. The title body, set afterwards, decides for quick replies whether the text stays
 * visible, and that one decision also drives unread counting and acking. jsonObject writes the
 * template's original JSON back under "raw".
 */
package com.jalverex.sdk.model.bot;

import android.text.TextUtils;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.model.bot.templates.JalverexBotMessageTemplateGeneric;
import com.jalverex.sdk.model.bot.templates.JalverexBotMessageTemplateQuickReplies;
import com.jalverex.sdk.model.bot.templates.JalverexBotTemplate;
import com.jalverex.sdk.model.chat.JalverexMessage;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class JalverexBotContentMessage extends JalverexMessage {

    /**
     * Stays null until setTitleBody is called, and a null or empty value makes a quick reply hide
     * the body text.
     */
    private String titleBody = null;
    private JalverexBotTemplate template;

    public JalverexBotContentMessage(JSONObject json) {

        JSONObject templateJSON = JalverexUtils.getJSONObject(json, "raw");

        setTemplateJSON(templateJSON);
    }

    public void setTitleBody(String titleBody) {
        this.titleBody = titleBody;
    }

    public void setTemplateJSON(JSONObject json) {

        // Reset to now on every call, and JalverexBotMessage.setMessageJSON overwrites it
        // afterwards with its own time plus one millisecond.
        this.timestamp = new Date();

        JSONObject templateJSON = JalverexUtils.getJSONObject(json, "template");

        // A "template" object takes precedence over "quick_replies". If it is present with any
        // type other than "generic", template is left unchanged, and quick_replies is not looked
        // at.
        if (templateJSON != null) {
            String type = JalverexUtils.getJSONString(templateJSON, "type");

            if (type != null && type.equalsIgnoreCase("generic")) {
                // Both template classes get the whole json, not only the nested template object.
                this.template = new JalverexBotMessageTemplateGeneric(json);
            }

        } else {
            JSONArray quickRepliesJSON = JalverexUtils.getJSONArray(json, "quick_replies");

            if(quickRepliesJSON != null) {
                this.template = new JalverexBotMessageTemplateQuickReplies(json);
            }
        }

    }


    public boolean hasTemplate() {
        return template != null;
    }

    public JalverexBotTemplate getContent() {
        return this.template;
    }

    public boolean isContentQuickReply() {
        return hasTemplate() && template.getType().equalsIgnoreCase(JalverexBotMessageTemplateQuickReplies.templateIdentifier());
    }

    /**
     * True for any content that is not a quick reply, including when there is no template. For
     * example, quick replies with titleBody "Pick one" give false, and quick replies with an empty
     * titleBody give true.
     */
    public boolean shouldHideBodyMessage() {
        // quick replies keep the body text visible unless it is empty
        return !isContentQuickReply() || (isContentQuickReply() && TextUtils.isEmpty(titleBody));
    }

    /**
     * A quick reply whose text stays visible returns false here and in shouldBeAcked.
     */
    @Override
    public boolean shouldBeIncludedInUnreadsCount() {
        return shouldHideBodyMessage();
    }

    @Override
    public boolean shouldBeAcked() {
        return shouldHideBodyMessage();
    }


    @Override
    public JSONObject jsonObject() {
        JSONObject json = super.jsonObject();
        // Nothing is added without a template, and an original JSON that is neither an array nor
        // an object is skipped.
        if (json != null && this.template != null) {
            Object rawJSON = this.template.getOriginalJSON();

            if (rawJSON instanceof JSONArray) {
                JalverexUtils.putJSONArray(json, "raw", (JSONArray) rawJSON);
            } else if (rawJSON instanceof JSONObject) {
                JalverexUtils.putJSONObject(json, "raw", (JSONObject) rawJSON);
            }
        }

        return json;
    }

}
