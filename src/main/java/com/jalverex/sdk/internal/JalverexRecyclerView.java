/*
 * Horizontal RecyclerView that shows left and right arrow indicator views over a bot content
 * carousel, hiding each arrow when the scroll position makes it unneeded. setArrowIndicators
 * styles the two caller-supplied TextViews and starts them hidden. showIndicatorsIfNeeded
 * recomputes their visibility when the view is attached to a window and after every scroll event
 * from the listener that each constructor installs. Its adapter must be a
 * BotContentMessageAdapter, whose content message picks the left-arrow threshold.
 */
package com.jalverex.sdk.internal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.jalverex.sdk.internal.view.JalverexIconFont;
import com.jalverex.sdk.model.bot.JalverexBotContentMessage;
import com.jalverex.sdk.model.bot.adapters.BotContentMessageAdapter;
import com.jalverex.sdk.model.bot.templates.JalverexBotMessageTemplateGeneric;
import com.jalverex.sdk.model.bot.templates.JalverexBotMessageTemplateQuickReplies;

public class JalverexRecyclerView extends RecyclerView {

    /**
     * Either indicator may be null and is then skipped wherever it is used; a non-null one must be
     * a TextView because setArrowIndicators casts it.
     */
    public View leftArrowIndicator;
    public View rightArrowIndicator;

    public JalverexRecyclerView(Context context) {
        super(context);
        setupScrollListener();
    }

    public JalverexRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setupScrollListener();
    }

    public JalverexRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupScrollListener();
    }

    /**
     * Adds a new decoration on every call, and RecyclerView sums the offsets of all its
     * decorations, so two calls with 8 give 16 on each side. set overwrites whatever the super
     * call wrote into outRect.
     */
    public void setItemMargins(int left, int top, int right, int bottom) {
        this.addItemDecoration(new ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.set(left, top, right, bottom);
            }
        });
    }

    /**
     * Shared by all three constructors; the scroll state callback only forwards to super.
     */
    private void setupScrollListener() {
        this.addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                didScroll(recyclerView, dx, dy);
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        showIndicatorsIfNeeded();
    }

    public void setArrowIndicators(View left, View right) {

        leftArrowIndicator = left;
        rightArrowIndicator = right;

        // One rounded grey background drawable is created here and shared by both arrows.
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(Color.argb(216, 85, 85, 85));
        gradientDrawable.setCornerRadius(10.f);

        if (leftArrowIndicator != null) {
            // Starts hidden; within this class only showIndicatorsIfNeeded makes it visible, on
            // attach or after a scroll.
            leftArrowIndicator.setVisibility(GONE);
            JalverexIconFont.setupTextView( (TextView)leftArrowIndicator );
            ((TextView)leftArrowIndicator).setText(JalverexIconFont.JalverexFontValues.LeftArrow);
            leftArrowIndicator.setTextAlignment(TEXT_ALIGNMENT_CENTER);
            ((TextView)leftArrowIndicator).setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            ((TextView)leftArrowIndicator).setTextColor(Color.WHITE);
            leftArrowIndicator.setBackground(gradientDrawable);
        }

        if (rightArrowIndicator != null) {
            rightArrowIndicator.setVisibility(GONE);
            JalverexIconFont.setupTextView( (TextView)rightArrowIndicator );
            ((TextView)rightArrowIndicator).setText(JalverexIconFont.JalverexFontValues.RightArrow);
            rightArrowIndicator.setTextAlignment(TEXT_ALIGNMENT_CENTER);
            ((TextView)rightArrowIndicator).setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            ((TextView)rightArrowIndicator).setTextColor(Color.WHITE);
            rightArrowIndicator.setBackground(gradientDrawable);
        }
    }

    private void didScroll(@NonNull RecyclerView recyclerView, int dx, int dy) {
        showIndicatorsIfNeeded();
    }

    private void showIndicatorsIfNeeded() {
        // Both arrows are hidden first, so the early returns below for a missing adapter or a
        // single item leave them hidden.
        if (leftArrowIndicator != null) {
            leftArrowIndicator.setVisibility(GONE);
        }

        if (rightArrowIndicator != null) {
            rightArrowIndicator.setVisibility(GONE);
        }

        if (this.getAdapter() == null) {
            return;
        }

        if (this.getAdapter().getItemCount() <= 1) {
            return;
        }

        boolean showPrevious = false;
        boolean showNext = false;

        // offset and range are the horizontal scroll position and total content width as the
        // layout manager reports them; view is the widget's width in pixels.
        float offset = this.computeHorizontalScrollOffset();
        float range = this.computeHorizontalScrollRange();
        float view = this.getWidth();

        // Adds 80 per side before comparing, so a reported range of 2000 becomes 2160.
        range += (80.f * 2);  //add margins

        float tolerance = 0.f;

        // The cast throws ClassCastException for any other adapter type. getClass() matches these
        // exact template classes only, not subclasses; any other content keeps tolerance 0.
        JalverexBotContentMessage message = ((BotContentMessageAdapter)this.getAdapter()).contentMessage;
        if (message != null && message.getContent() != null) {
            if (message.getContent().getClass() == JalverexBotMessageTemplateGeneric.class) {
                tolerance = 300.f;
            }
            if (message.getContent().getClass() == JalverexBotMessageTemplateQuickReplies.class) {
                if ("horizontal".equalsIgnoreCase( message.getContent().getOrientation() )) {
                    tolerance = 150.f;
                } else {
                    tolerance = 300.f;
                }
            }
        }

        // When showPrevious is true the left arrow is hidden. With tolerance 300 the cutoff is
        // 255: offset 0 hides the arrow and offset 300 shows it. With tolerance 0, offset 0 gives
        // 0 < 0, which is false, so the arrow shows even at the start.
        showPrevious = offset < (tolerance * 0.85);

        // When showNext is true the right arrow is hidden. With view 1000 and range 2160, offset 0
        // gives 1000, short of 2160, so the arrow shows; offset 1160 reaches 2160 and hides it.
        showNext = offset + view >= range;

        // The content, margins included, fits within the view, so both arrows are hidden whatever
        // the offset.
        if (range <= view) {
            showPrevious = true;
            showNext = true;
        }

        if (leftArrowIndicator != null) {
            leftArrowIndicator.setVisibility(showPrevious ? GONE : VISIBLE);
        }
        if (rightArrowIndicator != null) {
            rightArrowIndicator.setVisibility(showNext ? GONE : VISIBLE);
        }

    }

}
