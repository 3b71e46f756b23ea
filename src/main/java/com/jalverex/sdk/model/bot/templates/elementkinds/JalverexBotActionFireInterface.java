package com.jalverex.sdk.model.bot.templates.elementkinds;

/**
 * Callback for a JalverexBotActionKind chosen by the user.
 */
public interface JalverexBotActionFireInterface {
    void fireAction(JalverexBotActionKind action);
}
