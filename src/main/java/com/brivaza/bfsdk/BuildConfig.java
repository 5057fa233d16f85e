package com.brivaza.bfsdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.brivaza.bfsdk";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_CODE = "160486802246";
  public static final String VERSION_NAME = "1.0.13";
  public static final String GitHash = "0386361";
}
