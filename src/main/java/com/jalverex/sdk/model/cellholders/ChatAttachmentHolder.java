/*
 * Holds references to the views of one attachment chat cell, such as the image, avatar, caption,
 * progress bar, receipts icon and retry text, so they are looked up once and reused.
 */
package com.jalverex.sdk.model.cellholders;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalverex.sdk.internal.view.CustomNetworkImageView;
import com.jalverex.sdk.internal.view.RoundedNetworkImageView;

public class ChatAttachmentHolder {
    public CustomNetworkImageView attachmentView;
    public RoundedNetworkImageView avatarView;
    public RelativeLayout attachmentViewContainer;
    public TextView attachmentTextView;
    public ProgressBar attachmentProgressBar;
    public ImageView receipts;
    public TextView attachmentTxtViewRetry;
}
