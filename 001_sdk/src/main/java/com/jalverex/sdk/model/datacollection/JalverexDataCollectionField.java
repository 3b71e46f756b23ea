/*
 * Carries one data-collection field and writes it as a JSON object. Each string goes in only when
 * it is non-null, and each flag only when it is true, so a false flag and a missing one look the
 * same to a reader.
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

    public JalverexDataCollectionField(){

    }

    public JalverexDataCollectionField(String name, String type, String value, String description, boolean visible, boolean checked){
        this.name = name;
        this.type = type;
        this.value = value;
        this.description = description;
        this.visible = visible;
        this.checked = checked;
    }

    public JSONObject jsonRepresentation() {
        JSONObject json = new JSONObject();
        if (name != null) {
            JalverexUtils.putJSONString(json, "name", name);
        }
        if (type != null) {
            JalverexUtils.putJSONString(json, "type", type);
        }
        if (description != null) {
            // The description is stored under the shorter key desc, the same key the form uses for
            // its own description.
            JalverexUtils.putJSONString(json, "desc", description);
        }
        if (value != null) {
            JalverexUtils.putJSONString(json, "value", value);
        }
        // False is never written, so whoever reads this JSON must take a missing visible or
        // checked key as false.
        if (visible) {
            JalverexUtils.putJSONBoolean(json, "visible", visible);
        }
        if (checked) {
            JalverexUtils.putJSONBoolean(json, "checked", checked);
        }
        return json;
    }
}
