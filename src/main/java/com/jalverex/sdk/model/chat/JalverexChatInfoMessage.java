/*
 * A system-generated informational line: incoming, from the fixed peer "internal_system", with the
 * fixed id "sys1", always reported read and received, never counted as unread and never
 * acknowledged.
 */
package com.jalverex.sdk.model.chat;

import java.util.Date;

public class JalverexChatInfoMessage extends JalverexMessage {
    public JalverexChatInfoMessage(String message, Date timestamp) {
        super(message, timestamp);
        isOutgoing = false;
        remotePeer = "internal_system";
        // Every instance shares this id, so id-based matching cannot tell two info messages apart.
        elementID = "sys1";
    }

    @Override
    public boolean shouldBeIncludedInUnreadsCount() {
        return false;
    }

    @Override
    public boolean shouldBeAcked() {
        return false;
    }

    @Override
    public boolean isRead() {
        return true;
    }

    @Override
    public boolean isLocalAckedRead() {
        return true;
    }

    @Override
    public boolean hasBeenAckedReceived() {
        return true;
    }
}
