package com.jalverex.sdk.internal;

public class JalverexInternalValues {
	
	// logging interval for the chat side tab
	public static final int JalverexSideTabLoggingIntervalMillis = 2 * 60 * 1000; // 2 minutes
	
	//
	// Android API (eg. API Level 9 = Gingerbread)
	////////////////////////////////////////////////////////////////////////////
	
	public static final int JalverexAndroidLevelGingerBread         = 9;
	public static final int JalverexAndroidLevelHoneyComb           = 11;
	public static final int JalverexAndroidLevelIceCreamSandwich    = 14;
	public static final int JalverexAndroidLevelKitKat              = 19;
	public static final int JalverexAndroidLevelLollipop            = 21;

}
