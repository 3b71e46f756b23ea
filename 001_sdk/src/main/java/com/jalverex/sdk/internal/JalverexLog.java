/*
 * Gates Android log output behind a global on/off switch and a numeric level, and prefixes each
 * written message with the calling thread's id. Each tagged method checks the flags, then prepends
 * the thread prefix and writes at the matching Log priority, while the one-argument overloads call
 * them with the fixed tag "JalverexSDK".
 */
package com.jalverex.sdk.internal;

import android.util.Log;

public class JalverexLog {
	
	public static final int JALVEREX_LOG_LEVEL_INFO = 1;
	public static final int JALVEREX_LOG_LEVEL_WARNING = 2;
	public static final int JALVEREX_LOG_LEVEL_ERROR = 3;
	
	private static boolean LOG = true;
	/**
	 * The level checks use sLogLevel >= constant, so 3 lets info (1), warning (2) and error (3)
	 * through, while setting 1 leaves only info messages.
	 */
	private static int sLogLevel = JALVEREX_LOG_LEVEL_ERROR; // default to logging everything
	private static boolean DEBUG = false; // debug output is off
	
	// log level setup
	
	public static void setLogLevel(int LogLevel) {
		sLogLevel = LogLevel;
	}
	
	public static void setLOG(boolean lOG) {
		LOG = lOG;
	}
	
	// debug
	
	public static void VDLog(String tag, String msg) {
		// Debug output depends on LOG and DEBUG only, not on sLogLevel.
		if (LOG && DEBUG) {
			long threadID = Thread.currentThread().getId();
			// Thread id 1 is labelled [MAIN] and any other thread shows its numeric id, e.g. id 12
			// turns "msg" into "[12] msg".
			if (threadID == 1)
				msg = "[MAIN] " + msg;
			else
				msg = "[" + threadID + "] " + msg;
			Log.d(tag, msg);
		}
	}
	
	// info
	
	public static void VILog(String tag, String msg) {
		if (LOG && sLogLevel >= JALVEREX_LOG_LEVEL_INFO) {
			long threadID = Thread.currentThread().getId();
			if (threadID == 1)
				msg = "[MAIN] " + msg;
			else
				msg = "[" + threadID + "] " + msg;
			Log.i(tag, msg);
		}
	}
	
	// warning
	
	public static void VWLog(String tag, String msg) {
		if (LOG && sLogLevel >= JALVEREX_LOG_LEVEL_WARNING) {
			long threadID = Thread.currentThread().getId();
			if (threadID == 1)
				msg = "[MAIN] " + msg;
			else
				msg = "[" + threadID + "] " + msg;
			Log.w(tag, msg);
		}
	}
	
	// error
	
	public static void VELog(String tag, String msg) {
		if (LOG && sLogLevel >= JALVEREX_LOG_LEVEL_ERROR) {
			long threadID = Thread.currentThread().getId();
			if (threadID == 1)
				msg = "[MAIN] " + msg;
			else
				msg = "[" + threadID + "] " + msg;
			Log.e(tag, msg);
		}
	}
	
	// public utility method
	
	public static void VDLog(String msg) {
		JalverexLog.VDLog("JalverexSDK", msg);
	}
	
	public static void VILog(String msg) {
		JalverexLog.VILog("JalverexSDK", msg);
	}
	
	public static void VWLog(String msg) {
		JalverexLog.VWLog("JalverexSDK", msg);
	}
	
	public static void VELog(String msg) {
		JalverexLog.VELog("JalverexSDK", msg);
	}
}
