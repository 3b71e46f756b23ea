/*
 * Builds a form from a question packet's JSON (name, label, desc and a "data" array of field
 * objects) and shows it as an alert dialog. showAlert puts one text box per non-checkbox field
 * into a vertical layout, and uses a checkbox field as the OK/Cancel answer, adding one if none
 * exists. OK copies the text boxes back into field values before calling the callback; Cancel only
 * clears the answer. The builder is made on the calling thread, but show() is dispatched to the
 * main thread.
 */
package com.jalverex.sdk.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;

import com.jalverex.sdk.Jalverex;
import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.view.JalverexEditText;
import com.jalverex.sdk.model.datacollection.JalverexDataCollectionForm;

import org.json.JSONArray;
import org.json.JSONObject;

public class JalverexCannedQuestion extends JalverexDataCollectionForm {

    public String packetID;
    public String label;

    public static interface JalverexCannedQuestionResponseCallback {
        public abstract void onSuccess(JalverexCannedQuestion cq);
        public abstract void onCancel(JalverexCannedQuestion cq);
    }

    public JalverexCannedQuestion() {
        super();
    }

    /**
     * data is cast to JSONObject, so any other non-null type throws ClassCastException. A null
     * data leaves name, label and description unset.
     */
    public JalverexCannedQuestion(String packetID, Object data) {
        super();
        JSONObject cqData = (JSONObject) data;
        this.packetID = packetID;
        if (cqData != null) {
            this.name = JalverexUtils.getJSONString(cqData, "name");
            this.label = JalverexUtils.getJSONString(cqData, "label");
            this.description = JalverexUtils.getJSONString(cqData, "desc");
            JSONArray ja = JalverexUtils.getJSONArray(cqData, "data");
            if (ja != null) {
                JSONObject jo;
                for (int i=0; i<ja.length(); i++) {
                    jo = (JSONObject) JalverexUtils.getObjectFromJSONArray(ja, i);
                    // Each array element goes through fieldFromJSON, so the fields list holds
                    // JalverexCannedQuestionField objects, as the cast in showAlert expects.
                    addField(JalverexCannedQuestionField.fieldFromJSON(jo));
                }
            }
        }
    }

    public void showAlert(final JalverexCannedQuestionResponseCallback cb) {
        // Nothing is shown when both label and description are null. When both are set, the label
        // becomes the message.
        if ((label != null) || (description != null)) {
            String msg = label != null
                         ? label
                         : description;

            final Activity act = Jalverex.manager().getCurrentActivity();

            final AlertDialog.Builder alert = new AlertDialog.Builder(act);
            final JalverexCannedQuestion self = this;
            alert.setTitle("");
            alert.setMessage(msg);

            JalverexCannedQuestionField _okCancelField = null;

            LinearLayout ll = new LinearLayout(act);
            ll.setOrientation(LinearLayout.VERTICAL);
            if (fields != null) {
                // Each field is cast to JalverexCannedQuestionField, so fields must hold only that
                // type.
                for (Object __field: fields) {
                    JalverexCannedQuestionField field = (JalverexCannedQuestionField) __field;
                    // isCheckBoxField also fills missing button texts with localized defaults. A
                    // checkbox field gets no text box, and if several qualify, the last one wins.
                    if (field.isCheckBoxField()) {
                        _okCancelField = field;
                    }
                    else {
                        JalverexEditText tb = new JalverexEditText(act);
                        tb.identifier = field.name;
                        tb.field = field;
                        ll.addView(tb);
                    }
                }
            }

            // When the packet had no answer checkbox, one is made from this question and added to
            // fields. A later showAlert call then finds it in the loop and does not add a second.
            if (_okCancelField == null) {
                JalverexCannedQuestionField cf = JalverexCannedQuestionField.okCancelField(this);

                _okCancelField = cf;
                addField(cf);
            }

            final JalverexCannedQuestionField okCancelField = _okCancelField;

            if (ll != null) {
                alert.setView(ll);
            }

            alert.setNegativeButton(okCancelField.cancelButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Typed text is discarded on Cancel: only the answer flag changes, to false.
                    okCancelField.checked = false;
                    if (cb != null) {
                        cb.onCancel(self);
                    }
                }
            });

            final LinearLayout fll = ll;

            alert.setPositiveButton(okCancelField.okButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Only children of type JalverexEditText are copied back into their field
                    // values.
                    for (int i=0; i<fll.getChildCount(); i++) {
                        View v = fll.getChildAt(i);
                        if (v instanceof JalverexEditText) {
                            JalverexEditText vvet = (JalverexEditText) v;
                            String resp = vvet.getText().toString();

                            if (vvet.field != null) {
                                vvet.field.value = resp;
                            }
                        }
                    }

                    // The answer flag is serialized as "value" by the field's jsonRepresentation,
                    // so the reply carries acceptance alongside the copied text.
                    okCancelField.checked = true;
                    if (cb != null) {
                        cb.onSuccess(self);
                    }
                }
            });

            // Only show() is posted to the main thread, so the activity must still be valid when
            // the runnable runs.
            JalverexUtils.dispatch_on_main_thread(new Runnable() {
                @Override
                public void run() {
                    alert.show();
                }
            });
        }
    }

    public JSONObject jsonRepresentation() {
        JSONObject retval = super.jsonRepresentation();
        return retval;
    }

}
