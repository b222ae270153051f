package com.mirazo.SMSBackupRestore;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mirazo.SMSBackupRestore";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "freeProduction";
  public static final int VERSION_CODE = 1018001;
  public static final String VERSION_NAME = "10.18.001";
}
