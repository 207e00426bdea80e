package com.obsalio;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.obsalio";
  public static final String BUILD_TYPE = "release";
  public static final String obsalioSdkVersion = "4.24.0";
  public static final String secShaPre = "SEC_SHA_PRE_PLACEHOLDER";
  public static final String secVTPre = "SEC_VT_PRE_PLACEHOLDER";
}
