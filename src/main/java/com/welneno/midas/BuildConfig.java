package com.welneno.midas;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.welneno.midas.br88";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "operator_br88";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "1.0.13";
  public static final String DOWNLOAD_APP_PATH = "http://downloads.example/internal/android";
  public static final String CMS_URL = "https://cms.example";
  public static final String MOBILE_USER_AGENT = "Br88MobileA/1.0";
  public static final String NEW_DOWNLOAD_APP_PATH = "apps/android";
  public static final String OPERATOR_ID = "br88";
}
