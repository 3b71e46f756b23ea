/*
 * Builds an outgoing event as an XMPP IQ stanza by hand, entirely in toXML. The iq id comes from
 * elementID, or a fresh random UUID when that is null. The iq wraps an event element whose type
 * attribute is name, which in turn wraps a urn:xmpp:json:0 json element carrying jsonData's text,
 * or {} when jsonData is null. getChildElementXML contributes nothing.
 */
package com.jalverex.sdk.model.xmpp;

import com.jalverex.sdk.JalverexUtils;

import org.jivesoftware.smack.packet.IQ;

public class JalverexEventIQ extends IQ {
    public String name, elementID;
	public Object jsonData;
	private static String ELEMENT_NAME = "event";
	private static String XMLNS = "http://jalverex.org/xmpp";
	
	@Override
	public String toXML() {
		StringBuffer sb = new StringBuffer();
        // A null elementID is replaced on each call, so two toXML calls on the same packet without
        // an id produce different stanza ids.
        String elemID = elementID;
        if (elemID == null) {
            elemID = JalverexUtils.getRandomUUID();
        }

		sb.append("<").append("iq").append(" id=").append("\""+ elemID + "\"").append(">");

		sb.append("<").append(ELEMENT_NAME).append(" type=").append("\""+ name + "\"")
                .append(" xmlns=").append("\"").append(XMLNS).append("\"").append(">");
        
        String jsonString = "{}";
        if (jsonData != null) {
        	// The payload's toString() is XML-escaped when inserted, so it must already be valid JSON
        	// text for the element.
        	jsonString = jsonData.toString();
        }
        sb.append("<").append("json").append(" xmlns=").append("\"").append("urn:xmpp:json:0").append("\"").append(">")
            .append(escapeXmlText(jsonString))
            .append("</").append("json").append(">");

        sb.append("</").append(ELEMENT_NAME).append(">");
        sb.append("</").append("iq").append(">");
        return sb.toString();
	}
	
	@Override
	public String getChildElementXML() {
		return "";
	}

	/**
	 * Escapes only &, < and >, which is enough for element text, and leaves quotes as they are;
	 * for example {"a":"<b>"} becomes {"a":"&lt;b&gt;"}.
	 */
	private static String escapeXmlText(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	
}
