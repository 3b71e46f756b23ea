/*
 * Defines the base type for parsed bot templates: the original JSON, a type string, a raw list of
 * elements, and an orientation.
 */
package com.jalverex.sdk.model.bot.templates;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class JalverexBotTemplate {
    /**
     * The argument is ignored; subclasses keep their own copy of the JSON.
     */
    public JalverexBotTemplate(Object json) {}

    public abstract JSONObject getOriginalJSON();

    public abstract String getType();

    public abstract ArrayList getElements();

    public abstract String getOrientation();

    /**
     * Subclasses declare their own static templateIdentifier, which hides this one rather than
     * overriding it, so use getType() to get an instance's identifier.
     */
    public static String templateIdentifier() { return ""; }
}
