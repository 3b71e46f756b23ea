/*
 * Models a chat participant with a display name, an avatar URL and a bot flag. It can be built
 * from plain values or from a JSON object, and it writes back to JSON under the same "name",
 * "avatarURL" and "is_bot" keys. The stored avatar URL goes through JalverexUtils.fixAvatarUrl
 * each time it is read, so serialization, comparison and toString all see the adjusted form rather
 * than the raw field.
 */
package com.jalverex.sdk.model.chat;

import android.graphics.drawable.Drawable;

import com.jalverex.sdk.JalverexUtils;

import org.json.JSONObject;

public class JalverexAgent {

    public String name;

    /**
     * Raw URL as given or parsed; callers should read it through getAvatarURL so they get the
     * adjusted form.
     */
    private String avatarURL;

    public boolean isBot;

    /**
     * Not filled by either constructor, not serialized and not compared; it appears only in
     * toString.
     */
    public Drawable avatar;

    public JalverexAgent(String name, String avatarURL, boolean isBot) {
        this.name = name;
        this.avatarURL = avatarURL;
        this.isBot = isBot;
    }

    public JalverexAgent(JSONObject agentJSON) {
        this.name = JalverexUtils.getJSONString(agentJSON, "name");
        this.avatarURL = JalverexUtils.getJSONString(agentJSON, "avatarURL");
        this.isBot = JalverexUtils.getJSONBoolean(agentJSON, "is_bot");
    }

    public JSONObject jsonObject() {
        JSONObject json = new JSONObject();

        JalverexUtils.putJSONString(json, "name", name);
        JalverexUtils.putJSONString(json, "avatarURL", getAvatarURL());
        JalverexUtils.putJSONBoolean(json, "is_bot", isBot);
        return json;
    }

    /**
     * Compares name, adjusted avatar URL and bot flag, ignoring the avatar Drawable; a null
     * argument gives false.
     */
    public boolean isEqualToAgent(JalverexAgent anotherAgent) {
        if (anotherAgent != null) {
            return areStringsEqual(name, anotherAgent.name)
                    && areStringsEqual(getAvatarURL(), anotherAgent.getAvatarURL())
                    && isBot == anotherAgent.isBot;
        }
        return false;
    }

    /**
     * Two nulls count as equal, one null as unequal, otherwise case-sensitive equals.
     */
    private boolean areStringsEqual(String str1, String str2) {
        if ((str1 == null) && (str2 == null)) {
            return true;
        }
        if ((str1 == null) || (str2 == null)) {
            return false;
        }
        return str1.equals(str2);
    }

    public String getAvatarURL() {
        return JalverexUtils.fixAvatarUrl(avatarURL);
    }

    @Override
    public String toString() {
        return "JalverexAgent{" +
                "name='" + name + '\'' +
                ", avatarURL='" + getAvatarURL() + '\'' +
                ", isBot=" + isBot +
                ", avatar=" + avatar +
                '}';
    }
}
