package com.midefen.apps.nightclock;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.midefen.apps.nightclock";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "2.4";
  public static final int VERSION_CODE = 38;
}
