/*
 * Parses an incoming event stanza into a JalverexIQ holding a new JalverexEvent. The parser is
 * expected to start on the request or event element, whose type, code and freq attributes become
 * eventName, eventSubname and a freq attribute. It then reads forward until the closing request or
 * event tag. The text of each urn:xmpp:json:0 json child along the way is decoded into a JSONArray
 * when it begins with [ and into a JSONObject otherwise, and the result becomes eventData.
 */
package com.jalverex.sdk.model.xmpp;

import com.jalverex.sdk.internal.managers.JalverexIQ;
import com.jalverex.sdk.model.JalverexEvent;

import java.util.HashMap;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class JalverexIQProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		JalverexIQ vIQPacket = null;
		
		String elementName = parser.getName();
		String namespace = parser.getNamespace();
		boolean done = false;
        Object json = null;
        String vEventName = null;
        String vEventSubName = null;
        String vFreqValue = null;
        
        // Event name, code and freq are only read when parsing starts on a request or event
        // element in the jalverex namespace; otherwise they stay null.
        if ((elementName.equals("request") || elementName.equals("event")) && namespace.equals("http://jalverex.org/xmpp")) {
        	vEventName = parser.getAttributeValue("", "type");
        	vEventSubName = parser.getAttributeValue("", "code");
        	vFreqValue = parser.getAttributeValue("", "freq");
        }
        
        // The loop stops at the first end tag named request or event, which ends the event element
        // being parsed.
        while(!done) {
            int eventType = parser.next();
            elementName = parser.getName();
			namespace = parser.getNamespace();
			
			if(eventType == XmlPullParser.START_TAG) {
                if(elementName.equals("json") && namespace.equals("urn:xmpp:json:0")) {
                			
                    // nextText moves the parser onto the json end tag, so the next pass of the
                    // loop continues after the json element.
                    String jsonValue = parser.nextText();

                    if ((jsonValue != null)) {
                    	if (jsonValue.startsWith("[")) {
	                    	// A malformed payload is ignored, and json keeps its earlier value,
	                    	// which is null if no json element parsed before.
	                    	try {
	                    		json = new JSONArray(jsonValue);
	                    	} catch (Exception e) {
	                    	}
                    	} else {
	                    	try {
	                    		json = new JSONObject(jsonValue);
	                    	} catch (Exception e) {
	                    	}
                    	}
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
            	if(parser.getName().equals("request") || elementName.equals("event")) {
            		done = true;
                }
            }
        }
        
        // Build the IQ packet holding the parsed event
        vIQPacket = new JalverexIQ();
        
        if (vIQPacket != null) {
        	vIQPacket.event = new JalverexEvent();
        	vIQPacket.event.eventName = vEventName;
        	vIQPacket.event.eventSubname = vEventSubName;
        	// The freq attribute is stored in a map created here when the new event has none.
        	if (vIQPacket.event.attributes == null) {
        		vIQPacket.event.attributes = new HashMap<String, String>();
        	}
        	
        	if (vFreqValue != null) {
        		vIQPacket.event.attributes.put("freq", vFreqValue);
        	}
        	
        	// eventData is null when no json element was found or when its text failed to parse.
        	vIQPacket.event.eventData = json;
        }

        return vIQPacket;
	}

}
