package com.jalverex.sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.jalverex.sdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "chat";
  public static final long VERSION_CODE = 5400L;
  public static final String VERSION_NAME = "3.24.0x";
  // Fields from default config.
  public static final boolean hasWebRTC = false;
}
