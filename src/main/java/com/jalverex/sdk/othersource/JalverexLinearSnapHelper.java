/*
 * Snaps a horizontal or vertical linear list so that its ends stay in place, and otherwise uses
 * the standard snapping of LinearSnapHelper.
 */
package com.jalverex.sdk.othersource;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

public class JalverexLinearSnapHelper extends LinearSnapHelper {

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        // The edge checks apply only to a LinearLayoutManager, because they need its
        // completely-visible position queries; any other layout manager goes straight to the
        // default snap view.
        if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager llm = (LinearLayoutManager) layoutManager;
            // When the first item is fully visible, the first attached child becomes the snap
            // target, so a fling that ends at the start does not get pulled toward a centred item.
            if (llm.findFirstCompletelyVisibleItemPosition() == 0) {
                return layoutManager.getChildAt(0);
            } else if (llm.findLastCompletelyVisibleItemPosition() == layoutManager.getItemCount() - 1) {
                return layoutManager.getChildAt(layoutManager.getItemCount() - 1);
            }
        }
        return super.findSnapView(layoutManager);
    }
}
