package com.jalverex.sdk.model;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.JalverexValues;
import com.jalverex.sdk.internal.JalverexLocalizationManager;
import com.jalverex.sdk.model.datacollection.JalverexDataCollectionField;

import org.json.JSONObject;

/**
 * Represents a field in a canned question.
 */
public class JalverexCannedQuestionField extends JalverexDataCollectionField {
    public String label;
    public String okButtonText;
    public String cancelButtonText;
    /**
     * Fields are read-only unless JSON sets edit to true; see fieldFromJSON.
     */
    public boolean readOnly = true;

    public JalverexCannedQuestionField(String name, String type, String value, String description, boolean visible, boolean checked) {
        super(name, type, value, description, visible, checked);
    }

    /**
     * Triggers the creation of a canned question field from json.
     * @param json JSONObject that describe all the data for this field.
     * @return the new JalverexCannedQuestionField instance.
     */
    public static JalverexCannedQuestionField fieldFromJSON(JSONObject json) {
        JalverexCannedQuestionField field = null;

        if(json != null) {
            String name = JalverexUtils.getJSONString(json, "name");
            String type = JalverexUtils.getJSONString(json, "type");
            String description = JalverexUtils.getJSONString(json, "desc");
            boolean visible = JalverexUtils.getJSONBoolean(json, "visible");
            boolean checked = JalverexUtils.getJSONBoolean(json, "checked");

            // Value always starts null; it is filled from user input in the canned question
            // dialog.
            field = new JalverexCannedQuestionField(name, type, null, description, visible, checked);
            // A missing edit key reads as false, so the field is read-only.
            field.readOnly = !JalverexUtils.getJSONBoolean(json, "edit");
            // These labels may be null here; isCheckBoxField fills them with localized defaults
            // for the answer field.
            field.okButtonText = JalverexUtils.getJSONString(json,"ok_label");
            field.cancelButtonText = JalverexUtils.getJSONString(json,"cancel_label");
            field.label = JalverexUtils.getJSONString(json, "label");
        }

        return field;
    }

    public JSONObject jsonRepresentation() {
        JSONObject json = super.jsonRepresentation();

        if(json != null) {
            JalverexUtils.putJSONBoolean(json, "edit", !readOnly);

            // Only the answer checkbox sends its checked state as value; other fields keep the
            // value from the superclass.
            if(this.isCheckBoxField()) {
                JalverexUtils.putJSONBoolean(json, "value", checked);
            }
        }

        return json;
    }

    /**
     * Determines if the field you're trying to render is a checkbox field.
     * @return an evaluation.
     */
    public boolean isCheckBoxField() {
        // This check also fills missing button texts with localized OK/Cancel, so calling it can
        // change the field. A null type or name throws NullPointerException.
        if(this.type.equals(JalverexValues.JalverexDataCollectionFieldTypeCheckbox) && this.name.equals("vvc_answer")) {
            if(this.okButtonText == null) {
                this.okButtonText = JalverexLocalizationManager.manager().getLocalizedString("button_ok");
            }

            if(this.cancelButtonText == null) {
                this.cancelButtonText = JalverexLocalizationManager.manager().getLocalizedString("button_cancel");
            }

            return true;
        }

        return false;
    }

    /**
     * Method that deal with the responsability of creating an okCancel question.
     * @param question the question to which add the OKCancel field.
     * @return the new field for the question specified.
     */
    public static JalverexCannedQuestionField okCancelField(JalverexCannedQuestion question) {
        // Creates the answer field that isCheckBoxField recognizes, by type checkbox and name
        // vvc_answer, unchecked. It takes the question's label and description.
        JalverexCannedQuestionField field = new JalverexCannedQuestionField("vvc_answer", JalverexValues.JalverexDataCollectionFieldTypeCheckbox, null, question.description, true, false);
        field.label = question.label;
        field.okButtonText = JalverexLocalizationManager.manager().getLocalizedString("button_ok");
        field.cancelButtonText = JalverexLocalizationManager.manager().getLocalizedString("button_cancel");
        return field;
    }
}
