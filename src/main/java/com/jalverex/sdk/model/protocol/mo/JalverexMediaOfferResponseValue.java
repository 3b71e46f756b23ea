/*
 * One media entry of a media offer response: a key plus tx and rx acceptance flags, written as
 * {"tx":bool,"rx":bool}.
 */
package com.jalverex.sdk.model.protocol.mo;

import com.jalverex.sdk.JalverexUtils;

import org.json.JSONObject;

public class JalverexMediaOfferResponseValue {

    public static boolean OK = true;
    public static boolean NOK = false;
    public static String TX = "tx";
    public static String RX = "rx";

    private String _key;
    /**
     * The constructor always assigns both flags, so these initial values are always replaced.
     */
    private boolean _tx = JalverexMediaOfferResponseValue.NOK;
    private boolean _rx = JalverexMediaOfferResponseValue.NOK;

    public JalverexMediaOfferResponseValue(String key, boolean tx, boolean rx) {
        _key = key;
        _tx = tx;
        _rx = rx;
    }

    public String getKey() {
        return _key;
    }

   public boolean getTx() {
        return _tx;
    }

    public boolean getRx() {
        return _rx;
    }

    /**
     * Both flags are always written, so JalverexMediaOfferResponse.getValue finds an explicit
     * false rather than a missing key.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        JalverexUtils.putJSONBoolean(json, JalverexMediaOfferResponseValue.TX, _tx);
        JalverexUtils.putJSONBoolean(json, JalverexMediaOfferResponseValue.RX, _rx);

        return json;
    }

    public static JalverexMediaOfferResponseValue mediaOfferValueFromJSON(String key, JSONObject json) {
        if(json != null) {
            boolean tx = JalverexUtils.getJSONBoolean(json, JalverexMediaOfferResponseValue.TX);
            boolean rx = JalverexUtils.getJSONBoolean(json, JalverexMediaOfferResponseValue.RX);

            return new JalverexMediaOfferResponseValue(key, tx, rx);
        }

        return null;
    }
}
