/*
 * Keeps SDK settings in three layers: remote and local in-memory string maps, per-language remote
 * strings, and values persisted in one private SharedPreferences file. Typed getters look up a key
 * in the remote map first, then in the local map, then fall back to the caller's default, parsing
 * the string on the way. Persistent reads and writes work only after setSharedApplication has
 * supplied an Application. Before that, reads return defaults or null, plain writes are skipped,
 * and resets of the two visitor identifiers are deferred. Some writes run on a background queue
 * owned by the single instance, and the identifiers and the saved contact are built on these
 * persistence helpers.
 */
package com.jalverex.sdk.internal;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.jalverex.sdk.JalverexContact;
import com.jalverex.sdk.JalverexUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class JalverexConfigurationManager {

    /**
     * Keys into the configuration maps; remote and local maps share these names, so a remote entry
     * under the same key takes priority over the local one.
     */
    public static String JalverexSDK_ConfigurationApiBaseURL = "baseURL";
    public static String JalverexSDK_ConfigurationContactColor = "contactColor";
    public static String JalverexSDK_ConfigurationMediaURL = "mediaHook";
    public static String JalverexSDK_ConfigurationAgentAvailiability = "agentAvailability";
    public static String JalverexSDK_ConfigurationPendingChat = "resume";
    public static String JalverexSDK_ConfigurationPushToken = "local.pushToken";
    public static String JalverexSDK_ConfigurationOpenChat = "JalverexSDK_local.openChat";
    public static String JalverexSDK_ConfigurationDissuasionTime = "timeout";
    public static String JalverexSDK_ConfigurationPushNotifications = "push_notifications";
    public static String JalverexSDK_ConfigurationDissuasionTimeNew = "dissuasionTimeout";
    public static String JalverexSDK_ConfigurationTransferFailureTimeout = "transferFailureTimeout";
    public static String JalverexSDK_ConfigurationAutoStartMedia = "autoStart";
    public static String JalverexSDK_ConfigurationMediaChat = "chat";
    public static String JalverexSDK_ConfigurationMediaAudio = "audio";
    public static String JalverexSDK_ConfigurationMediaVideo = "video";

    /**
     * SharedPreferences keys under which saveContactData persists the contact and from which
     * getSavedContact reads it back.
     */
    final private static String JalverexSDK_ContactPassword = "com.jalverex.sdk.contactPW";
    final private static String JalverexSDK_ContactKey = "com.jalverex.sdk.contactKY";
    final private static String JalverexSDK_ContactHost = "com.jalverex.sdk.contactHost";
    final private static String JalverexSDK_ContactWantKey = "com.jalverex.sdk.contactWantK";
    final private static String JalverexSDK_ContactStartDate = "com.jalverex.sdk.contactStartDate";
    final private static String JalverexSDK_ContactConversationID = "com.jalverex.sdk.contactConversationID";
    final private static String JalverexSDK_ContactOriginalVVCU = "com.jalverex.sdk.contactOriginalVVCU";
    final private static String JalverexSDK_ContactCustomerExternalId = "com.jalverex.sdk.contactCustExtId";
    final private static String JalverexSDK_CustomerTokenExternalId = "com.jalverex.sdk.customertoken.extID";
    /**
     * Also the keys of the map built by getContactAuthorizations, and the two flags set to false
     * when saveContactAuthorizations gets null.
     */
    public static String JalverexSDK_Contact_ScreenAuth = "com.jalverex.sdk.contactScreenAuth";
    public static String JalverexSDK_Contact_LocationAuth = "com.jalverex.sdk.contactLocationAuth";

    public String overridenLanguage = null;
    public boolean devSetsCustomChatHeaderImage;
    public Bitmap customChatHeaderImage;
    public int pendingChatHeaderResId = 0; // default
    /**
     * Created lazily by manager() and cleared by stop(), after which the next manager() call
     * builds a fresh instance with empty maps.
     */
    private static JalverexConfigurationManager sInstance = null;

    private Application mSharedApplication;
    /**
     * Each map is guarded by synchronizing on the map itself, and no method holds two of these
     * locks at once.
     */
    private final Map<String, String> localConfiguration = new HashMap<String, String>();
    private final Map<String, String> remoteConfiguration = new HashMap<String, String>();
    private final Map<String, String> remoteMediaConfiguration = new HashMap<String, String>();
    /**
     * Language code mapped to that language's string key to value table.
     */
    private final Map<String, HashMap<String, String>> remoteStrings = new HashMap<String, HashMap<String, String>>();
    public boolean disableBackgroundCheckForAttachment = false;

    /**
     * Queue for stop() and for the asynchronous writes of saveLong, saveInt, removeValue and
     * saveBoolean.
     */
    private JalverexBackgroundQueue backgroundQueue;

    /**
     * Private so that instances are made only through manager().
     */
    private JalverexConfigurationManager() {

    }

    /**
     * Synchronized on the class, so concurrent first calls create one instance, and init has run
     * before any caller gets it.
     */
    public static synchronized JalverexConfigurationManager manager() {
        if (sInstance == null) {
            sInstance = new JalverexConfigurationManager();
            sInstance.init();
        }

        return sInstance;
    }

    /**
     * Sets fields through sInstance rather than this, so it relies on manager() assigning
     * sInstance before calling it.
     */
    public void init() {
        sInstance.backgroundQueue = new JalverexBackgroundQueue("Configuration Queue");
        loadDefaultConfiguration(true);
    }

    /**
     * The clearing runs as a task on the configuration queue, not at once, so the instance stays
     * reachable until that task runs.
     */
    public void stop() {
        JalverexUtils.dispatch_async(new Runnable() {
            @Override
            public void run() {
                JalverexConfigurationManager.manager().setSharedApplication(null);
                sInstance = null;
            }
        }, backgroundQueue);
    }

    public Application getSharedApplication() {
        return this.mSharedApplication;
    }

    public void setSharedApplication(Application sharedApplication) {
        JalverexLog.VDLog("Setting shared application to " + sharedApplication);
        this.mSharedApplication = sharedApplication;
    }

    /**
     * With force false the base URL is added only when the local map is empty; with force true it
     * is overwritten and other local keys are kept.
     */
    public void loadDefaultConfiguration(boolean force) {

        synchronized (localConfiguration) {

            if (localConfiguration.size() == 0 || force) {

                localConfiguration.put(JalverexSDK_ConfigurationApiBaseURL,
                        "https://www.jalverex.com");

            }

        }

    }

    public boolean _usesCustomChatViewHeaderImage() {
        return devSetsCustomChatHeaderImage;
    }

    public Bitmap _getChatHeaderCustomImage() {
        return customChatHeaderImage;
    }

    public void saveLocalConfigurationString(String key, String value) {

        synchronized (localConfiguration) {
            localConfiguration.put(key, value);
        }

    }

    /**
     * Reads only the local map, ignoring remote overrides; a key stored with a null value also
     * yields the default.
     */
    public String getLocalConfigurationString(String key, String defaultValue) {

        String returnValue;

        synchronized (localConfiguration) {

            String v = localConfiguration.get(key);

            if (v != null) {
                returnValue = v;
            } else {
                returnValue = defaultValue;
            }

        }

        return returnValue;

    }

    public void saveRemoteConfigurationString(String key, String value) {

        synchronized (remoteConfiguration) {

            remoteConfiguration.put(key, value);

        }

    }

    /**
     * Null keys are ignored, while a null value is stored as is.
     */
    public void saveRemoteMediaConfiguration(String key, String value) {
        if (key == null) return;

        synchronized (remoteMediaConfiguration) {
            remoteMediaConfiguration.put(key, value);
        }
    }

    public String getRemoteMediaConfiguration(String media) {
        synchronized (remoteMediaConfiguration) {
            return remoteMediaConfiguration.get(media);
        }
    }

    /**
     * Example: remote "30" and local "60" give "30"; local "60" alone gives "60"; neither gives
     * the default. A remote entry holding null counts as absent and falls through to the local
     * map.
     */
    public String getConfigurationString(String key, String defaultValue) {

        String returnValue = null;

        synchronized (remoteConfiguration) {

            returnValue = remoteConfiguration.get(key);
            if (returnValue != null) {
                return returnValue;
            }

        }

        synchronized (localConfiguration) {

            returnValue = localConfiguration.get(key);
            if (returnValue != null) {
                return returnValue;
            }

            return defaultValue;

        }

    }

    /**
     * A remote value that fails to parse yields the default, not the local value: remote "abc"
     * with local "5" returns the default.
     */
    public int getConfigurationInt(String key, int defaultValue) {

        String returnValue = null;

        synchronized (remoteConfiguration) {

            returnValue = remoteConfiguration.get(key);

            if (returnValue != null) {
                return parseIntSafe(returnValue, defaultValue);
            }

        }

        synchronized (localConfiguration) {

            returnValue = localConfiguration.get(key);

        }

        return parseIntSafe(returnValue, defaultValue);

    }

    /**
     * Boolean.parseBoolean is true only for "true" in any case, so a remote "yes" returns false
     * instead of falling back to the local value or the default.
     */
    public boolean getConfigurationBoolean(String key, boolean defaultValue) {

        String returnValue = null;

        synchronized (remoteConfiguration) {

            returnValue = remoteConfiguration.get(key);

            if (returnValue != null) {
                return parseBooleanSafe(returnValue, defaultValue);
            }

        }

        synchronized (localConfiguration) {

            returnValue = localConfiguration.get(key);

        }

        return parseBooleanSafe(returnValue, defaultValue);

    }

    /**
     * As with ints, an unparsable remote value returns the default and does not consult the local
     * map.
     */
    public float getConfigurationFloat(String key, float defaultValue) {

        String returnValue = null;

        synchronized (remoteConfiguration) {

            returnValue = remoteConfiguration.get(key);

            if (returnValue != null) {
                return parseFloatSafe(returnValue, defaultValue);
            }

        }

        synchronized (localConfiguration) {

            returnValue = localConfiguration.get(key);

        }

        return parseFloatSafe(returnValue, defaultValue);

    }

    public void setContactColor(String color) {
        saveLocalConfigurationString(JalverexSDK_ConfigurationContactColor, color);
    }

    /**
     * Reads only the local map, unlike getColor, which also checks remote overrides.
     */
    public String getContactColor() {
        return getLocalConfigurationString(JalverexSDK_ConfigurationContactColor, null);
    }

    public int getColor(String colorKey) {
        return getColor(colorKey, null);
    }

    /**
     * Looks the key up remote, then local, then default, and adds a leading "#": "FF0000" becomes
     * "#FF0000". Returns 0 when no value is found or Color.parseColor throws.
     */
    public int getColor(String colorKey, String defaultValue) {

        String color = getConfigurationString(colorKey, defaultValue);
        int val = 0;

        if (color != null) {

            if (!color.startsWith("#")) {
                color = "#" + color;
            }

            try {
                val = Color.parseColor(color);
            } catch (Exception e) {
                // ignore
            }

        }

        return val;

    }

    /**
     * Example: "12" gives 12, while "12.5", "" or a value past the int range gives the default.
     */
    private int parseIntSafe(String string, int defaultValue) {

        if (string == null) {
            return defaultValue;
        } else {
            int val;
            try {
                val = Integer.parseInt(string);
            } catch (Exception e) {
                val = defaultValue;
            }

            return val;

        }

    }

    private boolean parseBooleanSafe(String string, boolean defaultValue) {

        if (string == null) {
            return defaultValue;
        } else {
            boolean val;
            try {
                val = Boolean.parseBoolean(string);
            } catch (Exception e) {
                val = defaultValue;
            }

            return val;

        }

    }

    /**
     * Example: "1.5" gives 1.5f, while "abc" gives the default.
     */
    private float parseFloatSafe(String string, float defaultValue) {

        if (string == null) {
            return defaultValue;
        } else {
            float val;
            try {
                val = Float.parseFloat(string);
            } catch (Exception e) {
                val = defaultValue;
            }

            return val;

        }

    }

    /**
     * Returns null until an Application has been set; each call asks the application context for
     * the file again.
     */
    private SharedPreferences getPreferences() {

        if (mSharedApplication != null) {

            Context context = mSharedApplication.getApplicationContext();

            if (context != null) {

                SharedPreferences preferences = context.getSharedPreferences(
                        "JalverexSharedPreferences", Context.MODE_PRIVATE);

                return preferences;

            }

        }

        return null;

    }

    /**
     * apply() writes to disk in the background and returns at once, while commit() blocks until
     * written. A null string removes the key, as SharedPreferences treats a null value like
     * remove.
     */
    private void _saveString(String str, String savedValueKey, boolean asynchronous) {

        if (getPreferences() == null) return;

        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(savedValueKey, str);
        if (asynchronous) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    /**
     * Defaults to the non-blocking apply().
     */
    public void saveString(final String str, final String savedValueKey) {
        saveString(str, savedValueKey, true);
    }

    public void saveString(final String str, final String savedValueKey, boolean asynchronous) {
        _saveString(str, savedValueKey, asynchronous);
    }


    /**
     * Queued on the configuration queue and committed there, so the value may not be readable
     * right after this returns.
     */
    public void saveLong(final long l, final String savedValueKey) {

        JalverexUtils.dispatch_async(new Runnable() {

            @Override
            public void run() {

                if (getPreferences() == null) return;

                SharedPreferences.Editor editor = getPreferences().edit();
                editor.putLong(savedValueKey, l);
                editor.commit();

            }

        }, backgroundQueue);

    }

    /**
     * Synchronous removal lets a caller rely on the key being gone as soon as this returns.
     */
    public void removeValue(final String savedValueKey, boolean asynchronous) {

        if (asynchronous) {
            JalverexUtils.dispatch_async(new Runnable() {

                @Override
                public void run() {
                    _removeValue(savedValueKey);
                }

            }, backgroundQueue);
        } else {
            _removeValue(savedValueKey);
        }
    }

    private void _removeValue(String savedValueKey) {

        if (getPreferences() == null) return;

        SharedPreferences.Editor editor = getPreferences().edit();
        editor.remove(savedValueKey);
        editor.commit();
    }

    public void saveBoolean(final boolean b, final String savedValueKey) {
        saveBoolean(b, savedValueKey, true);
    }

    /**
     * Asynchronous mode queues the commit on the configuration queue; synchronous mode commits on
     * the calling thread.
     */
    public void saveBoolean(final boolean b, final String savedValueKey, boolean asynchronous) {
        if (asynchronous) {
            JalverexUtils.dispatch_async(new Runnable() {

                @Override
                public void run() {
                    _saveBoolean(b, savedValueKey);

                }

            }, backgroundQueue);
        } else {
            _saveBoolean(b, savedValueKey);
        }
    }

    private void _saveBoolean(boolean b, String savedValueKey) {

        if (getPreferences() == null) return;

        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(savedValueKey, b);
        editor.commit();
    }


    public void saveInt(final int i, final String savedValueKey) {
        JalverexUtils.dispatch_async(new Runnable() {

            @Override
            public void run() {

                if (getPreferences() == null) return;

                SharedPreferences.Editor editor = getPreferences().edit();
                editor.putInt(savedValueKey, i);
                editor.commit();

            }

        }, backgroundQueue);

    }

    /**
     * Reads the persisted preferences, not the configuration maps.
     */
    public String getString(String name) {
        return getString(name, null);
    }

    /**
     * Creates the language's table on its first string; a later value for the same key replaces
     * the earlier one.
     */
    public void setRemoteString(String languageShort, String stringKey, String stringValue) {

        JalverexLog.VDLog("Language " + languageShort + " - " + stringKey + " - " + stringValue);
        synchronized (remoteStrings) {

            HashMap<String, String> langStrings = remoteStrings.get(languageShort);

            if (langStrings == null) langStrings = new HashMap<String, String>();

            langStrings.put(stringKey, stringValue);

            remoteStrings.put(languageShort, langStrings);

        }


    }

    /**
     * Returns the stored table itself, so changes made by the caller show up in later lookups;
     * null for a language with no strings.
     */
    public HashMap<String, String> getLangStrings(String lang) {
        synchronized (remoteStrings) {
            if (remoteStrings != null) {
                return remoteStrings.get(lang);
            } else return null;
        }
    }

    public String getString(String key, String defValue) {

        SharedPreferences prefs = getPreferences();
        if (prefs == null) return defValue;

        return prefs.getString(key, defValue);
    }

    public int getInt(String key, int defValue) {

        SharedPreferences prefs = getPreferences();
        if (prefs == null) return defValue;

        return prefs.getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {

        SharedPreferences prefs = getPreferences();
        if (prefs == null) return defValue;

        return prefs.getLong(key, defValue);
    }

    /**
     * Missing keys and an unset Application both read as false.
     */
    public boolean getBoolean(String key) {

        SharedPreferences prefs = getPreferences();
        if (prefs == null) return false;

        return prefs.getBoolean(key, false);

    }

    /**
     * Set by resetVVCU when preferences are unavailable and consumed by the next getVVCU that
     * finds them.
     */
    private boolean shoudlResetVVCUBeforeUsage = false;

    /**
     * Returns null while no Application is set. Otherwise it creates a random UUID on first use
     * and saves it with commit(), so the same identifier is returned across launches until
     * resetVVCU.
     */
    public String getVVCU() {

        if (getPreferences() == null)
            return null;

        if (shoudlResetVVCUBeforeUsage) {
            resetVVCU();
            shoudlResetVVCUBeforeUsage = false;
        }

        // load the VVCU
        String vvcu = getPreferences().getString("vvc-u", null);

        // check if any
        if (vvcu == null) {

            // generate a vvcu and store it to keep it permanent
            vvcu = JalverexUtils.getRandomUUID();
            // save
            saveString(vvcu, "vvc-u", false);

            JalverexLog.VDLog("created new vvcu " + vvcu);

        }

        return vvcu;
    }

    public void resetVVCU() {
        JalverexLog.VDLog("resetVVCU() called");
        if (getPreferences() == null) {
            JalverexLog.VDLog("resetVVCU() called - not ready, scheduled for deletion");
            shoudlResetVVCUBeforeUsage = true;
            return;
        }
        // Storing null removes the key, so the next getVVCU generates a new identifier.
        saveString(null, "vvc-u", false);
        JalverexLog.VDLog("resetVVCU() called - done");
    }

    private boolean shoudlResetVVCTBeforeUsage = false;

    /**
     * Session token with a sliding 30-minute lifetime: each call either extends a still-valid
     * token or replaces an expired or missing one, then persists the new expiration.
     */
    public String getVVCT() {

        if (getPreferences() == null)
            return null;

        if (shoudlResetVVCTBeforeUsage) {
            resetVVCT();
            shoudlResetVVCTBeforeUsage = false;
        }

        String vvct = null;

        Date now = new Date(System.currentTimeMillis());

        // load the VVCT
        vvct = getPreferences().getString("vvc-t", null);

        // The fallback is now, so a token with no stored expiration gets an expDate equal to now;
        // before() is false for equal times, so it counts as valid and is extended.
        long expTimeMillis = getPreferences().getLong("vvc-t-expiration", now.getTime());

        Date expDate = new Date(expTimeMillis);

        // 30 minutes in milliseconds: 30 × 60 × 1000 = 1,800,000.
        long myAdjustment = 30 * 60 * 1000;

        if (vvct != null && !(expDate.before(now))) {
            // still valid: extend the expiration to 30 minutes from now
            long myNewExpiration = expDate.getTime() - now.getTime();
            // Example: expiration 10 minutes ahead leaves 600,000 ms, the difference is 1,200,000,
            // and the new expiration becomes now + 1,800,000; the result is now plus 30 minutes
            // whatever the remaining time.
            long myDiff = myAdjustment - myNewExpiration;
            expDate.setTime(expDate.getTime() + (myDiff));
        } else {

            // generate a new vvct valid for 30 minutes
            vvct = JalverexUtils.getRandomUUID();
            // save
            expDate.setTime(now.getTime() + myAdjustment);
            // The token is written with apply() while its expiration goes through the queue, so
            // the two writes finish independently.
            saveString(vvct, "vvc-t");

            JalverexLog.VDLog("generated new vvct " + vvct);

        }

        // always update expiration
        saveLong(expDate.getTime(), "vvc-t-expiration");

        return vvct;

    }

    public void resetVVCT() {
        JalverexLog.VDLog("resetVVCT() called");
        if (getPreferences() == null) {
            JalverexLog.VDLog("resetVVCT() called - not ready, scheduled for deletion");
            shoudlResetVVCTBeforeUsage = true;
            return;
        }
        saveString(null, "vvc-t", false);
        // Both removals are synchronous, so the next getVVCT finds no token and generates a new
        // one.
        removeValue("vvc-t-expiration", false);
        JalverexLog.VDLog("resetVVCT() called - done");
    }

    public void saveCustomerTokenExternalId(String cExtId) {
        saveString(cExtId, JalverexSDK_CustomerTokenExternalId);
    }

    public String getCustomerTokenExternalId() {
        return getString(JalverexSDK_CustomerTokenExternalId);
    }

    public void resetCustomerTokenExternalId() {
        saveCustomerTokenExternalId(null);
    }

    public void saveContactID(String pw) {
        saveString(pw, JalverexSDK_ContactPassword);
    }

    public void saveContactCustomerExternalId(String externalID) {
        saveString(externalID, JalverexSDK_ContactCustomerExternalId);
    }

    /**
     * The want-key flag records whether a key was given, so a later load can tell a deliberately
     * keyless contact from a lost key. A null start date is stored as 0, which getSavedContact
     * reads as no date, and null strings remove their keys.
     */
    public void saveContactData(String pw, String host, String key,
                                Date startDate, String conversationID, String OriginalVVCU, String customerExntenralId) {

        saveContactID(pw);
        saveString(host, JalverexSDK_ContactHost);
        saveBoolean((key != null), JalverexSDK_ContactWantKey);

        if (startDate != null) {
            saveLong(startDate.getTime(), JalverexSDK_ContactStartDate);
        } else {
            saveLong(0, JalverexSDK_ContactStartDate);
        }

        saveString(conversationID, JalverexSDK_ContactConversationID);
        saveString(OriginalVVCU, JalverexSDK_ContactOriginalVVCU);
        saveContactKey(key);
        saveContactCustomerExternalId(customerExntenralId);
    }

    public void saveContactKey(String key) {
        saveString(key, JalverexSDK_ContactKey);
    }

    public String getContactKey() {
        return getString(JalverexSDK_ContactKey);
    }

    /**
     * With null, both authorization flags are set to false. Otherwise each entry is saved under
     * its own key and its value is unboxed, so values must be non-null; only the two auth constant
     * keys are read back by getContactAuthorizations.
     */
    public void saveContactAuthorizations(HashMap<String, Boolean> allAuthorizations) {

        if (allAuthorizations == null) {
            saveBoolean(false, JalverexSDK_Contact_ScreenAuth);
            saveBoolean(false, JalverexSDK_Contact_LocationAuth);
        } else {
            for (String key : allAuthorizations.keySet()) {
                Boolean val = allAuthorizations.get(key);
                saveBoolean(val.booleanValue(), key);
            }

        }

    }

    public HashMap<String, Boolean> getContactAuthorizations() {

        HashMap<String, Boolean> dict = new HashMap<String, Boolean>();

        dict.put(JalverexSDK_Contact_ScreenAuth, getBoolean(JalverexSDK_Contact_ScreenAuth));
        dict.put(JalverexSDK_Contact_LocationAuth, getBoolean(JalverexSDK_Contact_LocationAuth));

        return dict;

    }

    /**
     * Returns null when a key was saved as wanted but is now missing, or when the id or host is
     * absent. Otherwise it rebuilds the contact with its conversation and original identifier and
     * marks it as resumed.
     */
    public static JalverexContact getSavedContact() {

        JalverexContact contact = null;

        String id = JalverexConfigurationManager.manager().getString(JalverexSDK_ContactPassword, null);
        String host = JalverexConfigurationManager.manager().getString(JalverexSDK_ContactHost, null);
        String key = manager().getContactKey();

        long savedStartDate = JalverexConfigurationManager.manager().getLong(
                JalverexSDK_ContactStartDate, 0);

        Date date = null;

        if (savedStartDate > 0) {
            date = new Date(savedStartDate);
        }

        String savedConversationID = JalverexConfigurationManager.manager().getString(
                JalverexSDK_ContactConversationID, null);

        String savedOriginalVVCU = JalverexConfigurationManager.manager().getString(
                JalverexSDK_ContactOriginalVVCU, null);

        String custExtId = JalverexConfigurationManager.manager().getString(
                JalverexSDK_ContactCustomerExternalId, null);

        boolean wantedKey = JalverexConfigurationManager.manager().getBoolean(
                JalverexSDK_ContactWantKey);

        boolean available = (key != null);

        if (wantedKey && !available) {
            return null;
        }

        if (id != null && host != null) {
            contact = new JalverexContact(id, host, key, date, custExtId);
            contact.conversationID = savedConversationID;
            contact.originalVVCU = savedOriginalVVCU;
            JalverexContactCore cCore = contact;
            cCore._setResumed(true);
        }

        return contact;

    }

    public static String getSavedContactID() {
        return manager().getString(JalverexSDK_ContactPassword, null);
    }

    public static String getSavedContactVVCU() {
        return manager().getString(JalverexSDK_ContactOriginalVVCU, null);
    }

    /**
     * Clears the stored strings, sets want-key false, the start date 0 and both authorizations
     * false; the boolean and long writes are queued, so they may land after this returns.
     */
    public void deleteSavedContact() {
        saveContactData(null, null, null, null, null, null, null);
        saveContactAuthorizations(null);
    }

}
