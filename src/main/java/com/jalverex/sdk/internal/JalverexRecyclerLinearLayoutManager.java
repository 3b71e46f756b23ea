/*
 * LinearLayoutManager for a bot template's list, laid out vertically when the template's
 * orientation is "vertical" in any letter case and horizontally otherwise, with a fixed 90-pixel
 * padding on both sides.
 */
package com.jalverex.sdk.internal;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalverex.sdk.model.bot.templates.JalverexBotTemplate;

public class JalverexRecyclerLinearLayoutManager extends LinearLayoutManager {

    private final JalverexBotTemplate currentTemplate;
    private int parentWidth = 0;

    public JalverexRecyclerLinearLayoutManager(Context context, int parentWidth, JalverexBotTemplate currentTemplate) {
        super(context, HORIZONTAL, false);

        this.currentTemplate = currentTemplate;
        // equalsIgnoreCase returns false for a null orientation, so a template without one gets
        // horizontal layout.
        if ("vertical".equalsIgnoreCase(this.currentTemplate.getOrientation())) {
            setOrientation(LinearLayoutManager.VERTICAL);
        }
        else{
            setOrientation(LinearLayoutManager.HORIZONTAL);
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Measures the view on attach and stores its width in parentWidth, then requests a layout
        // pass so the children are placed again.
        view.measure(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        this.parentWidth = view.getMeasuredWidth();
        requestLayout();
    }

    @Override
    public int getPaddingLeft() {
        // Replaces the view's own padding with a constant 90 px, and getPaddingRight returns this
        // value, so changing it changes both sides.
        return 90;
    }

    @Override
    public int getPaddingRight() {
        return getPaddingLeft();
    }
}
