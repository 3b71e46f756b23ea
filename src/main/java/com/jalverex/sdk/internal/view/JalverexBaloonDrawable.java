/*
 * Paints a chat bubble: a rounded rectangle in one color with a triangular arrow at mid-height on
 * its left or right side. onBoundsChange caches the bounds size. draw then builds the box path,
 * inset on the arrow side by the arrow depth, and the arrow path, whose tip reaches the bounds
 * edge. As a background it reports a padding of 15 per side after getPixelFromDPI, plus the arrow
 * depth on the arrow side, so content stays clear of the arrow.
 */
package com.jalverex.sdk.internal.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.jalverex.sdk.JalverexUtils;

public class JalverexBaloonDrawable extends Drawable {

	/**
	 * CENTER has no case of its own, so drawArrow handles it like RIGHT, while draw leaves the box
	 * at full width for it.
	 */
	public static final int LEFT = 0;
	public static final int CENTER = 1;
	public static final int RIGHT = 2;
	
	private Paint mPaint;
	private int mColor;
	private RectF mBoxRect;
	private int mBoxWidth;
	private int mBoxHeight;
	private float mCornerRad;
	private boolean mRoundTopLeft = true;
	private boolean mRoundTopRight = true;
	private boolean mRoundBottomLeft = true;
	private boolean mRoundBottomRight = true;
	private Rect mBoxPadding = new Rect();

	private Path mArrow;
	private int mArrowPosition;
	private int mArrowHeight;
	private int mArrowWidth;

	public JalverexBaloonDrawable(int arrowPosition, int arrowWidth, int arrowHeight) {
		
		mArrowPosition = arrowPosition;

		mArrowWidth = (int) JalverexUtils.getPixelFromDPI(arrowWidth);
		mArrowHeight = (int) JalverexUtils.getPixelFromDPI(arrowHeight);
		
		// initBubble reads the arrow position and depth, so both must be set before it runs.
		initBubble();
	}
	
	public void setPadding(int left, int top, int right, int bottom)
	{
		// Replaces the whole padding, including the arrow allowance that initBubble added.
		mBoxPadding.left = (int) JalverexUtils.getPixelFromDPI(left);
		mBoxPadding.top = (int) JalverexUtils.getPixelFromDPI(top);
		mBoxPadding.right = (int) JalverexUtils.getPixelFromDPI(right);
		mBoxPadding.bottom = (int) JalverexUtils.getPixelFromDPI(bottom);
	}
	
	public void setCornerRadius(float cornerRad)
	{
		mCornerRad = JalverexUtils.getPixelFromDPI(cornerRad);
	}
	
	/**
	 * Picks the corners that get the corner radius; the others are drawn square. All four are
	 * rounded until this is called.
	 */
	public void setRoundedCorners(boolean tl, boolean tr, boolean bl, boolean br)
	{
		mRoundTopLeft = tl;
		mRoundTopRight = tr;
		mRoundBottomLeft = bl;
		mRoundBottomRight = br;
	}
	
	public void setColor(int color){
		mColor = color;
		mPaint.setColor(mColor);
	}
	private void initBubble()
	{
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		// Opaque red until setColor is called.
		mColor = 0xFFFF0000;
		mPaint.setColor(mColor);

		mCornerRad = 0f;

		mBoxPadding.left = (int) JalverexUtils.getPixelFromDPI(15);
		mBoxPadding.top = (int) JalverexUtils.getPixelFromDPI(15);
		mBoxPadding.right = (int) JalverexUtils.getPixelFromDPI(15);
		mBoxPadding.bottom = (int) JalverexUtils.getPixelFromDPI(15);

		// Any position other than LEFT widens the right padding. Example: if getPixelFromDPI maps
		// 15 to 30 and 4 to 8, a LEFT bubble gets left padding 38 and 30 on the other sides.
		if (mArrowPosition == LEFT) {
			mBoxPadding.left += mArrowHeight;
		} else {
			mBoxPadding.right += mArrowHeight;
		}
	}


	private void drawArrow() {
		float ax, ay, bx, by, cx, cy;
	    float startX;
	    float startY;

	    startY = mBoxHeight * .5f;
		ax = 0;
		ay = mArrowWidth * .5f;
		bx =  -mArrowHeight;
		by = -mArrowWidth * .5f;
		cx = mArrowHeight;
		cy = -mArrowWidth * .5f;
		

		switch (mArrowPosition) {
		
		// LEFT traced with box height 100, arrow width 18 and depth 8: start at (8,50), down to
		// (8,59), out to the tip at (0,50), up to (8,41), then closed back to the start.
		case LEFT:
			startX = mArrowHeight;
			bx =  -mArrowHeight; by = -mArrowWidth * .5f;
		    cx = mArrowHeight; cy = -mArrowWidth * .5f;
			break;
			
		case RIGHT:
		// RIGHT mirrors this from (W-8,50), with the tip on the right bounds edge W.
		default:
			ay = -mArrowWidth * .5f;
			bx =  mArrowHeight; by = mArrowWidth * .5f;
		    cx = -mArrowHeight; cy = mArrowWidth * .5f;
	    	startX = mBoxWidth - mArrowHeight;
			break;
		}
		
		mArrow = new Path();
		mArrow.setFillType(Path.FillType.EVEN_ODD);
		mArrow.moveTo(startX, startY);
		mArrow.rLineTo(ax, ay);
		mArrow.rLineTo(bx, by);
		mArrow.rLineTo(cx, cy);
		mArrow.close();
	}
	
	@Override
	public void draw(Canvas canvas) {
		
		float boxWidthL = (float) 0;
		float boxWidthR = (float) mBoxWidth;
		// The box gives up the arrow depth on the arrow side, so the arrow fills the gap between
		// the box and the bounds edge.
		if (mArrowPosition == LEFT)
		{
			boxWidthL = (float)mArrowHeight;
		}
		if (mArrowPosition == RIGHT)
		{
			boxWidthR -= (float)mArrowHeight;
		}

		mBoxRect = new RectF(boxWidthL, 0, boxWidthR, mBoxHeight);
		// Radii go clockwise from the top left corner, an x and a y radius for each.
		float tl = mRoundTopLeft ? mCornerRad : 0;
		float tr = mRoundTopRight ? mCornerRad : 0;
		float br = mRoundBottomRight ? mCornerRad : 0;
		float bl = mRoundBottomLeft ? mCornerRad : 0;
		Path box = new Path();
		box.addRoundRect(mBoxRect, new float[] {tl, tl, tr, tr, br, br, bl, bl}, Path.Direction.CW);
		canvas.drawPath(box, mPaint);

		drawArrow(); 
		canvas.drawPath(mArrow, mPaint);
	}

	@Override
	public int getOpacity() {
		return 255;
	}

	@Override
	public void setAlpha(int arg0) {
	}

	@Override
	public void setColorFilter(ColorFilter arg0) {
	}
	
	@Override
	public boolean getPadding(Rect rect) {
	final Rect padding = rect;
	padding.set(mBoxPadding); 
	return true;
	}

	
    @Override
	protected void onBoundsChange(Rect bounds) {
    	mBoxWidth = bounds.width();
    	// draw and drawArrow use these cached sizes; before the first bounds change both are 0.
    	mBoxHeight = getBounds().height();
		super.onBoundsChange(bounds);
	}
}
