package jp.pelleria;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.co.ex.million_monster";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.27";
  public static final int VERSION_CODE = 934;

  public static final boolean USE_XWALK = false;
}
