package com.mellerel.game;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mellerel.game";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1000053;
  public static final String VERSION_NAME = "1.0.53";
}
