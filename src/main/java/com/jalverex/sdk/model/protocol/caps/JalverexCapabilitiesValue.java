/*
 * Builds a tree of capabilities. Each node has a key, boolean flags stored as pairs, an optional
 * group of engine flags and child nodes. toJSON writes the tree as nested JSON objects, with each
 * child under its own key and the engines under "Engines". capsValueFromJSON rebuilds a tree from
 * such JSON, using the given key for the root. All three lists stay null until their first add,
 * and every reader checks for that.
 */
package com.jalverex.sdk.model.protocol.caps;

import com.jalverex.sdk.JalverexUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class JalverexCapabilitiesValue {
    private String _key;
    private ArrayList<JalverexCapabilitiesKeyPair> engines;
    private ArrayList<JalverexCapabilitiesKeyPair> pairs;
    private ArrayList<JalverexCapabilitiesValue> subvalues;

    public JalverexCapabilitiesValue(String key) {
        _key = key;
    }

    public void addEngine(String engine, boolean active) {
        this.addEngine(new JalverexCapabilitiesKeyPair(engine, active));
    }

    private void addEngine(JalverexCapabilitiesKeyPair engine) {
        if(this.engines == null) {
            this.engines = new ArrayList<JalverexCapabilitiesKeyPair>();
        }

        this.engines.add(engine);
    }

    public void addKeyPair(String key, boolean active) {
        this.addKeyPair(new JalverexCapabilitiesKeyPair(key, active));
    }

    private void addKeyPair(JalverexCapabilitiesKeyPair pair) {
        if(this.pairs == null) {
            this.pairs = new ArrayList<JalverexCapabilitiesKeyPair>();
        }

        this.pairs.add(pair);
    }

    public void addSubValue(JalverexCapabilitiesValue subValue) {
        if(this.subvalues == null) {
            this.subvalues = new ArrayList<JalverexCapabilitiesValue>();
        }

        this.subvalues.add(subValue);
    }

    /**
     * Writes the pairs first, then the "Engines" object, then one nested object per child. For
     * example, pair a=true, engine e=false and child c with pair b=true give
     * {"a":true,"Engines":{"e":false},"c":{"b":true}}.
     */
    public JSONObject toJSON() {
        JSONObject innerJSON = new JSONObject();
        if(this.pairs != null) {
            for(JalverexCapabilitiesKeyPair pair : this.pairs) {
                JalverexUtils.putJSONBoolean(innerJSON, pair.getKey(), pair.getActive());
            }
        }

        // The "Engines" key is written only when there is at least one engine, so an empty group
        // leaves no trace in the JSON.
        if(this.engines != null && this.engines.size() > 0) {
            JSONObject engineJSON = new JSONObject();
            for(JalverexCapabilitiesKeyPair engine : this.engines) {
                JalverexUtils.putJSONBoolean(engineJSON, engine.getKey(), engine.getActive());
            }

            // The key "Engines" is reserved: capsValueFromJSON reads it back as engine flags, not
            // as a child node.
            JalverexUtils.putJSONObject(innerJSON, "Engines", engineJSON);
        }

        if(this.subvalues != null && this.subvalues.size() > 0) {
            for(JalverexCapabilitiesValue subvalue : this.subvalues) {
                JalverexUtils.putJSONObject(innerJSON, subvalue.getKey(), subvalue.toJSON());
            }
        }

        return innerJSON;
    }

    @Override
    public String toString() {
        // Produces a newline-separated dump that starts with the key, then lists engines, then
        // pairs, then each child's dump in turn.
        String desc = "\n"+_key+":";
        if(this.engines != null) {
            desc += "\nEngines:";
            for(JalverexCapabilitiesKeyPair pair : this.engines) {
                desc += "\n" + pair.toString();
            }
        }
        if(this.pairs != null) {
            for(JalverexCapabilitiesKeyPair pair : this.pairs) {
                desc += "\n" + pair.toString();
            }
        }

        if(this.subvalues != null) {
            for(JalverexCapabilitiesValue value : this.subvalues) {
                desc += "\n" + value.toString();
            }
        }

        return desc;
    }

    public String getKey() {
        return _key;
    }

    /**
     * A null obj yields a node that has only its key and no pairs, engines or children.
     */
    public static JalverexCapabilitiesValue capsValueFromJSON(String parentKey, JSONObject obj) {
        JalverexCapabilitiesValue capsValue = new JalverexCapabilitiesValue(parentKey);
        if(obj != null && obj instanceof JSONObject) {
            for(Iterator<?> keys = obj.keys(); keys.hasNext();){
                String k = (String)keys.next();
                Object v = JalverexUtils.getObjectFromJSON(obj, k);
                if(v != null) {
                    // An object value under "Engines" becomes engine flags, any other object value
                    // becomes a child node, and a boolean value becomes a pair. Values of any
                    // other type, such as strings or numbers, are dropped.
                    if(v instanceof JSONObject) {
                        if(k.equals("Engines")) {
                            Iterator<?> engKeys = ((JSONObject)v).keys();
                            while (engKeys.hasNext()) {
                                String kk = (String) engKeys.next();
                                // Each engine entry is read as a Boolean flag.
                                Boolean vv = (Boolean)JalverexUtils.getObjectFromJSON((JSONObject)v, kk);
                                capsValue.addEngine(kk, vv.booleanValue());
                            }
                        } else {
                            capsValue.addSubValue(JalverexCapabilitiesValue.capsValueFromJSON(k, (JSONObject)v));
                        }
                    } else if(v instanceof Boolean) {
                        capsValue.addKeyPair(k, ((Boolean)v).booleanValue());
                    }
                }
            }
        }

        return capsValue;
    }
}
