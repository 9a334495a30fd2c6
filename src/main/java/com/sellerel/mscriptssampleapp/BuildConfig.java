package com.sellerel.mscriptssampleapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.albertsons.android";
  public static final String BUILD_TYPE = "prodFlybuy";
  public static final String FLAVOR = "albertsons";
  public static final int VERSION_CODE = 134;
  public static final String VERSION_NAME = "7.4.1700";
}
