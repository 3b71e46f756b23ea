/*
 * Routes call audio between speaker, earpiece and a wired headset through Android's AudioManager.
 * init saves the current mode and speakerphone state, takes transient voice-call focus, switches
 * to MODE_IN_COMMUNICATION, unmutes the microphone, picks a device and registers a headset-plug
 * receiver. close undoes the receiver, speaker, mode and focus changes. onPause and onResume
 * unregister and re-register that receiver against whatever Context is current. A plugged headset
 * is always chosen; otherwise defaultAudioDevice is used if available, and the state-change
 * Runnable runs after each accepted switch.
 */
package com.jalverex.sdk.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

import java.util.HashSet;
import java.util.Set;

/**
 * Handle manual manage of Audio by the SDK
 */
public class JalverexAudioManager {
    private Context context;
    private final AudioManager audioManager;
    private final Runnable onStateChangeListener;
    /**
     * Device wanted when no headset is plugged; setSpeakerEnabled overwrites it. A null value is
     * never in audioDevices, so it selects nothing and fires no callback.
     */
    private AudioDevice defaultAudioDevice;
    private AudioDevice selectedAudioDevice;

    public enum AudioDevice {
        EARPIECE,
        SPEAKER,
        WIRED_HEADSET
    }

    /**
     * Devices currently available, rebuilt by updateAudioDeviceState; setAudioDevice ignores any
     * device not in this set.
     */
    private final Set<AudioDevice> audioDevices = new HashSet<>();
    private BroadcastReceiver wiredHeadsetReceiver;

    private boolean initialized = false;

    /**
     * Captured by init before anything is changed and written back by close; MODE_INVALID only
     * marks that init has not run.
     */
    private int savedAudioMode = AudioManager.MODE_INVALID;
    private boolean savedSpeakerEnabled = false;

    public JalverexAudioManager(Context context, AudioDevice defaultAudioDevice, Runnable deviceStateChangeListener) {

        this.context = context;
        this.onStateChangeListener = deviceStateChangeListener;
        audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        this.defaultAudioDevice = defaultAudioDevice;
    }

    public void init() {
        // Repeat calls return early, so the saved state from the first call is not overwritten by
        // the SDK's own settings.
        if(initialized) return;

        // save the current Audio Configuration
        savedAudioMode = audioManager.getMode();
        savedSpeakerEnabled = audioManager.isSpeakerphoneOn();

        audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        // Start by setting MODE_IN_COMMUNICATION as default audio mode. It is
        // required to be in this mode when playout and/or recording starts for
        // best possible VoIP performance.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        _setMicrophoneMute(false);

        // hasEarpiece reads the Context, so here it relies on the constructor's Context; with a
        // null Context the earpiece is left out.
        updateAudioDeviceState(hasWiredHeadset());

        registerForWiredHeadsetIntentBroadcast();

        initialized = true;
    }

    private boolean hasWiredHeadset() {
        return audioManager.isWiredHeadsetOn();
    }

    /**
     * Example: no headset on a device without the telephony feature gives {SPEAKER}; with default
     * EARPIECE, setAudioDevice then returns early and the speaker state is left unchanged.
     */
    private void updateAudioDeviceState(boolean hasWiredHeadset) {
        audioDevices.clear();
        if (hasWiredHeadset) {
            // If a wired headset is connected, then it is the only possible option.
            audioDevices.add(AudioDevice.WIRED_HEADSET);
        } else {
            // No wired headset, hence the audio-device list can contain speaker
            // phone (on a tablet), or speaker phone and earpiece (on mobile phone).
            audioDevices.add(AudioDevice.SPEAKER);
            if (hasEarpiece()) {
                audioDevices.add(AudioDevice.EARPIECE);
            }
        }

        if(hasWiredHeadset) {
            setAudioDevice(AudioDevice.WIRED_HEADSET);
        } else {
            setAudioDevice(defaultAudioDevice);
        }

    }

