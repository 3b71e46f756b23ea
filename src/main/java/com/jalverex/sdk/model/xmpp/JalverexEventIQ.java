package com.jalverex.sdk.model.xmpp;

import com.jalverex.sdk.model.JalverexEvent;

/**
 * XMPP IQ used to dispatch Jalverex IQ events
 *
 */
public class JalverexEventIQ extends JalverexIQ
{
    public JalverexEventIQ(JalverexEvent ievent) {
        // The root element is "event", so the provider parses it back through the same path as
        // "request".
        super("event");

        this.setEvent(ievent);
    }
}
