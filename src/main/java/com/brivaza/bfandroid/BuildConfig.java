package com.brivaza.bfandroid;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.brivaza.worshiplive";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "android";
  public static final int VERSION_CODE = 310301170;
  public static final String VERSION_NAME = "3.1.17";
  public static final String GitHash = "5fb70b8";
  public static final String GitBranch = "HEAD";
  public static final String BuildNumber = "1";
  public static final String SDKGitHash = "0386361";
  public static final String SDKGitBranch = "HEAD";
}
