/*
 * Builds one banner row from an inflated layout: an optional left view, a main title and an
 * optional subtitle. setupBanner fills all three, sets the colours and click listener, and records
 * a string identifier. A container uses that identifier to find and replace banners, and it uses
 * sortPriority to order them. The left view and subtitle start hidden and are shown only when
 * content is given.
 */
package com.jalverex.sdk.othersource.banner;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalverex.sdk.R;
import com.jalverex.sdk.model.JalverexTheme;

public class JalverexBanner extends RelativeLayout {

    /**
     * Public identifiers that callers pass to setupBanner; a banner container matches identifiers
     * without regard to case.
     */
    public static final String ERROR_IDENTIFIER = "error";
    public static final String SCREENCAPTURE_IDENTIFIER = "screencapture";
    public static final String MEDIAAUDIO_IDENTIFIER = "mediaAudioBanner";

    String identifier;
    TextView mainTitle;
    TextView subtitle;
    LinearLayout leftView;

    /**
     * Ordering value for banners that do not set their own. Lower values sort earlier, so a
     * priority of 0 sorts ahead of this default.
     */
    private static final int DEFAULT_PRIORITY = 883;
    int sortPriority = DEFAULT_PRIORITY;

    public JalverexBanner(Context context) {
        super(context);
        init();
    }

    public JalverexBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public JalverexBanner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public JalverexBanner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * Passing -1 restores the default priority instead of storing -1. Any other value, including
     * negatives, is kept as is.
     */
    public void setSortPriority(int priority) {
        if (priority == -1) priority = DEFAULT_PRIORITY;
        sortPriority = priority;
    }

    /**
     * Every constructor calls this method. It inflates the layout into this view and caches the
     * three child views. The left view and subtitle are hidden so an empty banner shows only the
     * main title.
     */
    private void init() {
        inflate(getContext(), R.layout.jalverex_banner, this);
        if (leftView == null) {
            leftView = (LinearLayout) findViewById(R.id.bannerLeftView);
            leftView.setVisibility(View.GONE);
        }
        if (mainTitle == null) {
            mainTitle = (TextView) findViewById(R.id.bannerMainTitle);
        }
        if (subtitle== null) {
            subtitle = (TextView) findViewById(R.id.bannerSubtitle);
            subtitle.setVisibility(View.GONE);
        }
    }

    /**
     * A null colour string falls back to transparent for the background and black for the text.
     * Non-null strings are parsed by the theme helper.
     */
    public void setupBanner(String identifier, String backgroundColorString, String textColorString, View view, String title, String subTitle, View.OnClickListener clickListener) {
        int backgroundColor = Color.TRANSPARENT;
        int textColor = Color.BLACK;
        if (backgroundColorString != null) backgroundColor = JalverexTheme.parseColorString(backgroundColorString);
        if (textColorString != null) textColor = JalverexTheme.parseColorString(textColorString);
        setupBanner(identifier, backgroundColor, textColor, view, title, subTitle, clickListener);
    }

    /**
     * The identifier is set first, so a container can match this banner even if the rest of the
     * setup changes nothing visible.
     */
    public void setupBanner(String identifier, int backgroundColor, int textColor, View view, String title, String subTitle, View.OnClickListener clickListener) {
        setIdentifier(identifier);
        if (leftView != null) {
            if (view != null) {
                // A view can have only one parent, so it is detached from any current parent
                // before it is added to the left container; otherwise addView would throw.
                if (view.getParent() instanceof ViewGroup) {
                    ViewGroup parent = ((ViewGroup) view.getParent());
                    if (parent != null) parent.removeView(view);
                }
                view.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                leftView.addView(view);
                leftView.setVisibility(View.VISIBLE);
                leftView.requestLayout();
            }
            else {
                // A null view hides the left area, so the titles take up the row.
                leftView.setVisibility(View.GONE);
            }
        }
        setBackgroundColor(backgroundColor);
        if (mainTitle != null) {
            mainTitle.setTextColor(textColor);
        }
        if (subtitle != null) {
            // The subtitle is always bold and shares the main title's text colour.
            subtitle.setTypeface(null, Typeface.BOLD);
            subtitle.setTextColor(textColor);
        }
        setMainTitle(title);
        setSubtitle(subTitle);
        setOnClickListener(clickListener);
    }

    public void setMainTitle(String title) {
        if (mainTitle != null) {
            mainTitle.setText(title);
        }
    }

    /**
     * A null subtitle clears the text and hides the view, so it takes up no space; any non-null
     * value, even an empty one, shows it.
     */
    public void setSubtitle(String subtitle) {
        if (this.subtitle != null){
            this.subtitle.setText(subtitle);
            this.subtitle.setVisibility(subtitle!= null ? View.VISIBLE : View.GONE);
        }
    }
}
