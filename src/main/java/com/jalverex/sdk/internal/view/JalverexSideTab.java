/*
 * Builds and manages a floating side tab over the current activity. show maps the theme's side and
 * position codes to table indices, builds a label, a count badge and a loading spinner in a
 * LinearLayout, and adds the layout to the window with the matching gravity. Badge and loading
 * state live in fields and are pushed to the views on the main thread by updateBadges, so that
 * state survives hide and a later show. Each show replaces the previous tab, and a tab stays in
 * the activity it was added to until hide is called.
 */
package com.jalverex.sdk.internal.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalverex.sdk.R;
import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.JalverexValues;
import com.jalverex.sdk.internal.JalverexCore;
import com.jalverex.sdk.internal.JalverexLocalizationManager;
import com.jalverex.sdk.model.JalverexTheme;
import com.jalverex.sdk.othersource.RotableText;

/**
 * The floating side tab: a strip in the theme's side-button colours with the sidetab_text label,
 * an unread count badge and a loading badge, added on top of the current activity's content at an
 * edge of the window.
 * Sides (theme sideButtonSide) as JalverexUtils.animate reads them: 1 bottom, 2 top, 4 left,
 * any other right; positions along that edge (sideButtonPosition): 1 top, 2 middle, 3 bottom,
 * which on the bottom and top edges read left, centre, right. Other positions count as middle.
 * The label is a RotableText whose id (R.id.left_top ... R.id.down_bottom) makes it read sideways
 * on the left and right edges and straight on the bottom and top ones.
 */
public class JalverexSideTab {

    /**
     * Side codes not listed here, including 3, count as right.
     */
    private static final int SIDE_BOTTOM = 1;
    private static final int SIDE_TOP = 2;
    private static final int SIDE_LEFT = 4;
    /**
     * Position 2 and any unlisted value count as middle.
     */
    private static final int POSITION_TOP = 1;
    private static final int POSITION_BOTTOM = 3;

    // Rows: left, right, down; columns: top, middle, bottom.
    private static final int[][] LABEL_IDS = {
            { R.id.left_top, R.id.left_middle, R.id.left_bottom },
            { R.id.right_top, R.id.right_middle, R.id.right_bottom },
            { R.id.down_top, R.id.down_middle, R.id.down_bottom } };
    /**
     * Indexed by sideIndex; the top edge is handled separately in show because it shares index 2
     * with the bottom edge.
     */
    private static final int[] EDGE_GRAVITY = { Gravity.LEFT, Gravity.RIGHT, Gravity.BOTTOM };
    /**
     * Gravity along the left and right edges, indexed by positionIndex.
     */
    private static final int[] SIDE_POSITION_GRAVITY = { Gravity.TOP, Gravity.CENTER_VERTICAL, Gravity.BOTTOM };
    /**
     * Along the bottom and top edges the same position index picks left, centre or right.
     */
    private static final int[] DOWN_POSITION_GRAVITY = { Gravity.LEFT, Gravity.CENTER_HORIZONTAL, Gravity.RIGHT };

    private Context context;
    private LinearLayout layoutView;
    private RotableText sideText;
    private TextView badgeView;
    private ProgressBar loadingBadge;

    /**
     * Badge state is kept apart from the views, so it can be set before show and is applied again
     * on every show.
     */
    private int badgeValue = 0;
    private boolean loading = false;

    public JalverexSideTab(Context context) {
        this.context = context;
    }

    /**
     * A tab that was built and then removed has no parent, so it counts as not showing.
     */
    public boolean isShowing() {
        return (layoutView != null) && (layoutView.getParent() != null);
    }

