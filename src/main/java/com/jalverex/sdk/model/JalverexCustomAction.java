/*
 * Describes an app-defined action that getEvent turns into a "custom" event, with the action name
 * as subname and actionData passed through as event data. A null actionID is replaced by a new
 * random UUID on each call, so repeated calls give different packet IDs.
 */
package com.jalverex.sdk.model;

import com.jalverex.sdk.JalverexUtils;

public class JalverexCustomAction {

    public String actionName;
    public String actionID;
    public Object actionData;

    public JalverexCustomAction() {
        super();
    }

    public JalverexCustomAction(String actionID, String actionName, Object actionData) {
        this();
        this.actionID = actionID;
        this.actionName = actionName;
        this.actionData = actionData;
    }

    public JalverexEvent getEvent() {
        JalverexEvent e = new JalverexEvent();

        e.eventName = "custom";
        e.eventSubname = actionName;
        e.packetID = actionID != null ? actionID : JalverexUtils.getRandomUUID();
        e.eventData = actionData;

        return e;
    }

}
