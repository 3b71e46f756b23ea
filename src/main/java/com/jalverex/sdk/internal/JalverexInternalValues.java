/*
 * Holds a fixed interval in milliseconds for other code.
 */
package com.jalverex.sdk.internal;

public class JalverexInternalValues {

    public static final int JalverexSideTabLoggingIntervalMillis = 120000;

}
