/*
 * One media entry of an offer: its key, its tx and rx levels as the strings off, optional or
 * required, a transport "via" that defaults to "net", and an optional engine. toJSON and
 * mediaOfferValueFromJSON convert the entry to and from a JSON object.
 */
package com.jalverex.sdk.model.protocol.mo;

import com.jalverex.sdk.JalverexUtils;

import org.json.JSONObject;

public class JalverexMediaOfferRequestValue {

    /**
     * JalverexMediaOfferRequest.toEnumValue compares found strings against the optional and
     * required constants. Any other string counts as off.
     */
    public static String OPTIONAL = "optional";
    public static String REQUIRED = "required";
    public static String OFF = "off";

    public static String WEBRTC = "WebRTC";
    public static String NATIVE = "native";

    public static String TX = "tx";
    public static String RX = "rx";

    private String _key;
    /**
     * The constructor replaces these defaults only with non-null arguments, so a missing tx or rx
     * stays "off".
     */
    private String _tx = JalverexMediaOfferRequestValue.OFF;//optional or required
    private String _rx = JalverexMediaOfferRequestValue.OFF;//optional or required
    private String _via = "net";
    private String _engine;

    public JalverexMediaOfferRequestValue(String key, String tx, String rx, String via, String engine) {
        _key = key;
        // The engine is null unless a non-null engine argument is given.
        _engine = null;
        if(tx != null) {
            _tx = tx;
        }

        if(rx != null) {
            _rx = rx;
        }

        if(via != null) {
            _via = via;
        }

        if(engine != null) {
            _engine = engine;
        }
    }

    public String getKey() {
        return _key;
    }

    public String getTx() {
        return _tx;
    }

    public String getRx() {
        return _rx;
    }

    public String getVia() {
        return _via;
    }

    public String getEngine() {
        return _engine;
    }

    /**
     * tx, rx and via are always written, while engine is written only when set. For example, key
     * "audio" with tx "required" and every other argument null gives
     * {"tx":"required","rx":"off","via":"net"}.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        JalverexUtils.putJSONString(json, JalverexMediaOfferRequestValue.TX, _tx);
        JalverexUtils.putJSONString(json, JalverexMediaOfferRequestValue.RX, _rx);
        JalverexUtils.putJSONString(json, "via", _via);
        if(_engine != null) {
            JalverexUtils.putJSONString(json, "engine", _engine);
        }

        return json;
    }

    public static JalverexMediaOfferRequestValue mediaOfferValueFromJSON(String key, JSONObject json) {
        // A null json gives null, which offerFromJSON uses to skip the key.
        if(json != null) {
            // Any field read as null falls back to the constructor default.
            String tx = JalverexUtils.getJSONString(json, JalverexMediaOfferRequestValue.TX);
            String rx = JalverexUtils.getJSONString(json, JalverexMediaOfferRequestValue.RX);
            String via =  JalverexUtils.getJSONString(json, "via");
            String engine = JalverexUtils.getJSONString(json, "engine");
            return new JalverexMediaOfferRequestValue(key, tx, rx, via, engine);
        }

        return null;
    }
}
