/*
 * Describes one data collection field and turns it into a JSON object in which only set or
 * non-default values appear.
 */
package com.jalverex.sdk.model.datacollection;

import com.jalverex.sdk.JalverexUtils;

import org.json.JSONObject;

public class JalverexDataCollectionField {
    public String name;
    public String type;
    public String value;
    public String description;
    public boolean visible;
    public boolean checked;
    public boolean secure;

    public JalverexDataCollectionField() {;}

    public JalverexDataCollectionField(String name, String type, String value, String description, boolean visible, boolean checked) {
        this.name = name;
        this.type = type;
        this.value = value;
        this.description = description;
        this.visible = visible;
        this.checked = checked;
        // The full constructor makes a field secure by default, while the no-argument constructor
        // leaves secure at Java's default of false.
        this.secure = true;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public JSONObject jsonRepresentation() {
        JSONObject json = new JSONObject();

        // A null string is left out rather than written as null. The description goes under the
        // key "desc".
        if(this.name!=null) JalverexUtils.putJSONString(json, "name", this.name);
        if(this.type!=null) JalverexUtils.putJSONString(json, "type", this.type);
        if(this.description!=null) JalverexUtils.putJSONString(json, "desc", this.description);
        if(this.value!=null) JalverexUtils.putJSONString(json, "value", this.value);

        // These flags are written only when true, so a reader must treat a missing key as false.
        if(this.visible) JalverexUtils.putJSONBoolean(json, "visible", this.visible);
        if(this.checked) JalverexUtils.putJSONBoolean(json, "checked", this.checked);

        // This is the reverse of the other flags: "secure" appears only as false, and a missing
        // key means secure.
        if(!this.secure) JalverexUtils.putJSONBoolean(json, "secure", false);

        return json;
    }
}
