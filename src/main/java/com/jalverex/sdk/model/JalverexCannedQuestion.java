/*
 * Models a canned question parsed from a JSON packet and shows it to the user as a modal alert.
 * The constructor fills the name, label and description and builds one JalverexCannedQuestionField
 * per entry of the "data" array. showAlert turns each non-checkbox field into an input view and
 * uses a checkbox field as the OK/Cancel answer. It creates that answer field when none exists.
 * The button handlers write the user's input back into the fields and then call the response
 * callback, so the fields already hold the answers when onSuccess or onCancel runs.
 */
package com.jalverex.sdk.model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.LinearLayout;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.JalverexCore;
import com.jalverex.sdk.internal.view.JalverexEditText;
import com.jalverex.sdk.model.datacollection.JalverexDataCollectionForm;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represent a canned_question.
 */
public class JalverexCannedQuestion extends JalverexDataCollectionForm {

    /**
     * Packet ID passed to the constructor. It is not read from the JSON data.
     */
    public String packetID;

    public JalverexCannedQuestion() {}

    /**
     * Callback for the a canned message alert buttons.
     */
    public interface JalverexCannedQuestionResponseCallback {
        /**
         * Method to call in case of user confirmation action.
         * @param question the question for which the response is being sent.
         */
        void onSuccess(JalverexCannedQuestion question);

        /**
         * Method to call in case of user cancellation action.
         * @param question the question for which the response is being sent.
         */
        void onCancel(JalverexCannedQuestion question);
    }
    public String label;

    /**
     * Constructor for the JalverexCannedQuestion object from in_data.
     * @param id packet ID of this question.
     * @param in_data JSONObject describing the object to instantiate.
     */
    public JalverexCannedQuestion(String id, Object in_data) {
        // The cast requires in_data to be a JSONObject or null; any other type throws
        // ClassCastException. With null, only packetID is set.
        JSONObject data = (JSONObject) in_data;
        packetID = id;
        if(data != null) {
            name = JalverexUtils.getJSONString(data, "name");
            label = JalverexUtils.getJSONString(data, "label");
            description = JalverexUtils.getJSONString(data, "desc");
            JSONArray fields = JalverexUtils.getJSONArray(data, "data");

            if(fields != null) {
                for (int i = 0; i < fields.length(); i++) {
                    JSONObject obj = (JSONObject)JalverexUtils.getObjectFromJSONArray(fields, i);
                    // fieldFromJSON returns null for a null entry, so a non-object entry in "data"
                    // adds a null field.
                    addField(JalverexCannedQuestionField.fieldFromJSON(obj));
                }
            }
        }
    }

    /**
     * Triggers an alert dialog in which it's possible to show a canned question.
     * @param cb the callback for user action.
     */
    @SuppressLint("InlinedApi")
    public void showAlert(JalverexCannedQuestionResponseCallback cb) {
        // With neither a label nor a description the method does nothing, and the callback is
        // never called.
        if(label != null || description != null) {
            final JalverexCannedQuestion self = this;
            final JalverexCannedQuestionResponseCallback fcb = cb;

            String text = label != null ? label : description;

            Activity act = JalverexCore.manager().getCurrentActivity();
            // The dialog is themed through a ContextThemeWrapper around the current activity,
            // using the device-default light dialog style.
            AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(act, android.R.style.Theme_DeviceDefault_Light_Dialog));
            alert.setTitle("");
            alert.setMessage(text);

            JalverexCannedQuestionField okCancelField = null;
            final LinearLayout layout = new LinearLayout(act);
            layout.setOrientation(LinearLayout.VERTICAL);

            // Each field is cast to JalverexCannedQuestionField. If several fields qualify as the
            // checkbox answer, the last one wins. isCheckBoxField also fills in localized
            // OK/Cancel texts when they are missing, so the button labels below are set.
            if(this.fields != null) {
                for (Object f: this.fields) {
                    JalverexCannedQuestionField field = (JalverexCannedQuestionField)f;

                    if(field.isCheckBoxField()) {
                        okCancelField = field;
                    }
                    else {
                        // The input view keeps a reference to its field so the positive button can
                        // copy the typed text back into field.value.
                        JalverexEditText inputField = new JalverexEditText(act);
                        inputField.identifier = field.name;
                        inputField.field = field;
                        layout.addView(inputField);
                    }
                }
            }

            // Without a checkbox answer field, one is created with the localized button texts and
            // added to the question, so the user's choice can still be recorded.
            if(okCancelField == null) {
                okCancelField = JalverexCannedQuestionField.okCancelField(this);
                addField(okCancelField);
            }
            
            // Set a final pointer to the ok/cancel field.
            final JalverexCannedQuestionField okCancelField_ = okCancelField;


            alert.setView(layout);

            alert.setNegativeButton(okCancelField.cancelButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Cancel records the answer as unchecked and leaves the input fields' values
                    // as they were.
                    okCancelField_.checked = false;
                    if(fcb != null) {
                        fcb.onCancel(self);
                    }
                }
            });
            alert.setPositiveButton(okCancelField.okButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    // Only JalverexEditText children are read, and only those linked to a field
                    // update a value. Example: two inputs typed "a" and "" set their fields'
                    // values to "a" and "".
                    for(int i = 0; i < layout.getChildCount(); i++) {
                        View child = layout.getChildAt(i);

                        if(child instanceof JalverexEditText) {
                            JalverexEditText et = (JalverexEditText) child;

                            String resp = et.getText().toString();
                            if(et.field != null) {
                                et.field.value = resp;
                            }
                        }
                    }

                    // The answer is marked checked only after every input has been copied, so
                    // onSuccess sees complete values.
                    okCancelField_.checked = true;

                    if(fcb != null) {
                        fcb.onSuccess(self);
                    }
                }
            });

            // Dialog creation and show run on the main thread, because showAlert may be called
            // from any thread.
            JalverexUtils.dispatch_on_main_thread(new Runnable() {
                public void run() {
                    AlertDialog dialog = alert.create();
                    // The dialog can be left only through its two buttons. Back and outside taps
                    // are disabled, so exactly one callback path runs.
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
            });
        }
    }

    public JSONObject jsonRepresentation() {
        // Adds nothing to the parent form's JSON.
        JSONObject json = super.jsonRepresentation();
        return json;
    }
}
