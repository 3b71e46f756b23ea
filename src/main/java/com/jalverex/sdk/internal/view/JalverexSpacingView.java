/*
 * A view with no content whose only job is a 1 dp minimum height, used as the gap between bot
 * buttons.
 */
package com.jalverex.sdk.internal.view;

import android.content.Context;
import android.view.View;

import com.jalverex.sdk.JalverexUtils;

/**
 * Thin empty gap between two bot buttons, so each button's bubble stays apart from the next.
 */
public class JalverexSpacingView extends View {

    public JalverexSpacingView(Context context) {
        super(context);
        // With the container's default wrap-content height a plain View would be 0 high.
        setMinimumHeight((int) JalverexUtils.getPixelFromDPI(1));
    }
}
