/*
 * Holds SDK configuration and wraps the host application's SharedPreferences. Configuration
 * lookups check the remote map first, then the local map seeded by init, then the caller's
 * default, and the typed getters parse whichever string they find. Every preference read or write
 * goes through getPreferences, so setSharedApplication must be called before them, and again after
 * stop, which drops the singleton. On top of the preferences sit the vvc-u and vvc-t identifiers,
 * the saved contact data and authorization flags, while per-language remote strings are kept only
 * in memory.
 */
package com.jalverex.sdk.internal.managers;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.jalverex.sdk.JalverexContact;
import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.JalverexLog;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class JalverexConfigurationManager {
    
    
    // Singleton
    
    private static JalverexConfigurationManager sInstance = null;
    private Application mSharedApplication;
    
    /**
     * Synchronized, so concurrent first calls create a single instance, and init runs before that
     * instance is returned.
     */
    public static synchronized JalverexConfigurationManager manager() {
        if (sInstance == null) {
            sInstance = new JalverexConfigurationManager();
            sInstance.init();
        }
        return sInstance;
    }
    
    
    // Configuration Keys
    public static String JalverexSDK_ConfigurationApiBaseURL = "baseURL";
    public static String JalverexSDK_ConfigurationMediaURL = "mediaHook";
    public static String JalverexSDK_ConfigurationPendingChat = "resume";
    public static String JalverexSDK_ConfigurationPushToken = "local.pushToken";
    public static String JalverexSDK_ConfigurationOpenChat = "JalverexSDK_local.openChat";
    
    
    /**
     * Preference key rather than a configuration-map key; setContactColor and getContactColor go
     * through saveString and getString.
     */
    public static String JalverexSDK_ConfigurationContactColor = "contactColor";
    
    
    /**
     * Both maps hold raw strings, and in every getConfiguration method a remote entry shadows a
     * local one with the same key.
     */
    private Map<String, String> localConfiguration;
    private Map<String, String> remoteConfiguration;
    /**
     * Maps a language code to its key/string map; filled by setRemoteString and never written to
     * preferences.
     */
    private Map<String, HashMap<String, String>> remoteStrings;
    
    //Language Toggle
    public String overridenLanguage = null;
    
    //Custom header mechanism
    public boolean devSetsCustomChatHeaderImage;
    /**
     * Returned by _getChatHeaderCustomImage; stays 0 when never set.
     */
    public int customChatHeaderImageResID;
    
    
    /**
     * Private, so instances come only from manager().
     */
    private JalverexConfigurationManager() {
    }
    
    /**
     * Writes through sInstance, so it relies on manager() having assigned it first; the last call
     * seeds the local defaults.
     */
    public void init() {
        sInstance.localConfiguration = new HashMap<String, String>();
        sInstance.remoteConfiguration = new HashMap<String, String>();
        sInstance.remoteStrings = new HashMap<String, HashMap<String, String>>();
        this.loadDefaultConfiguration(true);
    }
    
    
    /**
     * Clears the application reference and the singleton; the next manager() builds a fresh
     * instance with empty remote maps and no application.
     */
    public void stop() {
        manager().setSharedApplication(null);
        sInstance = null;
    }
    
    
    ///////////
    // Application
    ///////////
    
    
    /**
     * This method gets the host Application
     *
     * @return an Application
     */
    public Application getSharedApplication() {
        return this.mSharedApplication;
    }
    
    /**
     * This method sets the host Application
     *
     * @param application the host Application
     */
    public void setSharedApplication(final Application application) {
        this.mSharedApplication = application;
    }
    
    
    ///////////
    // Configuration
    ///////////
    
    public void loadDefaultConfiguration(boolean override) {
        // Holds the local map's lock; with override false the default is written only into an
        // empty map, and with true it always replaces the base-URL entry.
        synchronized (localConfiguration) {
            if (localConfiguration.size() == 0 || override) {
                // Configuration variables overrides
                localConfiguration.put(JalverexSDK_ConfigurationApiBaseURL, "https://www.jalverex.com");
                
            }
        }
    }
    
    
    //Custom header mechanism
    /**
     *
     * @return true if a custom chat header image has been set, false otherwise
     */
    public boolean _usesCustomChatViewHeaderImage() {
        return this.devSetsCustomChatHeaderImage;
    }
    
    /**
     *
     * @return the custom image chat header resource ID. Zero if not set
     */
    public int _getChatHeaderCustomImage() {
        return this.customChatHeaderImageResID;
    }
    
    
    public void saveRemoteConfigurationString(String key, String string) {
        synchronized (remoteConfiguration) {
            remoteConfiguration.put(key, string);
        }
    }
    
    /**
     * Order is remote value, local value, then defVal; each map is locked separately, so the two
     * reads are not one atomic step.
     */
    public String getConfigurationString(String key, String defVal) {
        String value = null;
        synchronized (this.remoteConfiguration) {
            value = remoteConfiguration.get(key);
            if (value != null) {
                return value;
            }
        }
        synchronized (localConfiguration) {
            value = localConfiguration.get(key);
            if (value != null) {
                return value;
            }
            else {
                return defVal;
            }
        }
    }
    
    /**
     * A remote value that fails to parse returns defVal without trying the local one: remote "abc"
     * with local "5" gives defVal, not 5.
     */
    public int getConfigurationInt(String key, int defVal) {
        String value = null;
        synchronized (this.remoteConfiguration) {
            value = remoteConfiguration.get(key);
            if (value != null) {
                return parseIntSafe(value, defVal);
            }
        }
        synchronized (localConfiguration) {
            value = localConfiguration.get(key);
        }
        return parseIntSafe(value, defVal);
    }
    
    /**
     * Boolean.parseBoolean never throws and turns any text other than "true" (ignoring case) into
     * false, so defVal applies only when no value is found.
     */
    public boolean getConfigurationBoolean(String key, boolean defVal) {
        String value = null;
        synchronized (this.remoteConfiguration) {
            value = remoteConfiguration.get(key);
            if (value != null) {
                return parseBooleanSafe(value, defVal);
            }
        }
        synchronized (localConfiguration) {
            value = localConfiguration.get(key);
        }
        return parseBooleanSafe(value, defVal);
    }
    
    /**
     * Same remote-before-local rule; Float.parseFloat accepts forms such as "1.5" or "2e3", and
     * anything else falls back to defVal.
     */
    public float getConfigurationFloat(String key, float defVal) {
        String value = null;
        synchronized (this.remoteConfiguration) {
            value = remoteConfiguration.get(key);
            if (value != null) {
                return parseFloatSafe(value, defVal);
            }
        }
        synchronized (localConfiguration) {
            value = localConfiguration.get(key);
        }
        return parseFloatSafe(value, defVal);
    }
    
    public void setContactColor(String color) {
        this.saveString(color, JalverexSDK_ConfigurationContactColor);
    }
    
    /**
     * Read from preferences, not from the configuration maps; "red" when nothing was saved.
     */
    public String getContactColor() {
        return this.getString(JalverexSDK_ConfigurationContactColor, "red");
    }
    
    
    public int getColor(String key) {
        return this.getColor(key, null);
    }
    
    /**
     * Prefixes a missing '#', so "ff0000" becomes "#ff0000" before Color.parseColor; an unknown
     * name or bad hex yields 0, as does a missing key with a null default.
     */
    public int getColor(String key, String defVal) {
        int val = 0;
        String colorString = this.getConfigurationString(key, defVal);
        if (colorString != null) {
            if (!colorString.startsWith("#")) {
                colorString = "#" + colorString;
            }
            try {
                val = Color.parseColor(colorString);
            }
            catch (Exception e) {
                // if the string couldn't be converted, 0 is returned
            }
        }
        return val;
    }
    
    
    private int parseIntSafe(String string, int defVal) {
        if (string == null) {
            return defVal;
        }
        try {
            return Integer.parseInt(string);
        }
        catch (Exception e) {
            return defVal;
        }
    }
    
    private boolean parseBooleanSafe(String string, boolean defVal) {
        if (string == null) {
            return defVal;
        }
        try {
            return Boolean.parseBoolean(string);
        }
        catch (Exception e) {
            return defVal;
        }
    }
    
    private float parseFloatSafe(String string, float defVal) {
        if (string == null) {
            return defVal;
        }
        try {
            return Float.parseFloat(string);
        }
        catch (Exception e) {
            return defVal;
        }
    }
    
    
    /**
     * Returns null when no application is set, and the save and get methods below call edit() or a
     * getter on the result directly.
     */
    private SharedPreferences getPreferences() {
        SharedPreferences prefs = null;
        if (mSharedApplication != null) {
            Context context = mSharedApplication.getApplicationContext();
            if (context != null) {
                prefs = context.getSharedPreferences("JalverexSharedPreferences", Context.MODE_PRIVATE);
            }
        }
        return prefs;
    }
    
    /**
     * commit() writes synchronously; a null value removes the key.
     */
    public void saveString(String value, String key) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(key, value);
        editor.commit();
    }
    
    public void saveLong(long value, String key) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putLong(key, value);
        editor.commit();
    }
    
    public void saveBoolean(boolean value, String key) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(key, value);
        editor.commit();
    }
    
    public void saveInt(int value, String key) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt(key, value);
        editor.commit();
    }
    
    public String getString(String key) {
        return this.getString(key, null);
    }
    
    /**
     * Creates the map for a language on first use, then adds or replaces one key; later calls for
     * the same language share that map.
     */
    public void setRemoteString(String lang, String key, String string) {
        JalverexLog.VDLog("Language", lang + " - " + key + " - " + string);
        synchronized (this.remoteStrings) {
            if (this.remoteStrings == null) this.remoteStrings = new HashMap<String, HashMap<String,String>>();
            HashMap<String, String> mapForLang = remoteStrings.get(lang);
            if (mapForLang == null) {
                mapForLang = new HashMap<String, String>();
            }
            if (mapForLang != null) {
                mapForLang.put(key, string);
                remoteStrings.put(lang, mapForLang);
            }
        }
    }
    
    /**
     * Returns the stored map itself, so callers see later setRemoteString updates; null for a
     * language never set.
     */
    public HashMap<String, String> getLangStrings(String lang) {
        synchronized (this.remoteStrings) {
            if (this.remoteStrings != null) {
                HashMap<String, String> mapForLang = remoteStrings.get(lang);
                return mapForLang;
            }
            return null;
        }
    }
    
    public String getString(String key, String defVal) {
        String value = getPreferences().getString(key, defVal);
        return value;
    }
    
    public int getInt(String key, int defVal) {
        int value = getPreferences().getInt(key, defVal);
        return value;
    }
    
    public boolean getBoolean(String key) {
        boolean value = getPreferences().getBoolean(key, false);
        return value;
    }
    
    /**
     * Generated once as a random UUID and kept in preferences, so it stays the same across
     * launches until the preferences are cleared.
     */
    public String getVVCU() {
        String vvcu = getPreferences().getString("vvc-u", null);
        if (vvcu == null) {
            vvcu = JalverexUtils.getRandomUUID();
            this.saveString(vvcu, "vvc-u");
        }
        return vvcu;
    }
    
    
    /**
     * Returns vvc-t, replacing it with a new UUID when it is absent or its saved expiry has
     * passed, and in every case moves the saved expiry to 30 minutes from now.
     */
    public String getVVCT(){
        //Current time + 30 mins
        long duration = 30 * 60 * 1000;
        Date now = new Date(System.currentTimeMillis());
        String vvct = getPreferences().getString("vvc-t", null);
        
        // A missing expiry defaults to now, which is not before now, so an existing vvc-t with no
        // saved expiry is kept.
        long expireMillis = getPreferences().getLong("vvc-t-expiration", now.getTime());
        Date expirationDate = new Date(expireMillis);
        
        if((vvct == null) || expirationDate.before(now)){
            vvct = JalverexUtils.getRandomUUID();
            expirationDate.setTime(now.getTime() + duration);
            this.saveString(vvct, "vvc-t");
        }else{
            // Moves expiry to now plus duration: with duration 1,800,000 ms and expiry at
            // now+600,000, diff is 600,000 and timeToAdd 1,200,000, giving now+1,800,000.
            long diff = expirationDate.getTime() - now.getTime();
            long timeToAdd = duration - diff;
            expirationDate.setTime(expirationDate.getTime() + timeToAdd);
        }
        
        // Both branches leave expiry at now plus 30 minutes, so each call slides the window, and
        // vvc-t changes only after 30 minutes without a call.
        this.saveLong(expirationDate.getTime(), "vvc-t-expiration");
        return vvct;
    }
    
    
    /**
     * Preference keys for the saved contact; the value passed as password or ID lives under
     * JalverexSDK_ContactPassword.
     */
    private static String JalverexSDK_ContactPassword = "com.jalverex.sdk.contactPW";
    private static String JalverexSDK_ContactKey = "com.jalverex.sdk.contactKY";
    private static String JalverexSDK_ContactHost = "com.jalverex.sdk.contactHost";
    private static String JalverexSDK_ContactWantKey = "com.jalverex.sdk.contactWantK";
    public static String JalverexSDK_Contact_ScreenAuth = "com.jalverex.sdk.contactScreenAuth";
    public static String JalverexSDK_Contact_LocationAuth = "com.jalverex.sdk.contactLocationAuth";
    
    
    /**
     * Stored under the password key, so getSavedContactID returns the same value that
     * getSavedContact uses as the password.
     */
    public void saveContactID(String id) {
        saveString(id, JalverexSDK_ContactPassword);
    }
    
    /**
     * Also records whether a key was given, which lets getSavedContact reject a stored contact
     * whose key later went missing.
     */
    public void saveContactData(String password, String host, String key){
        this.saveContactID(password);
        this.saveString(host, JalverexSDK_ContactHost);
        boolean hasKey = key != null;
        this.saveBoolean(hasKey, JalverexSDK_ContactWantKey);
        this.saveContactKey(key);
    }
    
    public void saveContactKey(String key) {
        this.saveString(key, JalverexSDK_ContactKey);
    }
    
    public String getContactKey() {
        return getString(JalverexSDK_ContactKey);
    }
    
    /**
     * Each map key is used directly as a preference key; null instead resets both the screen and
     * the location flags to false.
     */
    public void saveContactAuthorizations(HashMap<String, Boolean> auths) {
        if(auths != null){
            for (String key : auths.keySet()) {
                Boolean value = auths.get(key);
                this.saveBoolean(value, key);
            }
        }else{
            saveBoolean(false, JalverexSDK_Contact_ScreenAuth);
            saveBoolean(false, JalverexSDK_Contact_LocationAuth);
        }
    }
    
    /**
     * Flags never saved read as false.
     */
    public HashMap<String, Boolean> getContactAuthorizations() {
        HashMap<String, Boolean> dict = new HashMap<String, Boolean>();
        dict.put(JalverexSDK_Contact_ScreenAuth, this.getBoolean(JalverexSDK_Contact_ScreenAuth));
        dict.put(JalverexSDK_Contact_LocationAuth, this.getBoolean(JalverexSDK_Contact_LocationAuth));
        return dict;
    }
    
    
    /**
     * Returns null when a key was expected but is absent, or when the password or host is missing;
     * the key may be null when none was expected.
     */
    public static JalverexContact getSavedContact() {
        JalverexContact contact = null;
        String contactPassword = manager().getString(JalverexSDK_ContactPassword, null);
        String contactHost = manager().getString(JalverexSDK_ContactHost, null);
        String contactKey = manager().getContactKey();
        
        boolean hadKey = manager().getBoolean(JalverexSDK_ContactWantKey);
        boolean hasKey = contactKey != null;
        
        //If the contact should have a key, and doesn't, no contact is returned
        if(hadKey && !hasKey) return null;
        
        if (contactPassword != null && contactHost != null) {
            contact = new JalverexContact(contactPassword, contactHost, contactKey);
        }
        return contact;
    }
    
    public static String getSavedContactID() {
        return manager().getString(JalverexSDK_ContactPassword, null);
    }
    
    /**
     * Null strings remove the contact entries, the key flag becomes false, and both authorization
     * flags are set to false.
     */
    public void deleteSavedContact() {
        this.saveContactData(null, null, null);
        this.saveContactAuthorizations(null);
    }
    
}