    /**
     * Created lazily and recreated after unregistering sets the field to null, so each
     * registration may get a fresh instance.
     */
    BroadcastReceiver getWiredHeadsetReceiver() {
        if (wiredHeadsetReceiver == null) {
            wiredHeadsetReceiver = new BroadcastReceiver() {
                private static final int STATE_UNPLUGGED = 0;
                private static final int STATE_PLUGGED = 1;

                @Override
                public void onReceive(Context context, Intent intent) {
                    // A missing extra counts as unplugged, and states other than 0 or 1 are
                    // ignored. A plug event while the headset is already selected is skipped,
                    // avoiding a repeat switch and callback.
                    int state = intent.getIntExtra("state", STATE_UNPLUGGED);

                    boolean hasWiredHeadset = state == 1;

                    switch (state) {
                        case STATE_UNPLUGGED:
                            updateAudioDeviceState(hasWiredHeadset);
                            break;
                        case STATE_PLUGGED:
                            if (selectedAudioDevice != AudioDevice.WIRED_HEADSET) {
                                updateAudioDeviceState(hasWiredHeadset);
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
        }
        return wiredHeadsetReceiver;
    }

    private void registerForWiredHeadsetIntentBroadcast() {
        onResume(getContext());
    }

    /**
     * Replaces the stored Context before registering. With a null Context nothing is registered.
     * From API 34 the overload taking an export flag is used.
     */
    public void onResume(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        this.context = context;
        if(getContext() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {  // Android 14
                getContext().registerReceiver(getWiredHeadsetReceiver(), filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                getContext().registerReceiver(getWiredHeadsetReceiver(), filter);
            }
        }
    }

    /**
     * Clearing the Context makes hasEarpiece false until onResume supplies another, and lets a
     * later close skip unregistering.
     */
    public void onPause() {
        unregisterForWiredHeadsetIntentBroadcast();
        context = null;
    }

    Context getContext() {
        return context;
    }

    private void unregisterForWiredHeadsetIntentBroadcast() {
        if(getContext() != null && wiredHeadsetReceiver != null) {
            getContext().unregisterReceiver(wiredHeadsetReceiver);
        }

        wiredHeadsetReceiver = null;
    }

    /**
     * Writes to AudioManager only when the requested state differs from the current one.
     */
    private void _setSpeakerEnabled(boolean on) {
        boolean wasEnabled = audioManager.isSpeakerphoneOn();
        if (wasEnabled != on) {
            audioManager.setSpeakerphoneOn(on);
        }
    }

    private void _setMicrophoneMute(boolean mute) {
        boolean wasMuted = audioManager.isMicrophoneMute();
        if (wasMuted == mute) {
            return;
        }
        audioManager.setMicrophoneMute(mute);
    }

    private boolean hasEarpiece() {
        return getContext() != null && getContext().getPackageManager() != null && getContext().getPackageManager().hasSystemFeature("android.hardware.telephony");
    }

    /**
     * Updates the default even when that device is unavailable, such as with a headset plugged in;
     * the new choice then applies on the next unplug. isSpeakerEnabled reports this default, not
     * selectedAudioDevice.
     */
    public void setSpeakerEnabled(boolean on) {
        defaultAudioDevice = on ? AudioDevice.SPEAKER : AudioDevice.EARPIECE;
        setAudioDevice(defaultAudioDevice);
    }

    public boolean isSpeakerEnabled() {
        return defaultAudioDevice == AudioDevice.SPEAKER;
    }

    private void setAudioDevice(AudioDevice device) {
        if (!audioDevices.contains(device)) {
            return;
        }

        switch (device) {
            case SPEAKER:
                _setSpeakerEnabled(true);
                selectedAudioDevice = AudioDevice.SPEAKER;
                break;
            case WIRED_HEADSET:
                _setSpeakerEnabled(false);
                selectedAudioDevice = AudioDevice.WIRED_HEADSET;
                break;
            case EARPIECE:
                _setSpeakerEnabled(false);
                selectedAudioDevice = AudioDevice.EARPIECE;
                break;
        }
        onAudioManagerChangedState();
    }

    private void onAudioManagerChangedState() {
        if(onStateChangeListener != null) {
            onStateChangeListener.run();
        }
    }

    /**
     * Does nothing unless init ran. The speaker state is restored before the saved mode, and the
     * Context is dropped at the end.
     */
    public void close() {
        if(!initialized) return;

        unregisterForWiredHeadsetIntentBroadcast();

        // Restore previously stored audio states.
        _setSpeakerEnabled( savedSpeakerEnabled);

        audioManager.setMode(savedAudioMode);

        audioManager.abandonAudioFocus(null);

        initialized = false;

        context = null;
    }

}
