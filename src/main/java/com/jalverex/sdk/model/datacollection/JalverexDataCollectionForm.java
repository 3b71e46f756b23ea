/*
 * Holds a form's name, description and field list, and turns them into a JSON object with name,
 * desc and a data array. Each field's own JSON becomes one entry in that array.
 */
package com.jalverex.sdk.model.datacollection;

import com.jalverex.sdk.JalverexUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JalverexDataCollectionForm {
    public String name;
    public String description;
    public ArrayList<JalverexDataCollectionField> fields;

    public JalverexDataCollectionForm(){

    }

    public JalverexDataCollectionForm(ArrayList<JalverexDataCollectionField> fields){
        // Copies the given list; the no-argument constructor leaves fields null until addField
        // creates it.
        this.fields = new ArrayList<JalverexDataCollectionField>(fields);
    }

    public void addField(JalverexDataCollectionField field){
        if (fields == null){
            fields = new ArrayList<JalverexDataCollectionField>();
        }
        fields.add(field);
    }

    public JSONObject jsonRepresentation(){
        JSONObject json = new JSONObject();
        JSONArray dataArray = new JSONArray();
        // Entries keep list order; fields must be non-null here because the loop does not check.
        for (JalverexDataCollectionField f : fields){
            JSONObject jsonField = f.jsonRepresentation();
            dataArray.put(jsonField);
        }
        if (name != null) {
            JalverexUtils.putJSONString(json, "name", name);
        }
        if (description != null) {
            JalverexUtils.putJSONString(json, "desc", description);
        }
        // A freshly built array is never null, so this check always passes and putJSONArray is
        // called even when the array is empty.
        if (dataArray!= null) {
            JalverexUtils.putJSONArray(json, "data", dataArray);
        }
        return json;
    }

}
