/*
 * Builds and inspects Smack XMPP messages for delivery receipts and typing notifications. The two
 * generators return new Message objects for the caller to send, while the three predicates look up
 * packet extensions by namespace and only read the message.
 */
package com.jalverex.sdk.internal;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;

public class JalverexXMPPUtils {
	
	public static Message generateReceipt(Message message) {
		// The receipt reuses the original packet id both on the packet and inside the
		// DeliveryReceipt extension, which is what lets the sender match it to the message it
		// acknowledges.
		Message receipt = new Message();
		receipt.setFrom(message.getTo()); // swap to/from
        receipt.setTo(message.getFrom());
        receipt.setPacketID(message.getPacketID()); // keep same packet id
        receipt.addExtension(new DeliveryReceipt(message.getPacketID())); // add receipt info
        return receipt;
	}
	
	public static Message generateIsTyping() {
		// No recipient is set, so the caller must address the message before sending it; "ts"
		// carries the creation time in epoch milliseconds.
		Message m = new Message();
		m.setType(Message.Type.chat);
		m.setProperty("ts", System.currentTimeMillis());
		ChatStateExtension ext = new ChatStateExtension(ChatState.composing);
		m.addExtension(ext);
		return m;
	}
	
	public static boolean isReceipt(Message message) {
    	boolean isReceipt = false;
		String xmlns_receipt = "urn:xmpp:receipts";
		
        // Only the namespace is matched, so any extension in that namespace counts, whatever its
        // element name.
        PacketExtension extension = message.getExtension(xmlns_receipt);
        if (extension != null) {
        	isReceipt = true; // message is a receipt
        }
		
    	return isReceipt;
	}
	
	public static boolean hasChatState(Message message) {
    	boolean chatState = false;
    	String xmlns_chatstates = "http://jabber.org/protocol/chatstates";
		
    	PacketExtension extension = message.getExtension(xmlns_chatstates);
        if (extension != null) {
        	chatState = true; // message has chat state info
        }
    	
    	return chatState;
	}
	
	public static boolean isTyping(Message message) {
    	boolean isTyping = false;
    	String elementName = null;
    	String xmlns_chatstates = "http://jabber.org/protocol/chatstates";
		
    	// Other chat states carry element names other than composing and give false, as does a
    	// message without a chat-state extension.
    	PacketExtension extension = message.getExtension(xmlns_chatstates);
        if (extension != null)
        	elementName = extension.getElementName();
        
        if (elementName != null)
        	isTyping = elementName.equals("composing");
    	
    	return isTyping;
	}
}
