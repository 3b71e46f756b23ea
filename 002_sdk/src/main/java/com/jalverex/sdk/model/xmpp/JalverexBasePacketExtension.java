package com.jalverex.sdk.model.xmpp;

import org.jivesoftware.smack.packet.ExtensionElement;

public class JalverexBasePacketExtension implements ExtensionElement {
    public String value;
    private final String elementName;
    private final String namespace;

    public JalverexBasePacketExtension(String elementName, String xlmns) {
        this(elementName, xlmns, null);
    }

    public JalverexBasePacketExtension(String elementName, String xlmns, String value) {
        this.elementName = elementName;
        this.namespace = xlmns;
        this.value = value;
    }

    @Override
    public String getElementName() {
        return elementName;
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    @Override
    public String toXML(String enclosingNamespace) {
            // The value is written unescaped and without the namespace; a null value is rendered
            // as the text "null".
            return "<" + getElementName() + ">" + value + "</" + getElementName() + ">";
    }

    public String getStringValue() {
            return value;
    }
}
