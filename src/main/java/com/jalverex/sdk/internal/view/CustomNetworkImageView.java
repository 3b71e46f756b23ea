/*
 * Volley NetworkImageView with the three standard View constructors, so it can be created in code
 * or inflated from layouts with attributes and a default style; all loading and display is
 * Volley's.
 */
package com.jalverex.sdk.internal.view;

import android.content.Context;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * Network image view for attachments and bot cards; it shows the bitmaps as they are, unlike the
 * rounded avatar view.
 */
public class CustomNetworkImageView extends NetworkImageView {

    public CustomNetworkImageView(Context context) {
        super(context);
    }

    public CustomNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
