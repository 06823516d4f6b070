package com.rs.eservice.mobile.epmandroid;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.asw.eservice.mobile.ASWePM";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prd";
  public static final int VERSION_CODE = 33;
  public static final String VERSION_NAME = "1.3.2";
  public static final long TIMESTAMP = 1640320168269L;
}
