/*
 * Shows an indeterminate progress spinner as a banner with the fixed loading identifier. That
 * identifier lets the container find it, replace it or remove it when a real banner arrives.
 */
package com.jalverex.sdk.othersource.banner;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.ProgressBar;

import com.jalverex.sdk.R;
import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.model.JalverexTheme;

public class JalverexLoadingBanner extends JalverexBanner {

    public static final String LOADING_IDENTIFIER = "loading";

    public JalverexLoadingBanner(Context context, String text, int backgroundColor, int textColor) {
        super(context);
        // A priority of 0 sorts below the default value, so the container's sort puts the loading
        // banner at the top.
        sortPriority = 0;
        ProgressBar pb = new ProgressBar(context);
        pb.setIndeterminate(true);
        Drawable loadingDrawable = JalverexUtils.getDrawable(getResources(), R.drawable.jalverex_loading_progress);
        // When the custom drawable cannot be loaded, the ProgressBar keeps its default spinner.
        if (loadingDrawable != null) {
            // The spinner takes the theme's loading colour through a MULTIPLY filter, which scales
            // the drawable's existing colours.
            loadingDrawable.setColorFilter(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatLoadingSpinnerColor), PorterDuff.Mode.MULTIPLY);
            pb.setIndeterminateDrawable(loadingDrawable);
        }
        // No subtitle and no click listener are set, so the banner shows only the spinner and the
        // text.
        setupBanner(LOADING_IDENTIFIER, backgroundColor, textColor, pb, text, null, null);
    }

}