    /**
     * Builds the tab and adds it to the current activity's window; without a current activity
     * nothing is shown. The click listener is set on the whole tab. Call on the main thread.
     */
    public void show(int side, int position, View.OnClickListener clickListener) {
        // Removing any earlier tab first stops repeated calls from stacking tabs.
        hide();
        Activity currentActivity = JalverexCore.manager().getCurrentActivity();
        Window window = currentActivity != null ? currentActivity.getWindow() : null;
        // With no current activity or window, the old tab stays removed and nothing new is added;
        // layoutView still refers to the removed tab.
        if (window == null) {
            return;
        }

        // Top and bottom tabs share the down layout: a straight label in a horizontal row.
        final boolean down = side == SIDE_BOTTOM || side == SIDE_TOP;
        // For example, side 4 gives 0, sides 1 and 2 give 2, and side 3 gives 1.
        int sideIndex = side == SIDE_LEFT ? 0 : (down ? 2 : 1);
        // For example, position 3 gives 2, and positions 2 or 7 give 1.
        int positionIndex = position == POSITION_TOP ? 0 : (position == POSITION_BOTTOM ? 2 : 1);

        JalverexTheme theme = JalverexTheme.getMergedTheme();
        int backgroundColor = JalverexTheme.parseColorString(theme.sideButtonBackgroundColor);
        int textColor = JalverexTheme.parseColorString(theme.sideButtonTextColor);
        // The same 8 dp serves as the padding all round and as the badges' gap from the label.
        int padding = (int) JalverexUtils.getPixelFromDPI(8);

        layoutView = new LinearLayout(context);
        // The badges follow the label: below it on the left and right edges, beside it at the
        // bottom.
        layoutView.setOrientation(down ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        layoutView.setGravity(Gravity.CENTER);
        layoutView.setPadding(padding, padding, padding, padding);
        layoutView.setBackgroundColor(backgroundColor);
        layoutView.setOnClickListener(clickListener);

        sideText = new RotableText(context, null) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                if (down) {
                    // RotableText measures every label sideways but draws a down label
                    // straight; swapping both ways measures it the plain way, so its text is
                    // not cut.
                    super.onMeasure(heightMeasureSpec, widthMeasureSpec);
                    setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
        };
        // The id decides how RotableText orients the label, so it must match the side and
        // position; for example, side 1 with position 1 gives R.id.down_top.
        sideText.setId(LABEL_IDS[sideIndex][positionIndex]);
        sideText.setText(JalverexLocalizationManager.manager().getLocalizedString(JalverexValues.JalverexStringUISideTab));
        sideText.setTextColor(textColor);
        sideText.setTextSize(16);
        layoutView.addView(sideText);

        badgeView = new TextView(context);
        GradientDrawable badgeBackground = new GradientDrawable();
        badgeBackground.setColor(textColor);
        badgeBackground.setCornerRadius(JalverexUtils.getPixelFromDPI(10));
        // The badge swaps the tab's colours: the text colour fills it and the background colour is
        // its text.
        badgeView.setBackground(badgeBackground);
        badgeView.setTextColor(backgroundColor);
        badgeView.setTextSize(12);
        badgeView.setGravity(Gravity.CENTER);
        badgeView.setMinWidth((int) JalverexUtils.getPixelFromDPI(20));
        badgeView.setPadding(padding / 2, 0, padding / 2, 0);
        LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The gap goes on the left in a horizontal row and on top in a vertical one; for example,
        // a bottom tab gets an 8 dp left margin.
        badgeParams.setMargins(down ? padding : 0, down ? 0 : padding, 0, 0);
        layoutView.addView(badgeView, badgeParams);

        loadingBadge = new ProgressBar(context);
        loadingBadge.setIndeterminate(true);
        loadingBadge.setIndeterminateTintList(ColorStateList.valueOf(textColor));
        int loadingSize = (int) JalverexUtils.getPixelFromDPI(20);
        LinearLayout.LayoutParams loadingParams = new LinearLayout.LayoutParams(loadingSize, loadingSize);
        // The spinner takes the same gap as the count badge, since at most one of the two is
        // visible.
        loadingParams.setMargins(badgeParams.leftMargin, badgeParams.topMargin, 0, 0);
        layoutView.addView(loadingBadge, loadingParams);
        // Applies badge state that was set before this show, such as a count carried over from an
        // earlier tab.
        updateBadges();

        // Worked examples: side 2 with position 3 gives TOP | RIGHT; side 1 with position 1 gives
        // BOTTOM | LEFT; side 4 with position 2 gives LEFT | CENTER_VERTICAL.
        int gravity = (side == SIDE_TOP ? Gravity.TOP : EDGE_GRAVITY[sideIndex]) | (down ? DOWN_POSITION_GRAVITY : SIDE_POSITION_GRAVITY)[positionIndex];
        // The tab is added over the activity's content at wrap-content size, so the gravity alone
        // places it.
        window.addContentView(layoutView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
    }

    /**
     * While a contact is live the label pulses a few times to draw the eye; false stops it.
     */
    public void animateSideText(boolean animate) {
        // Before the first show there is no label to animate.
        if (sideText == null) {
            return;
        }
        if (animate) {
            // Opacity goes from full to 0.3 over 600 ms. With REVERSE and 5 repeats the animation
            // runs 6 halves, which is 3 dim-and-back cycles of about 3.6 s ending at full opacity.
            AlphaAnimation pulse = new AlphaAnimation(1.0f, 0.3f);
            pulse.setDuration(600);
            pulse.setRepeatMode(Animation.REVERSE);
            pulse.setRepeatCount(5);
            sideText.startAnimation(pulse);
        } else {
            sideText.clearAnimation();
        }
    }

    public boolean isShowingLoadingBadge() {
        // A loading flag set while the tab is hidden does not count.
        return isShowing() && loading;
    }

    /**
     * Removes the tab from the window it was added to.
     */
    public void hide() {
        // layoutView is kept after removal, so later badge updates still reach the detached views.
        if (layoutView != null) {
            ViewGroup parent = (ViewGroup) layoutView.getParent();
            if (parent != null) {
                parent.removeView(layoutView);
            }
        }
    }

    /**
     * Shows the count in the badge, or no badge for 0; it replaces the loading badge.
     */
    public void showBadge(int value) {
        // Setting a count also ends the loading state; for example, showBadge(3) while loading
        // shows "3". A count of 0 or less hides the badge.
        badgeValue = value;
        loading = false;
        updateBadges();
    }

    /**
     * Shows the loading badge in place of the count badge.
     */
    public void showLoadingBadge() {
        // The count is kept and comes back when loading ends.
        loading = true;
        updateBadges();
    }

    /**
     * Hides the loading badge; the count badge comes back if it was set.
     */
    public void hideLoadingBadge() {
        loading = false;
        updateBadges();
    }

    public void removeClickListener() {
        // Clicks then do nothing until the next show sets a listener again.
        if (layoutView != null) {
            layoutView.setOnClickListener(null);
        }
    }

    /**
     * The badges may be updated from other threads (new messages); the views change on the main
     * thread.
     */
    private void updateBadges() {
        // The fields are read when the posted Runnable runs, so any change made before then is
        // what gets shown.
        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            public void run() {
                // Before the first show there are no views; the state is applied later by the
                // updateBadges call in show.
                if (layoutView == null) {
                    return;
                }
                badgeView.setText(String.valueOf(badgeValue));
                // The count badge shows only when not loading and the count is positive; for
                // example, loading with a count of 2 shows only the spinner.
                badgeView.setVisibility(!loading && badgeValue > 0 ? View.VISIBLE : View.GONE);
                loadingBadge.setVisibility(loading ? View.VISIBLE : View.GONE);
            }
        });
    }
}
