package com.fenvabex.game;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "googleNone";
  public static final String FLAVOR_base_version = "google";
  public static final String FLAVOR_objective_store = "none";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.2";
  public static final String APP_SCREEN_ORIENTATION = "landscape";
  public static final String APPLICATION_ID = "com.fenvabex.winterparty";
  public static final long BUILD_TIME = 1568709027492L;
}
