/*
 * Lists the stages of a WebRTC session, each with a fixed integer code that getValue returns. The
 * codes run from 0 to 13 in declaration order, and ENDED stands apart at 1000.
 */
package com.jalverex.sdk.internal.webrtc;

public enum JalverexWebRTCSessionState {
    IDLE(0),
    START(1),
    READY(2),
    OFFERING(3),
    OFFERING_TRANSITING(4),
    OFFERING_SDP(5),
    OFFERED(6),
    OFFERED_TRANSITING(7),
    OFFERED_SDP(8),
    NEGOTIATING(9),
    ESTABLISHED(10),
    FAILED(11),
    RESET(12),
    RESTART(13),
    ENDED(1000);

    private final int value;

    private JalverexWebRTCSessionState(final int newValue) {
        value = newValue;
    }

    public int getValue() { return value; }
}
