package com.example.nodus;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.example.nodus.demo";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "demo";
  public static final int VERSION_CODE = 29;
  public static final String VERSION_NAME = "2.8.0-DEMO";
  public static final boolean IS_DEMO = true;
  public static final long BUILD_TIME = 1785231986756L;
}
