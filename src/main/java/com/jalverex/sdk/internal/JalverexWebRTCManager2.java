/*
 * Process-wide manager for a WebRTC call session, obtained through manager(), which creates one
 * instance lazily and returns it on every later call. It defines the event names for local and
 * remote signalling events and a session mode enum. Its session methods keep no state: getState
 * reports IDLE, the call-type, media and camera checks report false, and setters, stop and the
 * event handlers return without acting. isLibraryAvailable also reports false.
 */
package com.jalverex.sdk.internal;

import android.os.Handler;

import androidx.annotation.Nullable;

import com.jalverex.sdk.internal.webrtc.JalverexWebRTCSessionState;

import org.json.JSONObject;

public class JalverexWebRTCManager2 {

    /**
     * Local event names share the "local." prefix and remote ones below use "remote.", so an
     * event's origin can be read from its prefix.
     */
    final static String kLocal_WebRTC_Created = "local.webrtccreated";

    final static String kLocal_Transit = "local.transit";

    final static String kLocal_AddTrack = "local.addtrack";
    final static String kLocal_Ice = "local.ice";
    final static String kLocal_DataChannel = "local.datachannel";
    final static String kLocal_NegotiationNeeded = "local.negotiationneeded";

    final static String kLocal_SignallingState = "local.signalingstate";
    final static String kLocal_IceConnectionState = "local.iceconnectionstate";
    /**
     * Public keys naming the four kinds of connection state; unlike the event names, they carry no
     * origin prefix.
     */
    static public String CONNECTION_STATE = "connectionstate";
    static public String SIGNALLING_STATE = "signallingstate";
    static public String ICE_STATE = "icestate";
    static public String ICE_GATHERING_STATE = "icegatheringstate";
    final static String kLocal_ConnectionState = "local.connectionstate";
    final static String kLocal_IceGatheringState = "local.icegatheringstate";
    final static String kLocal_IceError = "local.iceerror";
    final static String kLocal_Track_Mute = "local.track.mute";
    final static String kLocal_Track_Unmute = "local.track.unmute";
    final static String kLocal_Track_Ended = "local.track.ended";

    final static String kLocal_MediaState = "local.mediastate";

    final static String kRemote_Track = "remote.track";
    final static String kRemote_Ice = "remote.ice";

    final static String kRemote_SignallingState = "remote.signallingstate";
    final static String kRemote_IceState = "remote.icestate";
    final static String kRemote_Track_Mute = "remote.track.mute";
    final static String kRemote_Track_Unmute = "remote.track.unmute";
    final static String kRemote_Track_Ended = "remote.track.ended";

    final static String kRemote_Sdp = "remote.sdp";
    final static String kRemote_SdpReq = "remote.sdpreq";

    /**
     * Keys that tell audio tracks from video tracks.
     */
    final static String kTrackKindAudio = "track.kind.audio";
    final static String kTrackKindVideo = "track.kind.video";

    protected enum JalverexWebRTCMode {
        P2P,
        RECORDER
    }

    private static JalverexWebRTCManager2 sInstance = null;
    /**
     * Creates the instance on first use; later calls return the same object, so all callers share
     * one manager.
     */
    static public JalverexWebRTCManager2 manager() {
        if (sInstance == null) {
            sInstance = new JalverexWebRTCManager2();
        }
        return sInstance;
    }

    public boolean isActive() {
        return false;
    }

    public void reinitStateMachine() {
        // Do Nothing
    }

    public void onPause() {
        // Do Nothing
    }

    public void onResume() {
        // Do Nothing
    }

    public boolean isAudioCall() {
        return false;
    }

    public boolean isVideoCall() {
        return false;
    }

    /**
     * Package-visible check that reports the WebRTC library as unavailable; the getWebRTC
     * overloads never invoke their callbacks either.
     */
    static boolean isLibraryAvailable() {
        return false;
    }

    public void onMediaStateChange(JalverexMedia media) {
        // Do Nothing
    }

    public void getWebRTC(JalverexWebRTCMakerCallback cb) {
        // Do Nothing
    }

    public void getWebRTC(JSONObject jsonServerConfig, JalverexWebRTCMakerCallback cb) {
        // Do Nothing
    }

    /**
     * Delegates with a null callback; the overload accepts null and does nothing with either
     * value.
     */
    public void stop() {
        stop(null);
    }

    public void stop(Runnable callback) {
        // Do Nothing
    }

    public void onProtocolEvent(Object webRTC2,
                                String event,
                                String eventString,
                                Object eventObject) {
        // Do Nothing
    }

    @Nullable
    synchronized Handler getMainHandler() {
        return null;
    }

    @Nullable
    public String getWebRTCId() {
        return null;
    }

    /**
     * Passes a null payload to the two-argument form, which ignores both values.
     */
    void process(String event) {
        process(event, null);
    }

    void process(String event, Object object) {
        // Do Nothing
    }

    /**
     * Always IDLE, since setState does not store the state it is given.
     */
    public JalverexWebRTCSessionState getState() {
        return JalverexWebRTCSessionState.IDLE;
    }

    void setState(JalverexWebRTCSessionState state) {
        // Do Nothing
    }

    public void switchCamera(Runnable done) {
        // Do Nothing
    }

    public void setLocalView(JalverexVideoView videoView) {
        // Do Nothing
    }

    public void setRemoteView(JalverexVideoView videoView) {
        // Do Nothing
    }

    public boolean isLocalVideoEnabled() {
        return false;
    }

    public boolean isLocalAudioEnabled() {
        return false;
    }

    public boolean isRemoteVideoEnabled() {
        return false;
    }

    public boolean isRemoteAudioEnabled() {
        return false;
    }

    public boolean isUsingFrontCamera() {
        return false;
    }

    public boolean isUsingBackCamera() {
        return false;
    }

    void _sendToRemote(String state, String key, Object message) {
        // Do Nothing
    }

    public void setLocalAudioMuted(boolean isMuted) {
        // Do Nothing
    }

    /**
     * Returns true without toggling anything, while isLocalAudioMuted keeps returning false.
     */
    public boolean switchLocalAudioMuted() {
        return true;
    }

    public boolean isLocalAudioMuted() {
        return false;
    }

}
