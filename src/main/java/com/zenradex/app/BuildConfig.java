package com.zenradex.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.zenradex.jquery";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "jquery";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "1.4.1";
}
