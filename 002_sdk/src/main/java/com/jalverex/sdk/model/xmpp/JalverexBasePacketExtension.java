package com.jalverex.sdk.model.xmpp;

import org.jivesoftware.smack.packet.DefaultPacketExtension;

public class JalverexBasePacketExtension extends DefaultPacketExtension {
    public String value;

    public JalverexBasePacketExtension(String elementName, String xlmns) {
        this(elementName, xlmns, null);
    }

    public JalverexBasePacketExtension(String elementName, String xlmns, String value) {
        super(elementName, xlmns);
        this.value = value;
    }

    @Override
    public String toXML() {
            // The value is written unescaped and without the namespace; a null value is rendered
            // as the text "null".
            return "<" + getElementName() + ">" + value + "</" + getElementName() + ">";
    }

    public String getStringValue() {
            return value;
    }
}
