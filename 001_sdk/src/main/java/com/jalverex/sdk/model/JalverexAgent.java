/*
 * Holds an agent's display name and avatar address, built either from explicit values or from a
 * JSON object with keys "name" and "avatarURL". jsonObject() writes the same two keys back, so the
 * two forms round-trip.
 */
package com.jalverex.sdk.model;

import android.graphics.drawable.Drawable;

import com.jalverex.sdk.JalverexUtils;

import org.json.JSONObject;

public class JalverexAgent {

    public String name;
    public String avatarURL;
    
    /**
     * Not filled by either constructor and not written by jsonObject(), so it never survives a
     * JSON round trip.
     */
    public Drawable avatar;

    public JalverexAgent(String name, String avatarURL) {
        super();
        this.name = name;
        this.avatarURL = avatarURL;
    }

    public JalverexAgent(JSONObject jsonObject) {
        super();
        this.name = JalverexUtils.getJSONString(jsonObject, "name");
        this.avatarURL = JalverexUtils.getJSONString(jsonObject, "avatarURL");
    }

    public JSONObject jsonObject() {
        JSONObject ret = new JSONObject();
        JalverexUtils.putJSONString(ret, "name", name);
        JalverexUtils.putJSONString(ret, "avatarURL", avatarURL);
        return ret;
    }

}
