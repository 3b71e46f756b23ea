/*
 * Builds and inspects Smack XMPP stanzas for delivery receipts and typing notifications. The
 * generate methods create new outgoing Message objects. The checks look up extensions on an
 * incoming Stanza by namespace.
 */
package com.jalverex.sdk.internal;

import com.jalverex.sdk.model.xmpp.JalverexXMPPMessage;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;

public class JalverexXMPPUtils {

    /**
     * Builds the reply by swapping messageToConfirm's from and to addresses. Its stanza id is
     * reused both as the reply's own id and as the id inside the receipt.
     */
    public static Message generateDeliveryReceipt(Stanza messageToConfirm) {
        Message message = new Message();
        message.setFrom(messageToConfirm.getTo());
        message.setTo(messageToConfirm.getFrom());
        message.setStanzaId(messageToConfirm.getStanzaId());
        DeliveryReceipt receipt = new DeliveryReceipt(messageToConfirm.getStanzaId());
        message.addExtension(receipt);
        return message;
    }

    /**
     * Sets only the id and fills in no from or to address, so the caller must address the message
     * before sending it.
     */
    public static Message generateDeliveryReceipt(String messageWithId) {
        Message message = new Message();
        message.setStanzaId(messageWithId);
        DeliveryReceipt receipt = new DeliveryReceipt(messageWithId);
        message.addExtension(receipt);
        return message;
    }

    public static JalverexXMPPMessage generateIsTyping() {
        Message m = new Message();
        m.setType(Message.Type.chat);
        JalverexXMPPMessage message = new JalverexXMPPMessage(m);
        // ts holds the current time in epoch milliseconds as a decimal string.
        message.addAttribute("ts", System.currentTimeMillis()+"");
        // The composing chat state marks this message as a typing notification.
        ChatStateExtension ext = new ChatStateExtension(ChatState.composing);
        message.addExtension(ext);
        return message;
    }

    public static boolean isReceipt(Stanza msg) {
        DeliveryReceipt receipt = getReceipt(msg);
        return receipt != null;
    }

    /**
     * Looks up the extension by the receipt element name and the receipts namespace and casts it;
     * other element types in that namespace are not matched.
     */
    public static DeliveryReceipt getReceipt(Stanza msg) {
        String xmlns_receipt = "urn:xmpp:receipts";
        DeliveryReceipt receipt = (DeliveryReceipt)msg.getExtension(DeliveryReceipt.ELEMENT, xmlns_receipt);
        return receipt;
    }

    public static boolean hasChatState(Stanza msg) {
        String xmlns_chatstates = "http://jabber.org/protocol/chatstates";
        // Matches any extension in the chat states namespace, whatever its element name.
        ExtensionElement cs = msg.getExtension(xmlns_chatstates);
        if (cs != null) {
            return true;
        }
        return false;
    }

    public static boolean isTyping(Stanza msg) {
        boolean isTyping = false;
        String elementValue = null;
        String xmlns_chatstates = "http://jabber.org/protocol/chatstates";
        ExtensionElement cs = msg.getExtension(xmlns_chatstates);
        if (cs != null) {
            // Only the composing element counts; active, paused or any other state, or no chat
            // state at all, gives false.
            elementValue = cs.getElementName();
        }
        if (elementValue != null) {
            isTyping = elementValue.equals("composing");
        }
        return isTyping;
    }


}
