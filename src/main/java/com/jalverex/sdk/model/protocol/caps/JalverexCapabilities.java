/*
 * Keeps capabilities as a JalverexCapabilitiesValue tree and, when parsed, also as the JSON it
 * came from. A lookup splits a dotted path, walks objects down to the holder of the last key, and
 * reads that key. The tree is tried first, then the stored JSON for keys the tree drops.
 */
package com.jalverex.sdk.model.protocol.caps;

import com.jalverex.sdk.JalverexUtils;

import org.json.JSONObject;

/**
 * Root of a capabilities tree: top-level boolean flags and named values. Its JSON is the plain
 * object of those keys, e.g. {"Mobile":true,"Media":{"Sharing":{"FileTransfer":true}}}. Values are
 * read back by dotted paths such as "Media.Voice.Engines.WebRTC".
 */
public class JalverexCapabilities {
    // The root is a nameless node: its pairs are the top-level flags, its subvalues the values.
    private JalverexCapabilitiesValue root = new JalverexCapabilitiesValue(null);
    // Set only by capsFromJSON. The nodes keep booleans and objects only, so lookups read this
    // JSON to also see other values, such as "Media.Sharing.MaxFileSize".
    private JSONObject json;

    public JalverexCapabilities() {
    }

    /**
     * Sets a top-level flag on the root; for example, addValue("Mobile", true) appears as
     * "Mobile":true in toJSON.
     */
    public void addValue(String key, boolean value) {
        root.addKeyPair(key, value);
    }

    public void addValue(JalverexCapabilitiesValue value) {
        root.addSubValue(value);
    }

    /**
     * Rebuilt from the tree on each call, so it holds only the booleans and objects the nodes
     * keep.
     */
    public JSONObject toJSON() {
        return root.toJSON();
    }

    /**
     * Returns null when the JSON cannot be read as a capabilities tree, e.g. when an "Engines"
     * object holds something other than booleans.
     */
    public static JalverexCapabilities capsFromJSON(JSONObject obj) {
        try {
            JalverexCapabilities caps = new JalverexCapabilities();
            caps.root = JalverexCapabilitiesValue.capsValueFromJSON(null, obj);
            caps.json = obj;
            return caps;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * False when the path is missing or does not end in a boolean.
     */
    public boolean getBooleanValue(String path) {
        JSONObject parent = parentForPath(path);
        return parent != null && JalverexUtils.getJSONBoolean(parent, lastKey(path));
    }

    public boolean hasValue(String path) {
        JSONObject parent = parentForPath(path);
        return parent != null && parent.has(lastKey(path));
    }

    /**
     * The value at the path as a string (a number gives its digits), or null when it is missing.
     */
    public String getStringValue(String path) {
        JSONObject parent = parentForPath(path);
        return parent != null ? JalverexUtils.getJSONString(parent, lastKey(path)) : null;
    }

    /**
     * The object that holds the last key of the path, or null when a step is missing or is not
     * an object.
     */
    private JSONObject parentForPath(String path) {
        // For example, the tree may hold Media.Sharing but not MaxFileSize for
        // "Media.Sharing.MaxFileSize", so the holder is looked up again in the stored JSON.
        JSONObject parent = parentIn(toJSON(), path);
        // Before capsFromJSON, or for a tree built with addValue, json is null and only the tree
        // counts.
        if (json != null && (parent == null || !parent.has(lastKey(path)))) {
            parent = parentIn(json, path);
        }
        return parent;
    }

    private static JSONObject parentIn(JSONObject node, String path) {
        String[] keys = path.split("\\.");
        // A path without dots, such as "Mobile", runs no steps and the object itself is the
        // holder; a missing or non-object step makes node null and ends the walk.
        for (int i = 0; i < keys.length - 1 && node != null; i++) {
            node = JalverexUtils.getJSONObject(node, keys[i]);
        }
        return node;
    }

    private static String lastKey(String path) {
        // Without a dot, lastIndexOf gives -1, so the whole path is the key.
        return path.substring(path.lastIndexOf('.') + 1);
    }
}
