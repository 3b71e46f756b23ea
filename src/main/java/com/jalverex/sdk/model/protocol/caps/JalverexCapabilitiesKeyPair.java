/*
 * An unchangeable pair of a capability name and an on/off flag. toString renders it as 'key':true
 * for the text dump in JalverexCapabilitiesValue.
 */
package com.jalverex.sdk.model.protocol.caps;

public class JalverexCapabilitiesKeyPair {
    private String _key;
    private boolean _active;

    public JalverexCapabilitiesKeyPair(String key, boolean active) {
        _key = key;
        _active = active;
    }

    public String getKey() {
        return _key;
    }

    public boolean getActive() {
        return _active;
    }

    @Override
    public String toString() {
        return "'" + _key + "':" + _active;
    }
}
