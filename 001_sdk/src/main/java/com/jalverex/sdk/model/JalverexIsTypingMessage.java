/*
 * Placeholder incoming message whose text is the typing icon glyph, stamped with the current time.
 * Every constructor calls init after the superclass constructor, so any text, direction or time
 * passed in or parsed is overwritten.
 */
package com.jalverex.sdk.model;

import com.jalverex.sdk.internal.JalverexIconFont;

import java.util.Date;

import org.json.JSONObject;

public class JalverexIsTypingMessage extends JalverexMessage {

    public JalverexIsTypingMessage() {
        super();
        init();
    }

    void init() {
        this.messageText = JalverexIconFont.JalverexFontValues.IconTyping;
        this.isOutgoing = false;
        this.timestamp = new Date();
    }

    public JalverexIsTypingMessage(String text, Date ts) {
        super(text, ts);
        init();
    }

    public JalverexIsTypingMessage(JSONObject jsonObjRepr) {
        super(jsonObjRepr);
        init();
    }

}
