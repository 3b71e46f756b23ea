/*
 * EditText created in code for a canned question form; it holds its field so the typed text can be
 * matched back to it.
 */
package com.jalverex.sdk.internal.view;

import android.content.Context;
import android.widget.EditText;

import com.jalverex.sdk.model.JalverexCannedQuestionField;

/**
 * Text box of a canned question form; it carries the field whose value the typed text becomes.
 */
public class JalverexEditText extends EditText {

    public String identifier;
    public JalverexCannedQuestionField field;

    public JalverexEditText(Context context) {
        super(context);
    }
}
