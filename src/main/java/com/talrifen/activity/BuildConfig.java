package com.talrifen.activity;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.talrifen.maximobileapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "store";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.1";
  public static final boolean INFOTEXT = true;
  public static final String FLURRYKEY = "YOUR_FLURRY_API_KEY";
}
