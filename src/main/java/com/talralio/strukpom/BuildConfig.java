package com.talralio.strukpom;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.talralio.strukpom";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.14.4";
  public static final int VERSION_CODE = 184;
}
