/*
 * Holds the on/off flags for local and remote audio and video plus a media state string for a
 * call. The flags start false and the state starts as unknown, and the package-private setters
 * mean only code in this package changes them. Changing the state through setCurrentState
 * immediately hands this object to the WebRTC manager and asks the core to show the contact
 * widget.
 */
package com.jalverex.sdk.internal;

public class JalverexMedia {

    /** MEDIA STATES */
    public static final String kStateUnknown = "unknown";
    public static final String kStateIdle = "idle";
    public static final String kStateOffering = "offering";
    public static final String kStateOffered = "offered";
    public static final String kStateTransiting = "transiting";


    private boolean localVideoEnabled = false;
    private boolean localAudioEnabled = false;
    private boolean remoteVideoEnabled = false;
    private boolean remoteAudioEnabled = false;
    /**
     * Package-visible, so same-package code can assign it directly, which skips the notifications
     * that setCurrentState sends.
     */
    String currentState = null;

    public JalverexMedia(){
        this.currentState = kStateUnknown;
    }

    /**
     * Overwrites all four flags at once and sends no notification, unlike setCurrentState.
     */
    void set(boolean lAudio, boolean  lVideo, boolean rAudio, boolean rVideo){
        this.localAudioEnabled = lAudio;
        this.localVideoEnabled = lVideo;

        this.remoteAudioEnabled = rAudio;
        this.remoteVideoEnabled = rVideo;


    }

    /**
     * The field is assigned before the two calls so the WebRTC manager and the contact widget see
     * the new state.
     */
    void setCurrentState(String state){
        this.currentState = state;
        JalverexWebRTCManager2.manager().onMediaStateChange(this);
        JalverexCore.manager().showContactWidget();
    }

    public boolean isLocalVideoEnabled() {
        return localVideoEnabled;
    }

    void setLocalVideoEnabled(boolean localVideoEnabled) {
        this.localVideoEnabled = localVideoEnabled;
    }

    public boolean isLocalAudioEnabled() {
        return localAudioEnabled;
    }

    void setLocalAudioEnabled(boolean localAudioEnabled) {
        this.localAudioEnabled = localAudioEnabled;
    }

    public boolean isRemoteVideoEnabled() {
        return remoteVideoEnabled;
    }

    void setRemoteVideoEnabled(boolean remoteVideoEnabled) {
        this.remoteVideoEnabled = remoteVideoEnabled;
    }

    public boolean isRemoteAudioEnabled() {
        return remoteAudioEnabled;
    }

    void setRemoteAudioEnabled(boolean remoteAudioEnabled) {
        this.remoteAudioEnabled = remoteAudioEnabled;
    }

    /**
     * True only when all four flags are false; isLocalOff checks just the two local ones.
     */
    public boolean isAllOff(){
        return !isRemoteAudioEnabled() && !isRemoteVideoEnabled()
                && isLocalOff();
    }

    public boolean isLocalOff() {
        return !isLocalAudioEnabled() && !isLocalVideoEnabled();
    }
    @Override
    public String toString() {
        return "LocalAudio:" + isLocalAudioEnabled() + " LocalVideo:" + isLocalVideoEnabled() + " RemoteAudio:" + isRemoteAudioEnabled() + " RemoteVideo:" + isRemoteVideoEnabled();
    }
}
