/*
 * Turns a bot button descriptor into a tappable row. initView binds the inner Button and
 * NetworkImageView from an already inflated root. setButtonDescriptor then fills in the optional
 * image, the title and the click action, and setupUI styles the layout with a theme-colored
 * balloon background and replaces its layout params through setMargin. initView has to run first,
 * because the descriptor setters use both bound views without checking them. A tap sends the
 * descriptor action's intent with this view's context.
 */
package com.jalverex.sdk.internal.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.jalverex.sdk.R;
import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.JalverexAPIManager;
import com.jalverex.sdk.model.JalverexTheme;
import com.jalverex.sdk.model.bot.templates.elementkinds.JalverexBotButtonKind;
import com.android.volley.toolbox.NetworkImageView;

public class JalverexBotButton extends RelativeLayout {
	
	public Button button;
	public NetworkImageView imageView;
	
	private JalverexBotButtonKind buttonDescriptor;

	public JalverexBotButton(Context context) {
		super(context);
	}
	
	public JalverexBotButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public JalverexBotButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * A null root leaves both fields unassigned, so a later setButtonDescriptor with a non-null
	 * descriptor would reach null views.
	 */
	public void initView(View rootView) {
		if (rootView != null) {
			button = (Button) rootView.findViewById(R.id.botButtonInternal);
			imageView = (NetworkImageView) rootView.findViewById(R.id.botButtonImageView);
		}
	}

    /**
     * Convenience overload that applies a 4 dp margin on every side; setMargin converts those dp
     * values to pixels.
     */
    public void setButtonDescriptor(final JalverexBotButtonKind buttonDescriptor, boolean  matchParentWidth) {
        setButtonDescriptor(buttonDescriptor, matchParentWidth, 4, 4, 4, 4);
    }

	// TODO: probably, must create a deep copy of the "buttonDescriptor" parameter, or it could change when we are using it
	public void setButtonDescriptor(final JalverexBotButtonKind buttonDescriptor, boolean  matchParentWidth,
                                    int marginLeft, int marginTop, int marginRight, int marginBottom) {
		// The descriptor is stored before the null check, so passing null clears the field but
		// leaves the text, image, listener and styling from any earlier call in place.
		this.buttonDescriptor = buttonDescriptor;
		if (this.buttonDescriptor == null) {
			return;
		}
		
		if (buttonDescriptor.imageURL != null) {
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageUrl(buttonDescriptor.imageURL, JalverexAPIManager.manager().getNetworkImageLoader());
		}
		else {
			imageView.setVisibility(View.GONE);
		}
		
		button.setText(this.buttonDescriptor.title);
		// The listener captures the parameter rather than the field, and it reads action only when
		// tapped, so action must be non-null by click time.
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				buttonDescriptor.action.sendIntentForActionSelected(getContext());
			}
		});
		
		setupUI(matchParentWidth, marginLeft, marginTop, marginRight, marginBottom);
	}
	
	private void setupUI(boolean matchParentWidth, int marginLeft, int marginTop, int marginRight, int marginBottom) {
		// The corner radius starts at zero; only a later setRoundedCorners call rounds the chosen
		// corners, using the theme radius.
		JalverexBaloonDrawable baloonBubble = new JalverexBaloonDrawable(Color.WHITE, 0, 0);
		baloonBubble.setCornerRadius(0);
		baloonBubble.setColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatBubbleOutgoingColor));

		// Wrap-content buttons get padding on all four sides, while full-width buttons get only
		// vertical padding so the content spans the row.
		if (!matchParentWidth) {
			baloonBubble.setPadding(5, 20, 20, 20);
		}
		else {
			baloonBubble.setPadding(0, 10, 0, 10);
		}
		
		int textColor = JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatBubbleOutgoingTextColor);
		button.setTextColor(textColor);
		button.setBackgroundColor(Color.TRANSPARENT);
		button.setTextSize(18);
		button.setTypeface(Typeface.SANS_SERIF);
		
		// setRoundedCorners casts getBackground() to JalverexBaloonDrawable, so it must run only
		// after this background is set.
		this.setBackground(baloonBubble);
		
		setMargin(marginLeft, marginTop, marginRight, marginBottom, matchParentWidth, false);
	}
	
	/**
	 * Only valid after setButtonDescriptor with a non-null descriptor, because before setupUI the
	 * background is not a JalverexBaloonDrawable and the cast fails.
	 */
	public void setRoundedCorners(boolean tl, boolean tr, boolean bl, boolean br) {
		JalverexBaloonDrawable background = (JalverexBaloonDrawable)this.getBackground();
		background.setRoundedCorners(tl, tr, bl, br);
		background.setCornerRadius(JalverexTheme.getMergedTheme().chatBubbleCornerRadius);
		
		button.requestLayout();
	}
	
	public void setMargin(int left, int top, int right, int bottom, boolean matchParentWidth, boolean matchParentHeight) {
		// Fresh params are built on every call, so earlier layout rules on this view are dropped;
		// the width follows matchParentWidth and the height follows matchParentHeight.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				matchParentWidth ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
				matchParentHeight ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
		
		// The inputs are in dp; each one is converted to pixels and truncated by the int cast.
		left = (int) JalverexUtils.getPixelFromDPI(left);
		right = (int) JalverexUtils.getPixelFromDPI(right);
		top = (int) JalverexUtils.getPixelFromDPI(top);
		bottom = (int) JalverexUtils.getPixelFromDPI(bottom);
		
		params.setMargins(left, top, right, bottom);
		setLayoutParams(params);
	}

}
