/*
 * Holds a list of forms, turns them into a JSON array by asking each form for its own JSON, and
 * searches their fields for the nickname. The list can be null after the no-argument constructor
 * and is created by the first addForm; both reading methods treat a null list as empty.
 */
package com.jalverex.sdk.model.datacollection;

import com.jalverex.sdk.JalverexValues;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JalverexDataCollection {
    public ArrayList<JalverexDataCollectionForm> data;

    public JalverexDataCollection() {
    }

    public JalverexDataCollection(ArrayList<JalverexDataCollectionForm> forms) {
        // Copies the list, so later addForm calls do not change the caller's list. The form
        // objects themselves are shared.
        this.data = new ArrayList<JalverexDataCollectionForm>(forms);
    }

    public void addForm(JalverexDataCollectionForm form) {
        if (this.data == null) {
            this.data = new ArrayList<JalverexDataCollectionForm>();
        }

        this.data.add(form);
    }

    public JSONArray jsonRepresentation() {
        JSONArray dataArray = new JSONArray();
        if (this.data == null) {
            return dataArray;
        }
        for (JalverexDataCollectionForm form : this.data) {
            JSONObject jsonField = form.jsonRepresentation();
            dataArray.put(jsonField);
        }

        return dataArray;
    }

    public String getNickname() {
        if (this.data != null) {
            // Forms are searched in order, then fields in order. The first field of the nickname
            // type wins, and its value may itself be null.
            for (JalverexDataCollectionForm vvcForm : this.data) {
                for (JalverexDataCollectionField vvcField : vvcForm.fields) {
                    if (vvcField.type.equals(JalverexValues.JalverexDataCollectionFieldTypeNickname)) {
                        return vvcField.value;
                    }
                }
            }
        }

        return null;
    }
}
