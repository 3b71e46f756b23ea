/*
 * Sets up a banner whose left view is an icon, given either as a Drawable or as an icon-font
 * string. Each constructor builds that view and passes everything to setupBanner, so the
 * identifier, colours, titles and click listener follow its rules.
 */
package com.jalverex.sdk.othersource.banner;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalverex.sdk.internal.view.JalverexIconFont;

public class JalverexIconBanner extends JalverexBanner {

    /**
     * The drawable is placed in a new ImageView, and setupBanner then attaches that view to the
     * left area.
     */
    public JalverexIconBanner(Context context, String identifier, Drawable icon, String text, String subtext, int backgroundColor, int textColor, View.OnClickListener clickListener) {
        super(context);
        ImageView imageView = new ImageView(context);
        imageView.setImageDrawable(icon);
        setupBanner(identifier, backgroundColor, textColor, imageView, text, subtext, clickListener);
    }

    /**
     * A string icon is rendered as an icon-font TextView at size 30 in the banner's text colour,
     * so the icon matches the titles.
     */
    public JalverexIconBanner(Context context, String identifier, String icon, String text, String subtext, int backgroundColor, int textColor, View.OnClickListener clickListener) {
        super(context);
        TextView textView = new TextView(context);
        JalverexIconFont.setupTextView(textView, 30, textColor, icon, false, 0);
        setupBanner(identifier, backgroundColor, textColor, textView, text, subtext, clickListener);
    }

    /**
     * Has no subtext, so the subtitle stays hidden.
     */
    public JalverexIconBanner(Context context, String identifier, Drawable icon, String text, int backgroundColor, int textColor, View.OnClickListener clickListener) {
        this(context, identifier, icon, text, null, backgroundColor, textColor, clickListener);
    }

    /**
     * Has no subtext and no click listener, so the banner shows no subtitle and has no click
     * listener of its own.
     */
    public JalverexIconBanner(Context context, String identifier, String icon, String text, int backgroundColor, int textColor) {
        this(context, identifier, icon, text, null, backgroundColor, textColor, null);
    }
}
