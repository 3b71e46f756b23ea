/*
 * Static logging helpers around android.util.Log, each gated first by the global LOG switch and
 * then either by the numeric level in sLogLevel or, for debug output, by developer mode and a tag
 * filter. Every message that passes is prefixed by generateMessage before it reaches Log. The
 * one-argument overloads fix the tag to JalverexSDK, and VDRTCLog adds its own switch for WebRTC
 * debug lines.
 */
package com.jalverex.sdk.internal;

import android.util.Log;

import com.jalverex.sdk.JalverexUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Log class used to manage the logging information
 */
public class JalverexLog {
    /** Level of log */
    public static final int JALVEREX_LOG_LEVEL_INFO = 1;
    public static final int JALVEREX_LOG_LEVEL_WARNING = 2;
    public static final int JALVEREX_LOG_LEVEL_ERROR = 3;

    private static boolean LOG = true;
    /**
     * Defaults to ERROR (3); each V*Log checks sLogLevel >= its own constant, so 3 lets info,
     * warning and error through, while 1 lets only info through.
     */
    private static int sLogLevel = JALVEREX_LOG_LEVEL_ERROR;
    private static boolean DEBUG = false;
    /**
     * Empty fixed-size list, so shouldLog finds no tag to suppress.
     */
    private static List<String> ignoredTags = Arrays.asList();

    public static void setLogLevel(int LogLevel) {
        JalverexLog.sLogLevel = LogLevel;
    }

    public static void setLOG(boolean LOG) {
        JalverexLog.LOG = LOG;
    }

    public static boolean shouldLogWebRTC = true;

    private static boolean shouldLog(String tag){
        return (ignoredTags == null || !JalverexLog.ignoredTags.contains(tag));
    }

    /**
     * Debug output ignores sLogLevel; it needs LOG, developer mode and a tag not in ignoredTags.
     */
    public static void VDLog(String tag, String msg){
        if (LOG
                && JalverexLog.isDevModeEnabled()
                && JalverexLog.shouldLog(tag)){
            msg = JalverexLog.generateMessage(msg);
            Log.d(tag, msg);
        }
    }

    /**
     * Example: on a worker thread with id 42, "ready" becomes "[42] ready"; on the main thread it
     * becomes "[MAIN] ready".
     */
    private static String generateMessage(String msg) {
        if (JalverexUtils.isMainThread()){
            msg = "[MAIN] " + msg;
        } else {
            long threadID = Thread.currentThread().getId();
            msg = "["+ threadID + "] " + msg;
        }
        return msg;
    }

    public static boolean isDevModeEnabled() {
        // DEBUG short-circuits, so JalverexCore is only queried when it is false.
        return DEBUG || (JalverexCore.manager().isStarted() && JalverexCore.manager().getDeveloperMode());
    }

    public static void VILog(String tag, String msg){
        if (LOG
                && (sLogLevel >= JALVEREX_LOG_LEVEL_INFO)){
            msg = JalverexLog.generateMessage(msg);
            Log.i(tag, msg);
        }
    }

    public static void VWLog(String tag, String msg){
        if (LOG
                && (sLogLevel >= JALVEREX_LOG_LEVEL_WARNING)){
            msg = JalverexLog.generateMessage(msg);
            Log.w(tag, msg);
        }
    }

    public static void VELog(String tag, String msg){
        if (LOG && (sLogLevel >= JALVEREX_LOG_LEVEL_ERROR)){
            msg = JalverexLog.generateMessage(msg);
            Log.e(tag, msg);
        }
    }

    /**
     * WebRTC debug lines use their own tag, and shouldLogWebRTC can mute them without affecting
     * other debug output.
     */
    public static void VDRTCLog(String msg){
        if (JalverexLog.shouldLogWebRTC){
            VDLog("JalverexWebRTC", msg);
        }
    }

    public static void VDLog(String msg){
        VDLog("JalverexSDK", msg);
    }

    public static void VILog(String msg){
        VILog("JalverexSDK", msg);
    }

    public static void VWLog(String msg){
        VWLog("JalverexSDK", msg);
    }

    public static void VELog(String msg){
        VELog("JalverexSDK", msg);
    }
}
