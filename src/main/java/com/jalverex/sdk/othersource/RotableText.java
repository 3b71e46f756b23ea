/*
 * Shows its text sideways. onMeasure measures with the width and height specs swapped and then
 * swaps the result back. onDraw rotates the canvas according to the view's id: left ids turn the
 * text 90 degrees and right ids turn it -90 degrees. Down ids, and any other id, draw the layout
 * without a transform.
 */
package com.jalverex.sdk.othersource;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.jalverex.sdk.R;

/**
 * <p>
 * TextView that swaps its measured dimensions and rotates its text depending on its view id.
 * </p>
 */
public class RotableText extends TextView {
    public RotableText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs after the super constructor, so this fixed label replaces any text set in the
        // layout attributes.
        setText("Live Help");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The text is measured as if horizontal along the available height and the size is then
        // transposed; for example, text measuring 200 wide by 40 tall gives a view 40 wide by 200
        // tall.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);//invert dimension
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());//invert dimension
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Prepare the paint with the current text color and drawable state
        TextPaint textPaint = getPaint();
        textPaint.setColor(getCurrentTextColor());
        textPaint.drawableState = getDrawableState();

        canvas.save();
        int viewID = this.getId();
        int angle = 0;
        int horizontalOffset = 0;
        int verticalOffset = 0;
        boolean canDraw = true;

        // A 90 degree rotation about the origin moves the text to negative x, so shifting right by
        // the view's width brings it back inside the view.
        if (viewID == R.id.left_top || viewID == R.id.left_middle || viewID == R.id.left_bottom) {
            angle = 90;
            verticalOffset = 0;
            horizontalOffset = this.getWidth();
        }
        // A -90 degree rotation puts the text above the origin, so it is shifted down by the
        // view's height.
        if (viewID == R.id.right_top || viewID == R.id.right_middle || viewID == R.id.right_bottom) {
            angle = -90;
            verticalOffset = this.getHeight();
            horizontalOffset = 0;
        }
        if (viewID == R.id.down_top || viewID == R.id.down_middle || viewID == R.id.down_bottom) {
            canDraw = false;
        }
        if (canDraw) {
            canvas.translate(horizontalOffset, verticalOffset);
            canvas.rotate(angle);
        }
        // The layout is drawn through whatever transform was applied, and restore then undoes the
        // save made before it.
        getLayout().draw(canvas);
        canvas.restore();
    }
}
