/*
 * Plain holder grouping a chat cell's bubble text view, avatar image view and default-avatar text
 * view.
 */
package com.jalverex.sdk.model.cellholders;

import android.widget.TextView;

import com.jalverex.sdk.internal.RoundedNetworkImageView;

public class ChatMessageHolder {
    public TextView baloonTextView;
    public RoundedNetworkImageView avatarView;
    public TextView defaultAvatarView;
}
