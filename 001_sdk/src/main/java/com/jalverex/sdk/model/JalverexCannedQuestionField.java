/*
 * One field of a canned question, adding a label, OK/Cancel button texts and an editability flag
 * to the generic data-collection field. fieldFromJSON reads it from packet JSON, inverting "edit"
 * into readOnly. jsonRepresentation writes "edit" back, plus the checked state as "value" for the
 * answer checkbox. The answer checkbox is a checkbox-typed field named "vvc_answer". okCancelField
 * builds one, and isCheckBoxField both tests for it and fills missing button texts.
 */
package com.jalverex.sdk.model;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.JalverexValues;
import com.jalverex.sdk.internal.managers.JalverexLocalizationManager;
import com.jalverex.sdk.model.datacollection.JalverexDataCollectionField;

import org.json.JSONObject;

public class JalverexCannedQuestionField extends JalverexDataCollectionField {

    public String label;
    public String okButtonText;
    public String cancelButtonText;

    /**
     * Defaults to true. fieldFromJSON sets it to the negation of "edit", so only "edit": true
     * makes a field editable.
     */
    public boolean readOnly = true;

    public JalverexCannedQuestionField(String name,
                                      String type,
                                      String value,
                                      String description,
                                      boolean visible,
                                      boolean checked) {
        super(name, type, value, description, visible, checked);
    }

    /**
     * Returns null for null input. The value always starts null; showAlert sets it from user input
     * when OK is pressed.
     */
    public static JalverexCannedQuestionField fieldFromJSON(JSONObject fieldData) {
        JalverexCannedQuestionField retval = null;
        if (fieldData != null) {
            String name = JalverexUtils.getJSONString(fieldData, "name");
            String type = JalverexUtils.getJSONString(fieldData, "type");
            String desc = JalverexUtils.getJSONString(fieldData, "desc");
            boolean visible = JalverexUtils.getJSONBoolean(fieldData, "visible");
            boolean checked = JalverexUtils.getJSONBoolean(fieldData, "checked");
            retval = new JalverexCannedQuestionField(name, type, null, desc, visible, checked);
            retval.readOnly = !JalverexUtils.getJSONBoolean(fieldData, "edit");
            retval.okButtonText = JalverexUtils.getJSONString(fieldData, "ok_label");
            retval.cancelButtonText = JalverexUtils.getJSONString(fieldData, "cancel_label");
            retval.label = JalverexUtils.getJSONString(fieldData, "label");
        }
        return retval;
    }

    public JSONObject jsonRepresentation() {
        JSONObject retval = super.jsonRepresentation();
        if (retval != null) {
            JalverexUtils.putJSONBoolean(retval, "edit", !readOnly);
            // Only the answer checkbox has "value" overwritten with its checked flag. Other fields
            // keep the parent's representation plus "edit".
            if (isCheckBoxField()) {
                JalverexUtils.putJSONBoolean(retval, "value", checked);
            }
        }
        return retval;
    }

    public boolean isCheckBoxField() {
        // type and name must be non-null, since equals is called on them rather than on the
        // constants.
        boolean retval = this.type.equals(JalverexValues.JalverexDataCollectionFieldTypeCheckbox) && this.name.equals("vvc_answer");
        // Besides answering, this fills null button texts from the "button_ok" and "button_cancel"
        // localization keys. showAlert relies on that when labelling the dialog buttons.
        if (retval == true) {
            if (okButtonText == null) {
                okButtonText = JalverexLocalizationManager.manager().getLocalizedString("button_ok");
            }
            if (cancelButtonText == null) {
                cancelButtonText = JalverexLocalizationManager.manager().getLocalizedString("button_cancel");
            }
        }
        return retval;
    }

    /**
     * Copies the question's description and label, starts visible and unchecked with a null value,
     * and always sets both localized button texts.
     */
    public static JalverexCannedQuestionField okCancelField(JalverexCannedQuestion question) {
        JalverexCannedQuestionField f = new JalverexCannedQuestionField("vvc_answer",
                                                                      JalverexValues.JalverexDataCollectionFieldTypeCheckbox,
                                                                      null,
                                                                      question.description,
                                                                      true,
                                                                      false);
        f.label = question.label;
        f.okButtonText = JalverexLocalizationManager.manager().getLocalizedString("button_ok");
        f.cancelButtonText = JalverexLocalizationManager.manager().getLocalizedString("button_cancel");
        return f;
    }

}
