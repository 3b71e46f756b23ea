/*
 * Shows a draggable floating call preview over the current activity's content. show and hide post
 * their work to the main thread. _show tears down any previous layout, inflates a fresh one
 * through initWidget and sizes it with calculateSize. It then adds the layout to the window and
 * fills it with either a phone icon for audio calls or the remote or local video stream. The
 * position is kept in currentPosition, together with screenSize, _vWidth and _vHeight, which
 * calculateSize refreshes, and every move goes through setCurrentPosition, which clamps with
 * fixPosition. Touches on the video container are split into taps, which fire the caller's
 * listener, and drags, which move the layout.
 */
package com.jalverex.sdk.internal.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalverex.sdk.R;
import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.JalverexCore;
import com.jalverex.sdk.internal.JalverexLog;
import com.jalverex.sdk.internal.JalverexVideoView;
import com.jalverex.sdk.internal.JalverexWebRTCManager2;

@SuppressLint("NewApi")
public class JalverexFloatingWidget extends View {
    // -1 means no orientation recorded yet
    int currentOrientation = -1;
    /**
     * Screen bounds in pixels from the last calculateSize; they stay 0 by 0 if the display metrics
     * could not be read.
     */
    Rect screenSize;

    LayoutInflater inflater;
    View layoutView;
    RelativeLayout videoContainer;
    TextView phoneTextView;
    JalverexVideoView videoView;
    Button closeButton;

    public JalverexFloatingWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public JalverexFloatingWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JalverexFloatingWidget(Context context) {
        super(context);
    }

