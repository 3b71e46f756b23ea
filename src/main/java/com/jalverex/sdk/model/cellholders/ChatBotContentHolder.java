/*
 * Holds the horizontal list view of a bot content cell and its left and right arrow labels.
 */
package com.jalverex.sdk.model.cellholders;

import android.widget.TextView;

import com.jalverex.sdk.internal.JalverexRecyclerView;

public class ChatBotContentHolder {
    public JalverexRecyclerView recyclerView;
    public TextView rightArrow;
    public TextView leftArrow;
}
