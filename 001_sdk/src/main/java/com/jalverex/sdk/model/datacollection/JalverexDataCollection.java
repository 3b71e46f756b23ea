/*
 * Holds a list of forms. It turns them into a JSON array by asking each form for its own JSON
 * object, and it searches their fields for a nickname value. The list stays null until forms are
 * passed in or one is added.
 */
package com.jalverex.sdk.model.datacollection;

import com.jalverex.sdk.JalverexValues;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JalverexDataCollection {
    public ArrayList<JalverexDataCollectionForm> data;

    public JalverexDataCollection(){

    }

    public JalverexDataCollection(ArrayList<JalverexDataCollectionForm> forms){
        // Copies the given list, so later changes to the caller's list are not seen here.
        data = new ArrayList<JalverexDataCollectionForm>(forms);
    }

    public void addForm(JalverexDataCollectionForm form){
        if (data == null){
            data = new ArrayList<JalverexDataCollectionForm>();
        }
        data.add(form);
    }

    public JSONArray jsonRepresentation(){
        JSONArray dataArray = new JSONArray();
        // Array order follows list order; data must already be set, since this loop does not check
        // for null.
        for (JalverexDataCollectionForm form : data){
            JSONObject jsonField = form.jsonRepresentation();
            dataArray.put(jsonField);
        }
        return dataArray;
    }

    public String getNickname(){
        if (data != null) {
            for (JalverexDataCollectionForm form : data) {
                for (JalverexDataCollectionField field : form.fields){
                    // The first match wins, scanning forms in list order and fields within each
                    // form; null comes back when no field has the nickname type or data is unset.
                    if (field.type.equals(JalverexValues.JalverexDataCollectionFieldTypeNickname)){
                        return field.value;
                    }
                }
            }
        }
        return null;
    }


}
