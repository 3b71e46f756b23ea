/*
 * WebRTC session object whose methods change no state and return fixed values. Media and speaker
 * queries report disabled, local audio is reported muted, and the front camera is reported in use.
 * Canvases and the initial configuration are null. Runnable and JalverexWebRTCMakerCallback
 * arguments passed to init, transit, switchCamera, setCamera, clone and stop are never invoked.
 */
package com.jalverex.sdk.internal;

import android.app.Activity;

import com.jalverex.sdk.internal.webrtc.JalverexCamera;
import com.jalverex.sdk.model.protocol.JalverexProtocolRequest;

import java.util.ArrayList;

import org.json.JSONObject;

public class JalverexWebRTC2 {

    /**
     * Both constructors ignore their arguments and set no fields.
     */
    public JalverexWebRTC2(boolean useServerCallback) {
        // Do Nothing
    }

    public JalverexWebRTC2() {
        // Do Nothing
    }

    public void init(JSONObject servers, Runnable done) {
        // Do Nothing
    }

    public boolean isRemoteVideoEnabled() {
        return false;
    }

    public boolean isLocalVideoEnabled() {
        return false;
    }

    public boolean isRemoteAudioEnabled() {
        return false;
    }

    public boolean isLocalAudioEnabled() {
        return false;
    }

    public void handleLocalTrack(String trackKind) {
        // Do Nothing
    }

    public void handleRemoteTrack(Object track) {
        // Do Nothing
    }

    public void processRemoteCandidate(JSONObject candidate) {
        // Do Nothing
    }

    public JSONObject getInitialConfiguration() {
        return null;
    }

    public void sendOffer() {
        // Do Nothing
    }

    void processRemoteSessionDescription(JalverexProtocolRequest request) {
        // Do Nothing
    }

    public void transit(JalverexMedia media, boolean degradation, Runnable done) {
        // Do Nothing
    }

    JalverexVideoView getLocalCanvas() {
        return null;
    }

    JalverexVideoView getRemoteCanvas() {
        return null;
    }

    public void setLocalCanvas(JalverexVideoView canvas) {
        // Do Nothing
    }

    void removeLocalAudioTrack() {
        // Do Nothing
    }

    public void setRemoteCanvas(JalverexVideoView canvas) {
        // Do Nothing
    }

    public void setLocalAudioMuted(boolean mute) {
        // Do Nothing
    }

    /**
     * Reports muted even though setLocalAudioMuted stores nothing; isAudioMuted below also returns
     * true.
     */
    public boolean isLocalAudioMuted() {
        return true;
    }

    boolean isAudioMuted() {
        return true;
    }

    boolean isSpeakerEnabled() {
        return false;
    }

    void setSpeakerEnabled(boolean enable) {
        // Do Nothing
    }

    public void switchCamera(Runnable done) {
        // Do Nothing
    }

    public void setCamera(boolean useFirstCamera, Runnable done) {
        // Do Nothing
    }

    /**
     * A new empty list on each call, so a caller can modify it without affecting later calls.
     */
    public ArrayList<JalverexCamera> getCameras() {
        return new ArrayList<>();
    }

    public boolean isUsingBackCamera() {
        return false;
    }

    /**
     * Reports the front camera in use while isUsingBackCamera reports false, so the two queries
     * agree.
     */
    public boolean isUsingFrontCamera() {
        return true;
    }

    void onPause() {
        // Do Nothing
    }

    void onResume(Activity context) {
        // Do Nothing
    }

    void computeSpeakerStatus() {
        // Do Nothing
    }

    boolean areHeadphonesPluggedIn() {
        return false;
    }

    void setSpeaker(boolean isOnSpeaker) {
        // Do Nothing
    }

    void computeProximitySensorStatus() {
        // Do Nothing
    }

    public String getSessionId() {
        return "";
    }

    /**
     * The completion callback is not called, so no JalverexWebRTC2 instance is delivered through
     * it.
     */
    public void clone(boolean useServerCallback, JalverexWebRTCMakerCallback completion) {
        // Do Nothing
    }

    public void stop(Runnable done) {
        // Do Nothing
    }

}
