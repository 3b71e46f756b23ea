/*
 * Callback that receives a JalverexWebRTC2 instance once it has been created.
 */
package com.jalverex.sdk.internal;

public interface JalverexWebRTCMakerCallback {

    public void onWebRTCCreated(JalverexWebRTC2 webRTC2);

}