	/**
	 * Can be called off the main thread: the work is posted through dispatch_on_main_thread, and
	 * callback runs on that thread after the widget is shown.
	 */
	public void show(final View.OnClickListener clickListener, final Runnable callback) {
        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            public void run() {
                _show(clickListener, callback);
            }
        });
	}

	private void _show(View.OnClickListener clickListener, Runnable callback) {
        JalverexLog.VDLog("Showing contact widget");
        // Removing the old views first means repeated show calls never stack two widgets in the
        // window.
        _hide(null);
		initWidget();
		Activity currentActivity = JalverexCore.manager().getCurrentActivity();
		if (currentActivity != null) {
			Window window = currentActivity.getWindow();
            if (window != null) {
                // calculateSize also refreshes screenSize, _vWidth and _vHeight, and the position
                // math below depends on all three.
                Rect floatingRect = calculateSize(window);

                // Size the layout view
                RelativeLayout.LayoutParams widrelLayoutParams = new RelativeLayout.LayoutParams(floatingRect.width(), floatingRect.height());
                this.layoutView.setLayoutParams(widrelLayoutParams);

                // Add layout to window
                window.addContentView(this.layoutView, this.layoutView.getLayoutParams());

                // For audio calls the video view is made INVISIBLE rather than GONE, so it keeps
                // its space in the layout behind the telephone icon.
                if (JalverexWebRTCManager2.manager().isAudioCall()) {
                    JalverexIconFont.setupTextView(phoneTextView, 70, Color.WHITE, JalverexIconFont.JalverexFontValues.IconTelephone, true, 0);
                    phoneTextView.setVisibility(View.VISIBLE);
                    videoView.setVisibility(View.INVISIBLE);
                }
                else {
                    phoneTextView.setVisibility(View.GONE);
                    // setup floating video
                    if (videoView != null) {
                        videoView.setVisibility(View.VISIBLE);
                        // Only one stream is bound to the floating view: the remote one when
                        // remote video is enabled, otherwise the local one, and the other target
                        // is cleared.
                        if (JalverexWebRTCManager2.manager().isRemoteVideoEnabled()) {
                            JalverexWebRTCManager2.manager().setLocalView(null);
                            JalverexWebRTCManager2.manager().setRemoteView(videoView);
                        }
                        else {
                            JalverexWebRTCManager2.manager().setRemoteView(null);
                            JalverexWebRTCManager2.manager().setLocalView(videoView);
                        }
                    }
                }

                videoContainer.setOnClickListener(clickListener);
                videoContainer.requestLayout();

                float screenH = (screenSize.height() - JalverexUtils.getActionBarHeight());
                // Centers the widget. With a 1080 px screen width and a 702 px widget, (1080 -
                // 702) / 2 = 189 in integer division before the ceil. startY first subtracts the
                // action bar height from the screen height.
                float startX = (float) Math.ceil((screenSize.width() - floatingRect.width()) / 2);
                float startY = (float) Math.ceil((screenH - floatingRect.height()) / 2.0f);

                // Is orientation changed ?
                int newOrientation = getResources().getConfiguration().orientation;
                // The first show only records the orientation, so a change can be detected only
                // from the second show on.
                boolean didChangeOrientation = ((currentOrientation != -1) && (currentOrientation != newOrientation));
                currentOrientation = newOrientation;

                // A stored position wins over the centered default, so showing the widget again
                // keeps it where the user left it.
                if (currentPosition != null) {
                    if (didChangeOrientation) {
                        // rotated screen !
                        float cX = currentPosition.x + _vWidth / 2.0f;
                        float cY = currentPosition.y + _vHeight / 2.0f;

                        // switch x and y..
                        cX = cX / (float) screenSize.height();
                        cY = cY / (float) screenSize.width();
                        startX = cX * (float) screenSize.width() - _vWidth / 2.0f;
                        startY = cY * (float) screenSize.height() - _vHeight / 2.0f;
                    }
                    else {
                        startX = currentPosition.x;
                        startY = currentPosition.y;
                    }
                }

                // The start point is clamped by fixPosition before it is applied.
                setCurrentPosition(startX, startY);
            }
		}
        if (callback != null) {
            callback.run();
        }
	}

    /**
     * Removes the video view from its container first and then the whole layout. Both fields are
     * nulled, so the next initWidget looks the video view up again in the fresh layout.
     */
    private void _hide(Runnable callback) {
        if (videoView != null) {
            ViewGroup parent = (ViewGroup) videoView.getParent();
            if (parent != null) {
                parent.removeView(videoView);
            }
            videoView = null;
        }
        if (layoutView != null) {
            ViewGroup parent = (ViewGroup) layoutView.getParent();
            if (parent != null) {
                parent.removeView(layoutView);
            }
            layoutView = null;
        }
        if (callback != null) {
            callback.run();
        }
    }

    public void hide(final Runnable callback) {
        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            public void run() {
                _hide(callback);
            }
        });
    }

	/**
	 * Also refreshes screenSize, _vWidth and _vHeight. The width is 65% of the screen width in
	 * portrait or 35% in landscape, capped at 500 px on tablets, and the height follows 4:3. For
	 * example, a 1080 px portrait width gives ceil(1080 * 0.65) = 702 and a height of ceil(702 /
	 * 1.333) = 527. Audio calls override both to 500.
	 */
	Rect calculateSize(Window window) {
		DisplayMetrics displayMetrics = null;
		screenSize = new Rect();
        if (window != null && (window.getWindowManager() != null) && (window.getWindowManager().getDefaultDisplay() != null)) {
			displayMetrics = new DisplayMetrics();
			window.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		}
    	if (displayMetrics != null) {
	    	float screenW = displayMetrics.widthPixels;
	    	float screenH = displayMetrics.heightPixels;
	    	screenSize.left = 0;
	    	screenSize.right = (int)Math.ceil(screenW);
	    	screenSize.top = 0;
	    	screenSize.bottom = (int)Math.ceil(screenH);
    	}
        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        double multiplier = isLandscape ? 0.35 : 0.65;
        int floatingW = (int) Math.ceil(screenSize.width() * multiplier);
        if (JalverexUtils.isTablet()) {
            floatingW = Math.min(floatingW, 500);
        }
        int floatingH = (int)Math.ceil(floatingW / (4.0f / 3.0f));

        if (JalverexWebRTCManager2.manager().isAudioCall()) {
            floatingW = floatingH = 500;
        }

        Rect r = new Rect();
        r.top = 0;
        r.left = 0;
        r.right = floatingW;
        r.bottom = floatingH;
        _vWidth = floatingW;
        _vHeight = floatingH;
		return r;
	}

    /**
     * Unlike hide(Runnable), this removes only the layout and keeps the references, so isShowing
     * turns false and a later show still rebuilds everything. The parent is read on the caller's
     * thread, while the removal is posted to the main thread.
     */
    public void hide() {
        if (layoutView != null) {
            final ViewGroup parent = (ViewGroup) layoutView.getParent();
            if (parent != null) {
                JalverexUtils.dispatch_on_main_thread(new Runnable() {
                    @Override
                    public void run() {
                        parent.removeView(layoutView);
                    }
                });
            }
        }
    }

    /*
     * Vars used by the widget for positioning
     */

    PointF currentPosition;
    /**
     * Offset between the finger's raw position and the layout's top-left corner at ACTION_DOWN;
     * keeping it stops a drag from snapping that corner under the finger.
     */
    float moveStartX = 0.0f;
    float moveStartY = 0.0f;
    /**
     * Current widget size from calculateSize, used both for clamping and for the rotation math.
     */
    float _vWidth = 0.0f;
    float _vHeight = 0.0f;

    /**
     * Clamps the point to a 10 px margin inside screenSize, and the bottom bound also subtracts
     * the top bars height. The upper bounds are applied after the lower ones, so they win when the
     * widget barely fits. For example, with a 1080 px screen and a 702 px widget, x = 1000 becomes
     * 1080 - 702 - 10 = 368.
     */
    PointF fixPosition(float x, float y) {
        PointF p= new PointF(0, 0);
        int margin = 10;

        if (x < margin) {
            x = margin;
        }
        if (y < margin) {
            y = margin;
        }

        int layoutWidth = (int) _vWidth;
        int layoutHeight = (int) _vHeight;

        int screenW = screenSize.width();
        int screenH = screenSize.height();

        if (x > screenW - layoutWidth - margin) {
            x = screenW - layoutWidth - margin;
        }
        if (y > screenH - layoutHeight - margin - JalverexUtils.getTopBarsHeight()) {
            y = screenH - layoutHeight - margin - JalverexUtils.getTopBarsHeight();
        }
        p.set(x, y);
        return p;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        fixPosition(currentPosition.x, currentPosition.y);
    }

    /**
     * Stores the clamped point so that the next show and the next drag start from it.
     */
    void setCurrentPosition(float x, float y) {
        currentPosition = fixPosition(x, y);

        // RTL layouts use setLeft, the others setX
        if (JalverexUtils.isRTL()) {
            this.layoutView.setLeft((int) currentPosition.x);
        } else {
            this.layoutView.setX((int) currentPosition.x);
        }
        this.layoutView.setY(currentPosition.y);
    }

    /***
     * End positioning code
     */

    @SuppressLint("ClickableViewAccessibility")
    private void initWidget() {
        // The inflater is cached across shows, while the layout itself is inflated fresh on every
        // call.
        if (inflater == null) {
            inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        ViewGroup parent = (ViewGroup) findViewById(R.id.floating_container);
        // With attachToRoot false, the parent only supplies layout params, and _show adds the view
        // to the window itself.
        layoutView = inflater.inflate(R.layout.jalverex_floating_view, parent, false);

        /*
         * Get the two views (audio and video) from the layout
         */
        videoContainer = (RelativeLayout) layoutView.findViewById(R.id.floating_video_view_container);

        // videoView is null after _hide, so it is looked up again in the newly inflated container.
        if (videoView == null) {
            if (videoContainer != null) {
                videoView = (JalverexVideoView) videoContainer.findViewById(R.id.floating_video_view);
            }
        }

        phoneTextView = (TextView) layoutView.findViewById(R.id.floating_phone_textview);
        closeButton = (Button) layoutView.findViewById(R.id.floating_close_btn);

        if (closeButton != null) {
            closeButton.setText(JalverexIconFont.JalverexFontValues.IconClose);
            JalverexIconFont.setupButton(closeButton, 30);
            closeButton.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            closeButton.setTextColor(JalverexUtils.parseColorString("#deded9"));
            closeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing ends the active contact, if there is one, before removing the
                    // widget.
                    if (JalverexCore.getContact() != null) {
                        JalverexCore.getContact().terminate();
                    }
                    hide();
                }
            });
        }

        // The listener sits on the video container, so taps and drags can start anywhere on the
        // video area.
        videoContainer.setOnTouchListener(new OnTouchListener() {
            PointF _start = new PointF();

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v == closeButton) {
                    return v.performClick();
                }
                // A press shorter than _maxClickTime counts as a click at ACTION_UP. Every other
                // event goes to handleDrag, including the ACTION_DOWN that starts the gesture.
                if (isClick(v, event)) {
                    return v.performClick();
                }
                return handleDrag(v, event, _start);
            }
        });
    }

    private long _startClickTime;
    /**
     * Milliseconds between ACTION_DOWN and ACTION_UP below which the gesture counts as a tap.
     */
    private final int _maxClickTime = 200;

    boolean isClick(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                _startClickTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_UP:
                long clickDuration = System.currentTimeMillis() - _startClickTime;
                if (clickDuration < _maxClickTime) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Always returns true, so the container keeps receiving the rest of the gesture. ACTION_MOVE
     * falls through to the shared break after repositioning.
     */
    boolean handleDrag(View v, MotionEvent event, PointF start) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                moveStartX = event.getRawX() - this.layoutView.getX();
                moveStartY = event.getRawY() - this.layoutView.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Subtracting the grab offset keeps the touched point under the finger: grabbed 30
                // px into the widget, a raw x of 400 puts the widget's left edge at 370.
                int x = (int) (event.getRawX() - moveStartX);
                int y = (int) (event.getRawY() - moveStartY);
                setCurrentPosition(x, y);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            default:
                break;
        }
        return true;
    }

    /**
     * Counts as showing only while the layout exists and is still attached; hide() leaves
     * layoutView set but detached.
     */
    public boolean isShowing() {
        return (layoutView != null) && (layoutView.getParent() != null);
    }
}
