/*
 * A ListView that keeps a chat list pinned to its last row when resized and reports the visible
 * row range to its chat adapter after every scroll or jump to the bottom. The report is posted
 * asynchronously through JalverexUtils.dispatch_async.
 */
package com.jalverex.sdk.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.jalverex.sdk.JalverexUtils;

public class JalverexListView extends ListView {

    private int savedFirstVisibleItem = -1;
    private int savedLastVisibleItem = -1;


    public JalverexListView(Context context) {
        super(context);
    }

    public JalverexListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JalverexListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Without animation, so the last row is in place straight after a resize.
        scrollToBottom(false);
    }

    /**
     * getCount() - 1 targets the last row; the animated path scrolls gradually, while setSelection
     * jumps there at once.
     */
    public void scrollToBottom(boolean animated) {
        if (animated) {
            smoothScrollToPosition(getCount() - 1);
        } else {
            setSelection(getCount() - 1);
        }

        checkAndNotifyVisibility();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Runs on each scroll step, so a single fling can send many range reports.
        checkAndNotifyVisibility();
    }

    /**
     * Sends the visible range asynchronously. The cast assumes the adapter is always a
     * JalverexChatAdapter, and any other adapter throws ClassCastException. The positions are
     * captured now, so a later scroll sends its own range.
     */
    public void checkAndNotifyVisibility() {

        final int firstVisible = getFirstVisiblePosition();
        final int lastVisible = getLastVisiblePosition();

        boolean shouldNotify = true;

        if (shouldNotify && getAdapter() != null) {
            JalverexUtils.dispatch_async(new Runnable() {
                @Override
                public void run() {
                    ((JalverexChatAdapter) getAdapter()).notifyNewVisibleRange(firstVisible, lastVisible);
                }
            });
        }

    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

}
