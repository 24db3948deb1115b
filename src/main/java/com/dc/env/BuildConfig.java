package com.dc.env;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dc.gok.google";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "bqttmb618k20ks70tttg";
  public static final int VERSION_CODE = 83044;
  public static final String VERSION_NAME = "0.8.30.43";
}
