/*
 * Binds one JalverexBotButtonKind to a recycled list item holding a JalverexBotButton. It sets
 * padding and rounded corners, and gives the button a fixed width based on the template
 * orientation. setButtonDescriptor is called each time the item is bound.
 */
package com.jalverex.sdk.model.cellholders.recyclerview.bot;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.jalverex.sdk.R;
import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.view.JalverexBotButton;
import com.jalverex.sdk.model.bot.templates.elementkinds.JalverexBotButtonKind;

public class ChatBotButtonHolder extends RecyclerView.ViewHolder {

    JalverexBotButton botButton;
    JalverexBotButtonKind buttonDescriptor;

    public ChatBotButtonHolder(View itemView) {
        super(itemView);

        // With a null itemView, botButton stays null, and setButtonDescriptor only stores the
        // descriptor.
        if (itemView != null) {
            this.botButton = itemView.findViewById(R.id.botButton);
            // The button must be initialised with its root view before any descriptor is applied.
            botButton.initView(itemView);
        }
    }

    public void setButtonDescriptor(JalverexBotButtonKind buttonDescriptor) {
        this.buttonDescriptor = buttonDescriptor;

        if (botButton != null && this.buttonDescriptor != null) {
            botButton.setButtonDescriptor(buttonDescriptor, false);
            botButton.setPadding(10, 10, 10, 10);
            botButton.setRoundedCorners(true, true, true, true);

            // The width is 150dp by default and 300dp for a "vertical" template. A null
            // orientation, as on buttons from generic cards, keeps 150dp.
            int w = (int) JalverexUtils.getPixelFromDPI(150);
            int minH = (int) JalverexUtils.getPixelFromDPI(44) ;
            if ("vertical".equalsIgnoreCase(buttonDescriptor.templateOrientation)) {
                w = (int) JalverexUtils.getPixelFromDPI(300);
            }
            // Setting the same minimum and maximum fixes the width, so every button in a row is
            // the same width. The minimum height is 44dp.
            botButton.button.setMinWidth(w);
            botButton.button.setMaxWidth(w);
            botButton.button.setMinHeight(minH);
        }
    }
}
