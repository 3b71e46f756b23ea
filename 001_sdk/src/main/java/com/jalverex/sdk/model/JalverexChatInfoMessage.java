/*
 * Marks an informational chat entry with no state of its own; each constructor only delegates to
 * JalverexChatObject.
 */
package com.jalverex.sdk.model;

import java.util.Date;

import org.json.JSONObject;

public class JalverexChatInfoMessage extends JalverexChatObject {

    public JalverexChatInfoMessage() {
        super();
    }

    public JalverexChatInfoMessage(String text, Date ts) {
        super(text, ts);
    }

    public JalverexChatInfoMessage(JSONObject jsonObjRepr) {
        super(jsonObjRepr);
    }
    
}
