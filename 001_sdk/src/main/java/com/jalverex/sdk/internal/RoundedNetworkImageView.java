/*
 * Shows every bitmap through a RoundedAvatarDrawable. setImageBitmap gives the bitmap to that
 * drawable and displays the bitmap it returns, and setImageResource decodes the resource first and
 * then takes the same path.
 */
package com.jalverex.sdk.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;
import com.jalverex.sdk.othersource.RoundedAvatarDrawable;

/**
 * Network image view that shows its bitmaps through a rounded avatar drawable.
 */
public class RoundedNetworkImageView extends NetworkImageView{
    private RoundedAvatarDrawable avatarDrawable;
    
    @SuppressWarnings("deprecation")
	@Override
	public void setImageResource(int resourceId) {
    	// Decoding to a bitmap first lets resource images get the same treatment as network
    	// bitmaps.
    	Bitmap defaultBitmap = BitmapFactory.decodeResource(getResources(),resourceId);
    	setImageBitmap(defaultBitmap);
    }
    
	@Override
	public void setImageBitmap(Bitmap bm) {
		// avatarDrawable is created in every constructor through initPath, so it exists for any
		// call made after construction.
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

    public RoundedNetworkImageView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        initPath();
    }

    private void initPath(){
    	avatarDrawable = new RoundedAvatarDrawable();
    }
}
