/*
 * Per-language table of translated strings whose map is created on the first setTranslatedString
 * call. Null keys or values are ignored on write, and a null key returns null on read.
 * getTranslatedKeys copies the keys, returning null before any set call.
 */
package com.jalverex.sdk.model;

import java.util.ArrayList;
import java.util.HashMap;

public class JalverexLocalization {

    private String language;
    public HashMap<String, String> strings;

    public String getLanguage() {
        return language;
    }

    public JalverexLocalization(String language) {
        this.language = language;
    }

    public void setTranslatedString(String key, String value) {
        // Created before the null checks, so even an ignored call makes getTranslatedKeys return
        // an empty list instead of null.
        if (strings == null) {
            strings = new HashMap<String, String>();
        }

        if ((key == null) || (value == null)) {
            return;
        }
        strings.put(key, value);
    }

    public String getTranslation(String key) {
        if ((key == null) || (strings == null)) {
            return null;
        }
        return strings.get(key);
    }

    public ArrayList<String> getTranslatedKeys() {
        if (strings != null) {
            return new ArrayList<String>(strings.keySet());
        }
        else {
            return null;
        }
    }

}
