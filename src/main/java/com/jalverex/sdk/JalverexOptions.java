package com.jalverex.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Used to configure Jalverex SDK, use the {@link Builder} to initialize.
 */
public class JalverexOptions {
    /**
     * All JalverexSDK configuration option keys must be defined here
     */
    public class Keys {
        /** Override server url / base url / private cloud etc..
         * */
        public static final String SERVER_URL = "SERVER_URL";

        /**
         * Wait for returning back a {@link JalverexContact} object on engagement start until customerToken is set.
         *
         * Useful if the Jalverex SDK is started at first app start up,
         * but you don't have (or cannot pass) the customerToken at that time
         * and later will be set using {@link Jalverex#setCustomerToken(String)}
         *
         * Example value:
         * {@link JalverexOptions#WAIT_UNTIL_TOKEN_IS_SET} which equals to 0
         */
        public static final String WAIT_FOR_TOKEN = "WAIT_FOR_TOKEN";

        /**
         * Disables the location feature.
         *
         * Example value:
         * true
         */
        public static final String DISABLE_LOCATION_FEATURE = "DISABLE_LOCATION_FEATURE";

        /**
         * Disables the screenshot feature.
         *
         * Example value:
         * true
         */
        public static final String DISABLE_SCREENSHOT_FEATURE = "DISABLE_SCREENSHOT_FEATURE";

        /**
         * Disables the canned question feature.
         *
         * Example value:
         * true
         */
        public static final String DISABLE_CANNED_QUESTION_FEATURE = "DISABLE_CANNED_QUESTION_FEATURE";

        /**
         * Disables the audio/video feature.
         *
         * Example value:
         * true
         */
        public static final String DISABLE_AUDIO_VIDEO_FEATURE = "DISABLE_AUDIO_VIDEO_FEATURE";

        /**
         * Disables the file transfer feature.
         *
         * Example value:
         * true
         */
        public static final String DISABLE_FILE_TRANSFER_FEATURE = "DISABLE_FILE_TRANSFER_FEATURE";

        /**
         * Disables restoring the chat view after the app was killed.
         *
         * Example value:
         * true
         */
        public static final String DISABLE_CHAT_VIEW_AUTO_RESTORING_ON_APP_KILL = "DISABLE_CHAT_VIEW_AUTO_RESTORING_ON_APP_KILL";

        /**
         * Enable / Disable Jalverex SDK Development Mode.
         *
         * Example value:
         * true
         */
        public static final String ENABLE_DEVELOPER_MODE = "ENABLE_DEVELOPER_MODE";

        /**
         * Enable / Disable floating button.
         *
         * Example value:
         * true
         */
        public static final String BLOCK_SIDE_TAB_BUTTON = "BLOCK_SIDE_TAB_BUTTON";
    }

    /**
     * Giving JalverexOptions.Keys.WAIT_FOR_TOKEN with this value
     * you will postpone the return of a valid {@link JalverexContact} object
     * later when {@link Jalverex#setCustomerToken(String)} is called.
     *
     * Useful in scenario when you don't have a customerToken at app start up,
     * and you want to start Jalverex SDK early.
     */
    public static final Number WAIT_UNTIL_TOKEN_IS_SET = 0;

    /**
     * Values are stored untyped; the typed getters check their type on every read.
     */
    private final Map<String, Object> options = new HashMap<>();

    /**
     * Private, so instances come only from Builder.build().
     */
    private JalverexOptions() {

    }

    /**
     * Returns a boolean for given key.
     * If not found default is false.
     *
     * @param key
     * @return
     */
    public boolean getBoolean(String key) {
        // A missing key and a non-Boolean value both read as false; for example, putString(k,
        // "true") still makes getBoolean(k) false.
        Object value = options.get(key);
        if(value instanceof Boolean) {
            return (boolean)value;
        }
        return false;
    }

    /**
     * Returns a string for given key.
     * If not found default will be returned.
     *
     * @param key
     * @param defaultValue
     * @return
     */
    public String getString(String key, String defaultValue) {
        Object value = options.get(key);
        // A non-String value under the key, or a stored null, yields defaultValue.
        if(value instanceof String) {
            return (String)value;
        }
        return defaultValue;
    }

    /**
     * Returns a number for given key.
     * If not found default will be returned.
     *
     * @param key
     * @param defaultValue
     * @return
     */
    public Number getNumber(String key, Number defaultValue) {
        Object value = options.get(key);
        // Any Number subtype matches; WAIT_UNTIL_TOKEN_IS_SET is an Integer 0, so callers should
        // compare by intValue rather than equals against another type.
        if(value instanceof Number) {
            return (Number)value;
        }
        return defaultValue;
    }

    /**
     * Puts a boolean value in this options object.
     *
     * @param key
     * @param value
     */
    public void putBoolean(String key, boolean value) {
        options.put(key, value);
    }

    /**
     * Puts a string value in this options object.
     *
     * @param key
     * @param value
     */
    public void putString(String key, String value) {
        options.put(key, value);
    }

    /**
     * Puts a number in this options object.
     *
     * @param key
     * @param value
     */
    public void putNumber(String key, Number value) {
        options.put(key, value);
    }

    /**
     * Generic put method
     *
     * @param key
     * @param value
     */
    void put(String key, Object value) {
        // Package-private and untyped, so Builder.build() can copy entries without checking types.
        options.put(key, value);
    }

    /**
     * Check for existing key-value in current options and override with the new one any time
     * this method is called.
     *
     * @param externalOptions
     */
    public void mergeWithAnotherOptionsObject(JalverexOptions externalOptions) {
        if(externalOptions == null) {
            return;
        }
        // Keys from externalOptions win on clash, including null values, which then make the
        // getters return their defaults.
        for(String key : externalOptions.options.keySet()) {
            Object value = externalOptions.options.get(key);
            options.put(key, value);
        }
    }

    /**
     * Used to configure JalverexOptions object.
     */
    public static class Builder {
        /**
         * The builder keeps its own map, so each build() call copies entries into a new options
         * object that later builder puts do not change.
         */
        private Map<String, Object> options;

        public Builder() {
            this.options = new HashMap<>();
        }

        /**
         * Puts a boolean value in this options builder.
         *
         * @param key
         * @param value
         * @return
         */
        public Builder putBoolean(String key, boolean value) {
            this.options.put(key, value);
            return this;
        }

        /**
         * Puts a string value in this options builder.
         *
         * @param key
         * @param value
         * @return
         */
        public Builder putString(String key, String value) {
            this.options.put(key, value);
            return this;
        }

        /**
         * Puts a number in this options builder.
         *
         * @param key
         * @param value
         * @return
         */
        public Builder putNumber(String key, Number value) {
            this.options.put(key, value);
            return this;
        }

        /**
         * Returns a new JalverexOptions instance holding the values put so far.
         *
         * @return {@link JalverexOptions} instance
         */
        public JalverexOptions build() {
            JalverexOptions jalverexOptions = new JalverexOptions();
            for(String key : options.keySet()) {
                Object value = options.get(key);
                jalverexOptions.put(key, value);
            }
            return jalverexOptions;
        }
    }
}
