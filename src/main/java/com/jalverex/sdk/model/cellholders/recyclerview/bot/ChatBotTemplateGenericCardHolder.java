/*
 * Binds one generic card to a recycled LinearLayout item. The optional image, title and subtitle
 * are shown, and the first of them present opens the card's default action when tapped. Buttons
 * are inflated into a vertical container with spacers between them. Because holders are reused,
 * setElement first hides and clears everything it may have set for the previous card. It then
 * calls setupUI, which applies the theme's bubble background and text styling.
 */
package com.jalverex.sdk.model.cellholders.recyclerview.bot;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalverex.sdk.R;
import com.jalverex.sdk.Jalverex;
import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.JalverexAPIManager;
import com.jalverex.sdk.internal.view.CustomNetworkImageView;
import com.jalverex.sdk.internal.view.JalverexBaloonDrawable;
import com.jalverex.sdk.internal.view.JalverexBotButton;
import com.jalverex.sdk.internal.view.JalverexSpacingView;
import com.jalverex.sdk.model.JalverexTheme;
import com.jalverex.sdk.model.bot.templates.elementkinds.JalverexBotButtonKind;
import com.jalverex.sdk.model.bot.templates.elementkinds.JalverexBotGenericElementKind;

public class ChatBotTemplateGenericCardHolder extends RecyclerView.ViewHolder {
    /**
     * Set by setElement. setupUI reads it, so setupUI must run after it is assigned.
     */
    private JalverexBotGenericElementKind element;

    public CustomNetworkImageView imageView;
    public TextView titleLabel;
    public TextView subtitleLabel;
    public LinearLayout buttonsContainer;
    public LinearLayout mainLayout;

    public ChatBotTemplateGenericCardHolder(View itemView) {
        super(itemView);

        if (itemView != null) {
            this.imageView = itemView.findViewById(R.id.botImageView);
            this.titleLabel = itemView.findViewById(R.id.botTitleLabel);
            this.subtitleLabel = itemView.findViewById(R.id.botSubtitleLabel);
            this.buttonsContainer = itemView.findViewById(R.id.botButtonsContainer);
            // The item's root view must be a LinearLayout, or this cast throws.
            this.mainLayout = (LinearLayout) itemView;
        }
    }

    /**
     * Every view is hidden and its listener removed first, so nothing from the card previously
     * bound to this recycled holder remains.
     */
    public void setElement(final JalverexBotGenericElementKind element) {
        this.element = element;

        imageView.setVisibility(View.GONE);
        titleLabel.setVisibility(View.GONE);
        subtitleLabel.setVisibility(View.GONE);
        buttonsContainer.setVisibility(View.GONE);
        buttonsContainer.removeAllViews();
        imageView.setOnClickListener(null);
        titleLabel.setOnClickListener(null);
        subtitleLabel.setOnClickListener(null);

        // This ends up as the first present view, in the order image, title, subtitle. For
        // example, with no image but a title, the title is the only tappable view.
        View defaultActionView = null;

        if (element.imageUrl != null) {
            imageView.setDefaultImageResId(R.drawable.jalverex_bot_image_placeholder);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setVisibility(View.VISIBLE);
            imageView.setBackgroundColor(Color.WHITE);

            imageView.setImageUrl(element.imageUrl, JalverexAPIManager.manager().getNetworkImageLoader());

            if (defaultActionView == null) { defaultActionView = imageView; }
        }
        if (element.title!= null) {
            titleLabel.setText(element.title);
            titleLabel.setVisibility(View.VISIBLE);
            if (defaultActionView == null) { defaultActionView = titleLabel; }
        }
        if (element.subtitle != null) {
            subtitleLabel.setText(element.subtitle);
            subtitleLabel.setVisibility(View.VISIBLE);
            if (defaultActionView == null) { defaultActionView = subtitleLabel; }
        }

        if (defaultActionView != null) {
            // The listener is attached even when defaultAction is null, and the null check runs at
            // tap time, so tapping then does nothing.
            defaultActionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (element.defaultAction != null) {
                        element.defaultAction.sendIntentForActionSelected(Jalverex.getContext());
                    }
                }
            });
        }

        // The element constructor never leaves the list null, so the container is always shown,
        // even when the card has no buttons.
        if (element.getButtons() != null) {
            buttonsContainer.setVisibility(View.VISIBLE);

            for (int i = 0; i < element.getButtons().size(); i++) {
                JalverexBotButtonKind buttonDescriptor = (JalverexBotButtonKind) element.getButtons().get(i);

                LayoutInflater layoutInflater = LayoutInflater.from(buttonsContainer.getContext());

                // The view is inflated with no parent, so layout parameters from the root of the
                // XML are not applied. addView then supplies default parameters.
                View buttonRootView = layoutInflater.inflate(R.layout.jalverex_chat_bot_button, null);

                JalverexBotButton button = buttonRootView.findViewById(R.id.botButton);
                button.initView(buttonRootView);
                button.setButtonDescriptor(buttonDescriptor, true, 0, 0, 0, 0);
                button.setPadding(0, 30, 0, 30);
                // Only the last button gets rounded bottom corners, so they match the bottom of
                // the bubble.
                if (i == element.getButtons().size() - 1) {
                    button.setRoundedCorners(false, false, true, true);
                }

                buttonsContainer.addView(buttonRootView);

                // Spacers go only between buttons. For example, three buttons give button, spacer,
                // button, spacer, button.
                if (i != element.getButtons().size() - 1) {
                    buttonsContainer.addView(new JalverexSpacingView(buttonsContainer.getContext()));
                }
            }
        }

        // This must run last, because it reads element to decide the title's weight.
        setupUI();
    }

    private void setupUI() {
        JalverexBaloonDrawable baloonBubble = new JalverexBaloonDrawable(Color.WHITE, 0, 0);
        baloonBubble.setCornerRadius(JalverexTheme.getMergedTheme().chatBubbleCornerRadius);
        baloonBubble.setColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatBubbleIncomingColor));
        baloonBubble.setPadding(0, 2, 0, 0);

        int textColor = JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatBubbleIncomingTextColor);
        int textSize = 16;

        // This is true when the button list is null or empty. The element constructor always
        // produces a list, so in practice only an empty list makes it true.
        boolean hasNoButtons = element.getButtons() == null || (element.getButtons() != null && element.getButtons().size() == 0);


        if (titleLabel != null) {
            titleLabel.setTextColor(textColor);
            titleLabel.setTextSize(textSize);
            // The title is bold when a subtitle follows or when no buttons follow. For example, a
            // card with only a title and two buttons gets a normal-weight title.
            titleLabel.setTypeface(Typeface.SANS_SERIF, (element.subtitle != null || hasNoButtons) ? Typeface.BOLD : Typeface.NORMAL);
            titleLabel.setMinHeight((int) JalverexUtils.getPixelFromDPI(30));
        }
        if (subtitleLabel != null) {
            subtitleLabel.setTextColor(textColor);
            subtitleLabel.setTextSize(textSize);
            subtitleLabel.setTypeface(Typeface.SANS_SERIF);
            subtitleLabel.setMinHeight((int) JalverexUtils.getPixelFromDPI(30));
        }

        // The themed bubble drawable is created fresh on every bind and replaces any earlier
        // background.
        mainLayout.setBackground(baloonBubble);
    }
}
