/*
 * Base chat entry holding text, a timestamp and an element ID. It round-trips through jsonObject()
 * and the JSONObject constructor using keys "messageText", "elementID" and "timestamp" in epoch
 * milliseconds.
 */
package com.jalverex.sdk.model;

import com.jalverex.sdk.JalverexUtils;

import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class JalverexChatObject {

    public Date timestamp;
    public String messageText;
    /**
     * A fresh random UUID per instance, unless a constructor overwrites it.
     */
    public String elementID = UUID.randomUUID().toString();

    public JalverexChatObject() {
        super();
    }

    public JalverexChatObject(String text, Date ts) {
        this();
        messageText = text;
        timestamp = ts;
    }

    public JalverexChatObject(JSONObject jsonObjRepr) {
        this();
        this.messageText = JalverexUtils.getJSONString(jsonObjRepr, "messageText");
        // Replaces the generated ID with whatever getJSONString returns for "elementID", even when
        // the key is missing.
        this.elementID = JalverexUtils.getJSONString(jsonObjRepr, "elementID");
        try {
            long ts = jsonObjRepr.getLong("timestamp");
            timestamp = new Date(ts);
        }
        catch (JSONException e) {
        }
    }

    public JSONObject jsonObject() {
        JSONObject ret = new JSONObject();
        JalverexUtils.putJSONString(ret, "messageText", messageText);
        JalverexUtils.putJSONString(ret, "elementID", elementID);
        try {
            if (timestamp != null) {
                ret.put("timestamp", timestamp.getTime());
            }
            else {
                // A null timestamp is written as 0, which reads back as Date(0), not null.
                ret.put("timestamp", 0);
            }
        }
        catch (JSONException e) {
        }
        return ret;
    }

    public String className() {
        // Class.toString yields "class " followed by the fully qualified name, so subclasses
        // report their own runtime class.
        return this.getClass().toString();
    }

}
