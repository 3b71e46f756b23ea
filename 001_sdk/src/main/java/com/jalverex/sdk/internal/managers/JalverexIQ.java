package com.jalverex.sdk.internal.managers;

import com.jalverex.sdk.model.JalverexEvent;

import org.jivesoftware.smack.packet.IQ;

public class JalverexIQ extends IQ {
    
    public JalverexEvent event;
    public JalverexIQ(){
        super();
    }
    public JalverexIQ(IQ iq){
        super(iq);
    }
    
    /**
     * Builds the request child that the library's iq element wraps, from the event; event must be
     * set before this is called.
     */
    @Override
    public String getChildElementXML() {
        StringBuffer sb = new StringBuffer();
        String elemName = "request";
        
        sb.append("<").append(elemName).append(" type=\"").append(escapeXml(String.valueOf(event.eventName))).append("\"").append(" xmlns=\"").append("http://jalverex.org/xmpp").append("\"");
        if(event.eventSubname != null)
            sb.append(" code=\"").append(escapeXml(String.valueOf(event.eventSubname))).append("\"");
        
        sb.append(">");
        
        if(event.eventData != null){
            String jsonString = "{}";
            jsonString = event.eventData.toString();
            
            // The event data is embedded as escaped JSON text inside a json element.
            sb.append("<").append("json").append(" xmlns=\"").append("urn:xmpp:json:0").append("\">").append(escapeXml(jsonString)).append("</").append("json").append(">");
            
        }
        sb.append("</").append(elemName).append(">");
        
        return sb.toString();
        
    }
    
    // escapes text so it can be placed in XML content or attribute values
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }
}
