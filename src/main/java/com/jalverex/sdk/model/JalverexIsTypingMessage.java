/*
 * A chat message that stands for the other side typing. Each constructor runs the parent
 * constructor and then init. Read and received always report true.
 */
package com.jalverex.sdk.model;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.view.JalverexIconFont;
import com.jalverex.sdk.model.chat.JalverexMessage;

import java.util.Date;

import org.json.JSONObject;

public class JalverexIsTypingMessage extends JalverexMessage {

    public JalverexIsTypingMessage() {
        super();
        init();
    }

    /**
     * init runs after super, so text and date passed in are replaced by the typing icon and the
     * current time.
     */
    void init() {
        elementID = JalverexUtils.getRandomUUID();
        messageText = JalverexIconFont.JalverexFontValues.IconTyping;
        isOutgoing = false;
        timestamp = new Date();
    }

    public JalverexIsTypingMessage(String text, Date date) {
        super(text, date);
        init();
    }

    public JalverexIsTypingMessage(JSONObject eventData) {
        super(eventData);
        init();
    }

    @Override
    public boolean isRead() {
        return true;
    }
    @Override
    public boolean isReceived() {
        return true;
    }
}
