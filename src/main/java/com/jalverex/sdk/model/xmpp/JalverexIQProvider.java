/*
 * Parses a Jalverex request or event child element into a JalverexIQ that carries a new
 * JalverexEvent. It reads the type, code and freq attributes from the root element. It then pulls
 * parser events until an end tag, taking the text of a json element in urn:xmpp:json:0 as JSON.
 * The name, code, freq value and parsed JSON go into the event, which setEvent copies into the
 * IQ's fields.
 */
package com.jalverex.sdk.model.xmpp;

import com.jalverex.sdk.internal.JalverexLog;
import com.jalverex.sdk.model.JalverexEvent;

import java.util.HashMap;

import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * XMPP IQProvider to parse Jalverex IQ events
 * It will parse the IQ XMLPullParser and returns JalverexIQ.
 *
 *
 */

public class JalverexIQProvider extends IQProvider
{
    /**
     * Parses an <code>IQ</code> packet value.
     *
     * @param parser an XMLPullParser.
     * @return an IQ object.
     * @throws Exception
     */
    public Element parse(XmlPullParser parser, int initialDepth) throws Exception
    {
        String         elementName      = parser.getName();
        String        eventName         = null;
        String        eventSubName         = null;
        String        namespace         = parser.getNamespace();
        boolean       done              = false;
        Object           json              = null;
        // Keeps the root name because elementName is reused inside the loop; the returned IQ is
        // built with this name.
        String          mainElementName = elementName;
        String  frequencyString = null;
        // Attributes are read only for the Jalverex root elements; otherwise the event has null
        // name and code.
        if ((elementName.equals("request") || elementName.equals("event")) && namespace.equals("http://jalverex.org/xmpp")) {

            eventName  =  parser.getAttributeValue("", "type");
            eventSubName     =  parser.getAttributeValue("", "code");
            frequencyString = parser.getAttributeValue("", "freq");
        }

        while (!done) {
            int eventType = parser.next();
            elementName = parser.getName();
            namespace = parser.getNamespace();
            // Only start tags are checked, since their name is non-null; text and other events
            // fall through.
            if (eventType == XmlPullParser.START_TAG) {

                if (elementName.equals("json") && namespace.equals("urn:xmpp:json:0")) {
                    String jsonString = parser.nextText();

                    if (jsonString != null) {
                        // Text starting with '[' is read as an array, any other text as an object:
                        // '[1,2]' gives a two-element JSONArray and '{"a":1}' a JSONObject.
                        if (jsonString.startsWith("["))
                        {
                            // If parsing throws, the exception is swallowed and json stays null,
                            // so the event carries no data.
                            try {
                                json = new JSONArray(jsonString);
                            }
                            catch(Exception ex)
                            {

                            }
                        }
                        else
                        {
                            try {
                                json = new JSONObject(jsonString);
                            }
                            catch(Exception ex)
                            {

                            }

                        }
                    }
                    else {
                        JalverexLog.VDLog("JalverexSDK", "Error parsing json " + jsonString);
                    }

                }

            }
            else if (eventType == XmlPullParser.END_TAG) {
                // The loop stops at the first closing request or event tag, whatever its
                // namespace.
                if (parser.getName().equals("request") || elementName.equals("event")) {
                    done = true;
                }
            }
        }

        JalverexEvent event = new JalverexEvent();
        event.eventName = eventName;
        event.eventSubname = eventSubName;

        // Creates the attribute map when the new event has none, so the freq value can be stored.
        if (event.attributes == null)
            event.attributes = new HashMap<String, Object>();
        // freq is stored as the raw attribute string, with no number conversion.
        if (frequencyString != null)
            event.attributes.put("freq", frequencyString);


        event.eventData = json;

        // Building the IQ with the root name lets getElementName return request or event, matching
        // the parsed input.
        JalverexIQ iqPacket = new JalverexIQ(mainElementName);
        iqPacket.setEvent(event);

        return iqPacket;
    }




}
