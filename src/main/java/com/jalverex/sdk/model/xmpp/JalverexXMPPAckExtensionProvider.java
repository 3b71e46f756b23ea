package com.jalverex.sdk.model.xmpp;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;

/**
 *
 * XMPP ExtensionElementProvider to parse incoming message ack extensions.
 *
 */
public class JalverexXMPPAckExtensionProvider extends EmbeddedExtensionProvider<JalverexXMPPAckExtension>{


    /**
     * Create a element based on the attributes.
     *
     * @param currentElement Do NOT rely on this containing a useful value.
     * @param currentNamespace Do NOT rely on this containing a useful value.
     * @param attributeMap a map of attributes.
     * @param content a list of extensions or an empty list.
     * @return the extension element.
     */
    @Override
    protected JalverexXMPPAckExtension createReturnExtension(String currentElement, String currentNamespace, Map<String, String> attributeMap, List<? extends ExtensionElement> content) {

        // Element name and namespace are fixed by the class, so the passed ones are ignored.
        JalverexXMPPAckExtension ackExtension = new JalverexXMPPAckExtension();
        // A marker with no id attribute yields a null element id.
        ackExtension.setElementID(attributeMap.get("id"));
        return ackExtension;
    }

}
