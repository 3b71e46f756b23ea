/*
 * A Volley NetworkImageView whose bitmaps pass through a RoundedAvatarDrawable before they are
 * displayed. Each constructor creates that drawable through initPath. setImageResource decodes the
 * resource into a bitmap and passes it to setImageBitmap, which hands it to the drawable and shows
 * the bitmap the drawable returns.
 */
package com.jalverex.sdk.internal.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.othersource.RoundedAvatarDrawable;
import com.android.volley.toolbox.NetworkImageView;

public class RoundedNetworkImageView extends NetworkImageView {

	private RoundedAvatarDrawable avatarDrawable;
		
	@Override
	public void setImageResource(int resId) {
		Bitmap defaultBitmap = JalverexUtils.drawableResourceToBitmap(getContext(), resId);
		setImageBitmap(defaultBitmap);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		// Resource images and bitmaps loaded by NetworkImageView both arrive here, so a single
		// drawable instance processes every image shown.
		avatarDrawable.setBitmap(bm);
		super.setImageBitmap(avatarDrawable.getBitmap());
	}

	public RoundedNetworkImageView(Context context) {
		super(context);
		initPath();
	}

	public RoundedNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPath();
	}

	public RoundedNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPath();
	}

	private void initPath() {
		avatarDrawable = new RoundedAvatarDrawable();
	}
}
