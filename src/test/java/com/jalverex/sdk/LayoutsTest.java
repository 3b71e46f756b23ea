/*
 * Inflates each chat-screen and cell layout under the chat theme and checks that every view ID the
 * SDK looks up is present in it, then that a few of those views have the classes the SDK casts
 * them to. LOOKED_UP names layouts and IDs as strings; they are turned into resource IDs at run
 * time through getIdentifier, so one loop covers every layout, and a missing resource fails the
 * test instead of failing to compile.
 */
package com.jalverex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.view.ContextThemeWrapper;

import com.jalverex.sdk.internal.view.CustomNetworkImageView;
import com.jalverex.sdk.internal.view.RoundedNetworkImageView;
import com.jalverex.sdk.othersource.banner.JalverexBannerContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every layout the chat screen and its cells inflate holds the views the code looks up, in the types it casts to. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    /**
     * Each row is {layout name, space-separated view ID names}. Adding a lookup to a layout means
     * adding its ID name to that layout's row.
     */
    private static final String[][] LOOKED_UP = {
            {"jalverex_banner", "bannerLeftView bannerMainTitle bannerSubtitle"},
            {"jalverex_chat_attachment_cell", "avatarView attachmentViewContainer attachmentView attachmentProgress buttonAttachmentRetry attachmentTextView baloonReceipts"},
            {"jalverex_chat_bot_button", "botButton botButtonImageView botButtonInternal"},
            {"jalverex_chat_bot_content_cell", "botContentCellRecyclerView bot_content_left_arrow bot_content_right_arrow"},
            {"jalverex_chat_bot_template_generic_card", "botImageView botTitleLabel botSubtitleLabel botButtonsContainer"},
            {"jalverex_chat_cell", "avatarView baloonTextView baloonReceipts"},
            {"jalverex_chat_layout_new", "chatLayout topView buttonMinimize titleImageView mediaButtonsContainerPortrait buttonAudioPortrait buttonVideoPortrait buttonTerminate bannerContainer inputBox buttonAttachment textField buttonSend tableView portraitContainer portraitLargeVideoView portraitSmallVideoView localMediaButtonsPortraitContainer buttonSwitchCameraPortrait buttonMutePortrait"},
            {"jalverex_chat_layout_new_videoland", "fullScreenContainer fullscreenLargeVideoView fullscreenSmallVideoView mediaButtonsContainerLandscape fullscreenAudioButton fullscreenCameraButton fullscreenSwitchCameraButton fullscreenMuteButton fullscreenMessageButtonContainer fullscreenMessageButton fullscreenMessageTextView"},
            {"jalverex_chat_status_cell", "statusCircleView statusTextView"},
            {"jalverex_floating_view", "floating_container floating_video_view_container floating_video_view floating_phone_textview floating_close_btn"},
    };

    @Test
    public void everyLayoutInflatesWithTheViewsTheCodeLooksUp() {
        // Wraps the application context in R.style.JalverexChatTheme, so theme attributes the
        // layouts use resolve while inflating.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.JalverexChatTheme);
        for (String[] entry : LOOKED_UP) {
            // getIdentifier returns 0 when no layout has the name, and inflating resource 0
            // throws, so a missing layout fails here.
            int layout = context.getResources().getIdentifier(entry[0], "layout", context.getPackageName());
            // The banner is a <merge> layout, inflated into the banner view.
            View root = LayoutInflater.from(context).inflate(layout, new FrameLayout(context), true);
            // With attachToRoot true, root is the FrameLayout parent, so findViewById searches the
            // whole inflated tree the same way for merge and ordinary layouts.
            for (String id : entry[1].split(" ")) {
                // An ID name with no resource resolves to 0 and finds nothing; either way the
                // message names both the layout and the ID.
                assertNotNull(entry[0] + " lacks " + id,
                        root.findViewById(context.getResources().getIdentifier(id, "id", context.getPackageName())));
            }
        }
        // Inflated again without a parent, so the types of the layout's own top views can be
        // checked directly.
        View chat = LayoutInflater.from(context).inflate(R.layout.jalverex_chat_layout_new, null);
        assertTrue(chat.findViewById(R.id.chatLayout) instanceof RelativeLayout);
        assertTrue(chat.findViewById(R.id.topView) instanceof LinearLayout);
        // The banner container must start empty; the cast also fails if bannerContainer is not a
        // JalverexBannerContainer.
        assertEquals(0, ((JalverexBannerContainer) chat.findViewById(R.id.bannerContainer)).getChildCount());
        View cell = LayoutInflater.from(context).inflate(R.layout.jalverex_chat_attachment_cell, null);
        // The attachment and avatar views must be the network-image subclasses the cell code casts
        // them to.
        assertTrue(cell.findViewById(R.id.attachmentView) instanceof CustomNetworkImageView);
        assertTrue(cell.findViewById(R.id.avatarView) instanceof RoundedNetworkImageView);
    }
}
