package com.pelbefen.expenses;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pelbefen.expenses";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "expenses";
  public static final int VERSION_CODE = 90;
  public static final String VERSION_NAME = "4.3.5";
  // Fields from build type: release
  public static final String CALLBACK_SCHEMA = "oauth-swift-bw-expenses";
}
