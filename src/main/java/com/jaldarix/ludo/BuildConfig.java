package com.jaldarix.ludo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jaldarix.ludo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "productionGoogle";
  public static final int VERSION_CODE = 920;
  public static final String VERSION_NAME = "9.20";
  // Field from product flavor: production
  public static final String FLAVOR_mode = "production";
  // Field from product flavor: google
  public static final String FLAVOR_store = "google";
}
