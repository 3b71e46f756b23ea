/*
 * RelativeLayout subclass whose video, loading, shape and border methods do nothing, so it lays
 * out and draws exactly like a plain RelativeLayout. The setVisibility, onSizeChanged and
 * dispatchDraw overrides only call super, and release has nothing to free.
 */
package com.jalverex.sdk.internal;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class JalverexVideoView extends RelativeLayout {

    public JalverexVideoView(Context context) {
        super(context);
    }

    public JalverexVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JalverexVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    void setIsLocalView(boolean isLocal) {
        // Do Nothing
    }

    public void release() {
        // Do Nothing
    }

    /**
     * Forwards with forced false; neither overload keeps the track or changes what the view
     * displays.
     */
    void setVideoTrack(Object videoTrack) {
        setVideoTrack(videoTrack, false);
    }

    void setVideoTrack(Object videoTrack, boolean forced) {
        // Do Nothing
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

    /**
     * Returns null, so any caller has to cope with there being no progress bar.
     */
    private RelativeLayout getProgressBar() {
        return null;
    }

    public void showLoading() {
        // Do Nothing
    }

    public void hideLoading() {
        // Do Nothing
    }

    public void _hideLoading() {
        // Do Nothing
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    public void setRoundShape(boolean round) {
        // Do Nothing
    }

    public void setBorder(int color, int thickness) {
        // Do Nothing
    }
 
}
