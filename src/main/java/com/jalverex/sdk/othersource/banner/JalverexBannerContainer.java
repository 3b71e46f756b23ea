/*
 * Stacks banners vertically and tracks them by identifier. When a banner is added with an
 * identifier that is already present, it replaces that banner in place. A new banner is appended,
 * fires listener callbacks, and can be removed automatically after a timeout. Adding any
 * non-loading banner removes the loading banner. Whenever the loading banner is not at the top,
 * the children are re-sorted by sortPriority. Removal goes through one private path that notifies
 * the listener and reports when the container becomes empty.
 */
package com.jalverex.sdk.othersource.banner;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.jalverex.sdk.JalverexUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import static com.jalverex.sdk.othersource.banner.JalverexLoadingBanner.LOADING_IDENTIFIER;

public class JalverexBannerContainer extends LinearLayout {

    /**
     * Callbacks for the container's transitions. onBannerAdded fires for each new banner, and
     * onFirstBannerAdded also fires when the container goes from empty to one banner.
     * onBannerRemoved fires for each removal, and onLastBannerRemoved fires when the container
     * becomes empty.
     */
    public interface JalverexBannerListener {
        void onFirstBannerAdded(JalverexBanner banner, boolean animated);
        void onBannerAdded(JalverexBanner banner);
        void onLastBannerRemoved(JalverexBanner banner, boolean animated);
        void onBannerRemoved(JalverexBanner banner, boolean afterTimeout);
    }

    private JalverexBannerListener listener;

    public JalverexBannerContainer(Context context) {
        super(context);
        init();
    }

    public JalverexBannerContainer(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public JalverexBannerContainer(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public JalverexBannerContainer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.VERTICAL);
    }

    public void setBannerListener(JalverexBannerListener listener) {
        this.listener = listener;
    }

    public void addBannerView(JalverexBanner banner, boolean animated) {
        addBannerView(banner, animated, 0);
    }

    /**
     * A replacement takes the old banner's index and skips the callbacks, divider and timeout.
     * Only a newly appended banner goes through those steps. The timeout is in milliseconds; 0 or
     * less means the banner stays until it is removed.
     */
    public void addBannerView(JalverexBanner banner, boolean animated, int timeout) {
        boolean switchedBanner = false;
        int oldBannerIndex = getBannerIndexForIdentifier(banner.identifier);
        if (oldBannerIndex != -1) { // we found a banner with same identifier, replace it while keeping the order
            View oldBanner = getChildAt(oldBannerIndex);
            removeView(oldBanner);
            addView(banner,oldBannerIndex);
            switchedBanner = true;
        }
        // This runs after any replacement, so a replaced loading banner stays while a real banner
        // pushes the loading one out, through the normal removal callbacks.
        if (!LOADING_IDENTIFIER.equalsIgnoreCase(banner.identifier)) removeBanner(LOADING_IDENTIFIER, false);
        if (!switchedBanner) {
            addView(banner);
            requestLayout();
            if (listener != null) listener.onBannerAdded(banner);
            // The child count is checked after addView, so a count of 1 means the container was
            // empty before this call.
            if (getChildCount() == 1 && listener != null) {
                listener.onFirstBannerAdded(banner, animated);
            }
            if (getChildCount() > 1) setupDivider();
            if (timeout > 0) {
                Timer removeBannerTimer = new Timer();
                // The timer is scheduled from a background dispatch. When it fires, the removal is
                // posted back to the main thread because views must change there. For example, a
                // timeout of 3000 removes the banner about 3 seconds later, if it is still
                // present. Exceptions thrown while scheduling are swallowed.
                JalverexUtils.dispatch_async(() -> {
                    try {
                        removeBannerTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                JalverexUtils.dispatch_on_main_thread(() -> {
                                    removeBanner(banner, animated);
                                });
                            }
                        }, new Date(System.currentTimeMillis() + timeout));
                    } catch (Exception e) {}
                });
            }
        }
        // The sort runs only when a loading banner exists below the top. Its priority of 0 then
        // moves it ahead of banners with the default priority.
        int loadingViewIndex = getLoadingViewIndex();
        if (loadingViewIndex != -1 && loadingViewIndex != 0) {
            sortViews();
        }
    }

    private int getLoadingViewIndex() {
        return getBannerIndexForIdentifier(LOADING_IDENTIFIER);
    }

    /**
     * Rebuilds the child order by ascending sortPriority. Collections.sort is stable, so banners
     * with equal priority keep their relative order. All views are removed and added back in the
     * sorted order.
     */
    private void sortViews() {
        int childCount = getChildCount();
        ArrayList<JalverexBanner> children = new ArrayList<>();
        for (int i = 0; i < childCount; i++) {
            // Assumes every child is a JalverexBanner; any other child view throws here.
            JalverexBanner child = (JalverexBanner) getChildAt(i);
            children.add(child);
        }
        Collections.sort(children, ((b1, b2) -> Integer.compare(b1.sortPriority, b2.sortPriority)));
        removeAllViews();
        for (View child : children) {
            addView(child);
        }
    }

    /**
     * Returns the index of the first banner whose identifier matches without regard to case. A
     * null identifier, or no match, gives -1. Children that are not banners are skipped.
     */
    private int getBannerIndexForIdentifier(String identifier) {
        if (identifier != null) {
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) instanceof JalverexBanner) {
                    JalverexBanner oldBanner = (JalverexBanner) getChildAt(i);
                    if (identifier.equalsIgnoreCase(oldBanner.identifier)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Does nothing when no banner has this identifier, so callers may remove the loading banner
     * without checking that it exists.
     */
    public void removeBanner(String identifier, boolean animated) {
        int oldBannerIndex = getBannerIndexForIdentifier(identifier);
        if (oldBannerIndex != -1) {
            JalverexBanner oldBanner = (JalverexBanner) getChildAt(oldBannerIndex);
            removeBanner(oldBanner, animated);
        }
    }

    public void removeBanner(JalverexBanner banner, boolean animated) {
        removeBanner(banner, animated, false);
    }

    /**
     * The banner is removed before the listener is called, so the empty check sees the final
     * count. onBannerRemoved always fires before onLastBannerRemoved.
     */
    private void removeBanner(JalverexBanner banner, boolean animated, boolean afterTimeout) {
        removeView(banner);
        requestLayout();
        if (listener != null) listener.onBannerRemoved(banner, afterTimeout);
        if (getChildCount() == 0) {
            if (listener != null) listener.onLastBannerRemoved(banner, animated);
        }
    }

    /**
     * The divider is installed once there are at least two banners; it is a transparent shape, so
     * it only adds spacing between neighbouring banners.
     */
    private void setupDivider() {
        ShapeDrawable divider = new ShapeDrawable();
        divider.setIntrinsicWidth(50);//spacing between banners
        divider.setAlpha(0);//this is to make the divider transparent
        setDividerDrawable(divider);
        setShowDividers(SHOW_DIVIDER_MIDDLE);
    }
}
