/*
 * Renders an icon-font button that toggles between two visual states, active and inactive. Each
 * state has its own background, text and border colour and its own icon, and the text size is
 * shared. One of the setup overloads must store both colour sets first. After that, setActive only
 * flips the flag and restyles the button from the stored values.
 */
package com.jalverex.sdk.othersource;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.jalverex.sdk.internal.view.JalverexIconFont;
import com.jalverex.sdk.model.JalverexTheme;

public class JalverexMediaButton extends Button {

    /**
     * Colours are packed ints; until a setup call assigns them, they stay at the int default 0.
     */
    int activeBackgroundColor;
    int activeTextColor;
    int activeBorderColor;
    int inactiveBackgroundColor;
    int inactiveTextColor;
    int inactiveBorderColor;
    String activeIcon;
    String inactiveIcon;
    int textSize;
    /**
     * Starts as true, but nothing is drawn until setActive or setup calls updateActiveState.
     */
    boolean isActive = true;

    public JalverexMediaButton(Context context) {
        super(context);
    }

    public JalverexMediaButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JalverexMediaButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public JalverexMediaButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Any change of state, even to the same value, fully reapplies the styling through
     * updateActiveState.
     */
    public void setActive(boolean active) {
        isActive = active;
        updateActiveState();
    }

    /**
     * Stores every colour and both icons, then applies defaultActive. The call to setActive comes
     * last so the first render already sees the new values.
     */
    public void setup(boolean defaultActive, String activeIcon, int textSize, int activeBackgroundColor, int activeTextColor, int activeBorderColor, String inactiveIcon, int inactiveBackgroundColor, int inactiveTextColor, int inactiveBorderColor) {
        this.activeBackgroundColor = activeBackgroundColor;
        this.activeTextColor = activeTextColor;
        this.activeBorderColor = activeBorderColor;
        this.inactiveBackgroundColor = inactiveBackgroundColor;
        this.inactiveTextColor = inactiveTextColor;
        this.inactiveBorderColor = inactiveBorderColor;
        this.textSize = textSize;
        this.activeIcon = activeIcon;
        this.inactiveIcon = inactiveIcon;
        setActive(defaultActive);
    }

    /**
     * A null colour string leaves the matching field unchanged rather than resetting it. For
     * example, passing null for inactiveTextColor on the first call keeps it at 0. The icons and
     * text size are always overwritten, even with null.
     */
    public void setup(boolean defaultActive, String activeIcon, int textSize, String activeBackgroundColor, String activeTextColor, String activeBorderColor, String inactiveIcon, String inactiveBackgroundColor, String inactiveTextColor, String inactiveBorderColor) {
        if (activeBackgroundColor != null) this.activeBackgroundColor = JalverexTheme.parseColorString(activeBackgroundColor);
        if (activeTextColor != null) this.activeTextColor = JalverexTheme.parseColorString(activeTextColor);
        if (activeBorderColor != null) this.activeBorderColor = JalverexTheme.parseColorString(activeBorderColor);
        if (inactiveBackgroundColor != null) this.inactiveBackgroundColor = JalverexTheme.parseColorString(inactiveBackgroundColor);
        if (inactiveTextColor != null) this.inactiveTextColor = JalverexTheme.parseColorString(inactiveTextColor);
        if (inactiveBorderColor != null) this.inactiveBorderColor = JalverexTheme.parseColorString(inactiveBorderColor);
        this.textSize = textSize;
        this.activeIcon = activeIcon;
        this.inactiveIcon = inactiveIcon;
        setActive(defaultActive);
    }

    /**
     * Each of the four visual values is picked from the active or the inactive set by the same
     * isActive flag, so the two sets are never mixed. They are then handed together to the
     * icon-font helper.
     */
    private void updateActiveState() {
        int backgroundColor = isActive ? activeBackgroundColor : inactiveBackgroundColor;
        int textColor = isActive ? activeTextColor : inactiveTextColor;
        int borderColor = isActive ? activeBorderColor : inactiveBorderColor;
        String icon = isActive ? activeIcon : inactiveIcon;
        JalverexIconFont.setupButton(this, textSize, textColor, icon, true, backgroundColor, borderColor);
    }
}
