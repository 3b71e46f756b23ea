package com.jalverex.sdk.internal;

import android.content.res.Resources;

import com.jalverex.sdk.R;
import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.model.JalverexLocalization;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class resposible for managing the translated strings for the SDK.
 * Strings are obtained from different sources, and we need to make sure we show the correct ones.
 * Strings from 3 sources :
 *  - local localizations added with addLocalization
 *  - remote strings from the configuration
 *  - local default strings bundled with the SDK
 *
 * Remote strings override local ones, which override the defaults.
 * In all those sources there could be missing values, so we need to merge all of them
 * */
public class JalverexLocalizationManager {

    /** The manager instance */
    private static JalverexLocalizationManager sInstance = null;

    /** local strings */
    private HashMap<String, JalverexLocalization> localStrings;

    /** default strings */
    private HashMap<String, JalverexLocalization> defaultStrings;

    private JalverexLocalization mergedLocalization;

    /**
     * Returns the localization manager, creating it if needed
     * */
    public static synchronized JalverexLocalizationManager manager() {
        if (JalverexLocalizationManager.sInstance == null) {
            JalverexLocalizationManager.sInstance = new JalverexLocalizationManager();
        }

        return JalverexLocalizationManager.sInstance;
    }

    /**
     * Inits the default strings, those stored locally with the bundle.
     * */
    private void initDefaultStrings() {
        defaultStrings = getDefaultLanguages();
        if (defaultStrings == null) {
            JalverexLog.VELog("Jalverex SDK - Failed to load default strings");
            return;
        }
    }

    /**
     * Obtains the stored translated strings for a specified language
     * @param lang the language we need the localization for
     * @return the JalverexLocalization object or null if none
     * */
    private JalverexLocalization getDefaultLocalization(String lang) {
        if (defaultStrings != null) {
            JalverexLocalization def = defaultStrings.get(lang);

            // A regional code falls back to its first two letters, e.g. "it-IT" is tried as "it"
            // when no exact entry exists.
            if (def == null && lang.length() > 2) {
                String nLang = lang.substring(0, 2);
                def = defaultStrings.get(nLang);
            }

            return def;
        }

        return null;
    }


    /**
     * Obtains the local strings for a specified language
     * @param lang the language we need the localization for
     * @return the JalverexLocalization object or null if none
     * */
    private JalverexLocalization getLocalLocalization(String lang) {
        if (localStrings != null) {
            JalverexLocalization loca = localStrings.get(lang);

            // Same two-letter fallback as the defaults: "pt_BR" becomes "pt" when no exact entry
            // was added.
            if (loca == null && lang.length() > 2) {
                String nLang = lang.substring(0, 2);
                loca = localStrings.get(nLang);
            }

            return loca;
        }

        return null;
    }

    /**
     * Stores this JalverexLocalization as default for an specific language
     * @param localization the JalverexLocalization object
     * @param lang the string for the language
     * */
    private void setDefaultLocalization(JalverexLocalization localization, String lang) {
        if (defaultStrings == null) {
            defaultStrings = new HashMap<String, JalverexLocalization>();
        }

        if (localization != null && lang != null) {
            defaultStrings.put(lang, localization);
        }
    }

    /**
     * Stores a JalverexLocalization as local for a specific language
     * @param localization the JalverexLocalization object
     * */
    public void addLocalization(JalverexLocalization localization) {
        if (localStrings == null) {
            localStrings = new HashMap<String,JalverexLocalization>();
        }

        if (localization != null && localization.getLanguage() != null){
            // A second localization for the same language replaces the first; the merge cache is
            // not cleared here, so resetLocalization is needed to see it.
            localStrings.put(localization.getLanguage(), localization);
        }
    }

    /**
     * Returns the current translated string for the specified key
     * @param key, the key for the string we need to translate
     * @return the translated string
     * */
    public String getLocalizedString(String key) {
        JalverexLocalization l = getMergedLocalization();
        if (l == null || key == null){
            return null;
        }

        String string = l.getTranslation(key);
        // A key with no translation in any source is returned as is, so a missing string shows its
        // key rather than null.
        return (string != null? string: key);
    }

    /**
     * Obtains the strings from the remote configuration and creates a JalverexLocalization for it
     * @return JalverexLocalization object or null
     * */
    private JalverexLocalization getRemoteLocalization() {
        String lang = JalverexUtils.getCurrentLang();
        // We obtain the strings object
        HashMap<String, String> remoteStrings = JalverexConfigurationManager.manager().getLangStrings(lang);
        // The server keys the strings by language, so "en_US" falls back to "en" as the other sources do.
        if (remoteStrings == null && lang.length() > 2) {
            remoteStrings = JalverexConfigurationManager.manager().getLangStrings(lang.substring(0, 2));
        }

        JalverexLocalization remote = null;
        // An empty remote map counts as no remote localization, so nothing overrides the local or
        // default strings.
        if (remoteStrings != null && remoteStrings.keySet().size() > 0){
            // We create a localization object using the current language
            remote = new JalverexLocalization(lang);
            for (String key : allTranslationKeys()){
                // for each key available, we get it and store it in the new localization object
                String translatedString = remoteStrings.get(key);
                if (translatedString != null){
                    remote.setTranslatedString(key,translatedString);
                }
            }
        }

        return remote;
    }

