/*
 * Holds references to a text chat cell's bubble text, sender avatar and read-receipt icon.
 */
package com.jalverex.sdk.model.cellholders;

import android.widget.ImageView;
import android.widget.TextView;

import com.jalverex.sdk.internal.view.RoundedNetworkImageView;

public class ChatMessageHolder {
    public TextView baloonTextView;
    public RoundedNetworkImageView avatarView;
    public ImageView receipts;
}
