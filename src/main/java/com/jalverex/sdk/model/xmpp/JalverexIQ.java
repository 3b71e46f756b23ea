package com.jalverex.sdk.model.xmpp;

import com.jalverex.sdk.model.JalverexEvent;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;

/**
 * XMPP IQ used by Jalverex events
 */
public class JalverexIQ extends IQ implements ExtensionElement {

    private String NAME = "request";
    private static String XMLNS = "http://jalverex.org/xmpp";

    protected String id;
    protected String name;
    protected String subname;
    protected Object data;
    public JalverexEvent event;

    public JalverexIQ(IQ iq)
    {
        super(iq);
    }


    public JalverexIQ(String mainElementName) {

        super(mainElementName);
        // Overrides the default "request", so getElementName matches the element passed to IQ and
        // the provider keeps the incoming root name.
        NAME = mainElementName;
    }

    public void setEvent(JalverexEvent event)
    {
        this.event = event;
        // A null event leaves id, name, subname and data at their previous values.
        if (this.event != null) {
            this.id = event.packetID;
            this.name = event.eventName;
            this.subname = event.eventSubname;
            this.data = event.eventData;
        }

    }

    @Override
    public boolean isRequestIQ() {
        return true;
    }

    @Override
    public Type getType() {
        // The type is fixed to get whatever setType was called with, matching isRequestIQ
        // returning true.
        return Type.get;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {


        // The builder passed in is ignored and a fresh one is built from this IQ, so attributes
        // start right after the element name.
        IQChildElementXmlStringBuilder sb = new IQChildElementXmlStringBuilder(this);



        // The type and code attributes are skipped when absent (an automatic result has no name).
        sb.optAttribute("type",name);
        if (subname != null)
            sb.attribute("code", subname);
        sb.rightAngleBracket();


        // data.toString() is written XML-escaped inside the json element, so it must be
        // valid JSON text, as a JSONObject or JSONArray gives; null data is sent as an empty
        // object.
        sb.halfOpenElement("json").attribute("xmlns", "urn:xmpp:json:0").rightAngleBracket();

        //will start with either [ or {
        String jsonString = "{}";
        if (data != null)
            jsonString = data.toString();
        sb.escape(jsonString);
        sb.closeElement("json");


        return sb;
    }


    @Override
    public String getNamespace() {
        return XMLNS;
    }

    @Override
    public String getElementName() {
        return NAME;
    }
}