    private ArrayList<String> allTranslationKeys(){
        // Throws NullPointerException when the bundled strings failed to load or have no "en"
        // entry, because getDefaultLocalization then returns null.
        return getDefaultLocalization("en").getTranslatedKeys();
    }

    /**
     * Only rebuilds when a merge was already cached; otherwise the next lookup builds it lazily
     * anyway.
     */
    public void resetLocalization(){
        if (mergedLocalization != null){
            mergedLocalization = null;
            getMergedLocalization();
        }
    }

    /** merge localization in terms of priority.
     While merging, holes are filled
     */
    private JalverexLocalization getMergedLocalization(){
        // Loading the bundled strings also drops any cached merge, so the first call after a
        // failed load retries both.
        if (defaultStrings == null){
            initDefaultStrings();
            mergedLocalization = null;
        }
        if (mergedLocalization == null){
            String lang = JalverexUtils.getCurrentLang();
            mergedLocalization = new JalverexLocalization(lang);


            JalverexLocalization defaultLocalization = getDefaultLocalization(lang);
            JalverexLocalization localLocalization = getLocalLocalization(lang);
            JalverexLocalization remoteLocalization = getRemoteLocalization();
            JalverexLocalization englishDefault = getDefaultLocalization("en");

            // Keys come only from the bundled English defaults, so a key that exists only in a
            // remote or added localization never reaches the merged result.
            for (String key : allTranslationKeys()){
                String t = (defaultLocalization != null? defaultLocalization.getTranslation(key):null);
                if (t == null){
                    // Per key the fallback runs language default, then English default, then the
                    // key itself; a remote value, or failing that an added local one, then
                    // overrides it.
                    t = ((englishDefault != null)? englishDefault.getTranslation(key):key);
                }

                String r = (remoteLocalization != null? remoteLocalization.getTranslation(key):null);
                String l = null;
                if (r != null){
                    t = r;
                } else {
                    l = (localLocalization != null? localLocalization.getTranslation(key):null);
                    if (l != null){
                        t = l;
                    }
                }

                if (t != null){
                    mergedLocalization.setTranslatedString(key, t);
                }
            }
        }

        return mergedLocalization;
    }


    /** read strings from SDK */
    private JSONArray getDefaultStrings(){
        Resources res = JalverexUtils.getResources();
        if (res != null){
            InputStream is = res.openRawResource(R.raw.jalverex_android_sdk_strings);
            // The "\A" delimiter matches only at input start, so next() returns the whole raw
            // resource as one string.
            String jsonString = new Scanner(is).useDelimiter("\\A").next();
            try {
                JSONArray json = new JSONArray(jsonString);
                return json;
            } catch (Exception e){
                return null;
            }
        }
        return null;

    }

    /**
     * Parse a Json response and store the translated strings grouped by language
     * @return a map of localizations keyed by language
     * */
    private HashMap<String, JalverexLocalization> getDefaultLanguages() {
        JSONArray defaultStrings = getDefaultStrings();
        if (defaultStrings == null){
            JalverexLog.VELog("Jalverex SDK - getDefaultLanguages cannot load default strings");
            return null;
        }

        HashMap<String, JalverexLocalization> defaultLocalizations =
                new HashMap<String, JalverexLocalization>();

        for (int i=0; i<defaultStrings.length(); i++) {
            JSONObject entry = (JSONObject)JalverexUtils.getObjectFromJSONArray(defaultStrings,i);
            String id = JalverexUtils.getJSONString(entry, "id");
            entry = JalverexUtils.getJSONObject(entry, "values");
            Iterator<String> keys;
            if (entry != null) {
                keys = entry.keys();
                while (keys.hasNext()) {
                    String lang = keys.next();
                    if (!defaultLocalizations.containsKey(lang)){
                        defaultLocalizations.put(lang,new JalverexLocalization(lang));
                    }
                    JalverexLocalization localization  =
                            defaultLocalizations.get(lang);

                    JSONObject langObject = JalverexUtils.getJSONObject(entry, lang);
                    String value = JalverexUtils.getJSONString(langObject, "value");
                    // Empty values are skipped so they fall through to the next source instead of
                    // blanking a string.
                    if (value !=null && !"".equals(value)){
                        localization.setTranslatedString(id, value);
                    }

                }
            }
        }
        return defaultLocalizations;
    }
}
