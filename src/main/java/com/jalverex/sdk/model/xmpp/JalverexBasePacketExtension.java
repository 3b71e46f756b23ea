package com.jalverex.sdk.model.xmpp;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.StringUtils;

public class JalverexBasePacketExtension implements ExtensionElement {
    public String value;
    private final String elementName;
    private final String namespace;

    public JalverexBasePacketExtension(String elementName, String xmlns) {
        this(elementName, xmlns, null);
    }

    public JalverexBasePacketExtension(String elementName, String xmlns, String value) {
        this.elementName = elementName;
        this.namespace = xmlns;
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
            // The value is written escaped, without the namespace, which the callers share with
            // the enclosing message; a null value is rendered as an empty element.
            if (value == null) {
                return "<" + getElementName() + "/>";
            }
            return "<" + getElementName() + ">" + StringUtils.escapeForXml(value) + "</" + getElementName() + ">";
    }

    public String getStringValue() {
            return value;
    }
}
