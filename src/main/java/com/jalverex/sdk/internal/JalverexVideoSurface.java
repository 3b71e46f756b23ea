/*
 * SurfaceView subclass whose video methods have no effect: both setVideoTrack overloads and both
 * state queries return false, and the first-frame callback is neither stored nor run.
 */
package com.jalverex.sdk.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class JalverexVideoSurface extends SurfaceView {

    public JalverexVideoSurface(Context context) {
        super(context);
    }

    public JalverexVideoSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFirstFrameRenderedCallback(Runnable cb) {
        // Do Nothing
    }

    public void init(boolean isLocal) {
        // Do Nothing
    }

    /**
     * Delegates with forced set to false; both overloads return false, so callers always see the
     * track as not attached.
     */
    public boolean setVideoTrack(Object videoTrack) {
        return setVideoTrack(videoTrack, false);
    }

    public boolean setVideoTrack(Object videoTrack, boolean forced) {
        return false;
    }

    public boolean hasVideoTrack() {
        return false;
    }

    public boolean hasRenderedFirstFrame() {
        return false;
    }

}
