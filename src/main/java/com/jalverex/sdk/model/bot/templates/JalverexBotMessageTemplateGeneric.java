/*
 * Parses a bot message whose "template" object holds a list of card descriptions, turning each
 * into a JalverexBotGenericElementKind in JSON order. Parsing happens once, in the constructor,
 * and the result is kept in a list that getElements returns. getType returns the static identifier
 * "template_generic", and the orientation is always reported as horizontal.
 */
package com.jalverex.sdk.model.bot.templates;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.model.bot.templates.elementkinds.JalverexBotGenericElementKind;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bot message whose "template" object carries a list of cards under "elements"; each becomes a
 * JalverexBotGenericElementKind, kept in JSON order.
 */
public class JalverexBotMessageTemplateGeneric extends JalverexBotTemplate {
    @Override
    public JSONObject getOriginalJSON() {
        return originalJSON;
    }

    @Override
    public String getType() {
        return templateIdentifier();
    }

    private JSONObject originalJSON;
    /**
     * Filled only by the constructor; it is empty, never null, when the template has no "elements"
     * array.
     */
    private ArrayList<JalverexBotGenericElementKind> elements;

    public JalverexBotMessageTemplateGeneric(JSONObject json) {
        super(json);

        this.originalJSON = json;

        JSONObject templateJSON = JalverexUtils.getJSONObject(json, "template");

        ArrayList<JalverexBotGenericElementKind> elems = new ArrayList<JalverexBotGenericElementKind>();
        // When getJSONArray yields null, the loop is skipped and the element list stays empty.
        JSONArray elemDescriptions = JalverexUtils.getJSONArray(templateJSON, "elements");
        if (elemDescriptions != null) {
            for (int i = 0; i < elemDescriptions.length(); i++) {
                // Each entry is cast to JSONObject, so an array entry of another non-null type
                // throws ClassCastException and the constructor fails.
                JSONObject jsonElem = (JSONObject) JalverexUtils.getObjectFromJSONArray(elemDescriptions, i);

                JalverexBotGenericElementKind elem = new JalverexBotGenericElementKind(jsonElem);
                elems.add(elem);
            }
        }
        this.elements = elems;
    }

    /**
     * The list is returned with a raw type, so callers must cast each item to
     * JalverexBotGenericElementKind, as ChatBotTemplateGenericCardHolder does.
     */
    @Override
    public ArrayList getElements() {
        return elements;
    }

    public static String templateIdentifier() {
        return "template_generic";
    }

    @Override
    public String getOrientation() {
        return "horizontal";
    }
}
