package com.sellerel.mscriptslibrary;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  @Deprecated
  public static final String APPLICATION_ID = "com.sellerel.mscriptslibrary";
  public static final String BUILD_TYPE = "prodFlybuy";
  public static final String FLAVOR = "albertsons";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "2.0.1";
  public static final String LIBRARY_PACKAGE_NAME = "com.sellerel.mscriptslibrary";
}
