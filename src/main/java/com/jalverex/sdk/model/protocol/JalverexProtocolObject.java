/*
 * Shared fields for protocol requests and responses. Each new instance starts with a random UUID
 * as its id.
 */
package com.jalverex.sdk.model.protocol;

import com.jalverex.sdk.JalverexUtils;

public class JalverexProtocolObject {
    public String id;
    public String type;
    public String error;
    public Object payload;

    public JalverexProtocolObject() {
        this.id = JalverexUtils.getRandomUUID();
    }

}
