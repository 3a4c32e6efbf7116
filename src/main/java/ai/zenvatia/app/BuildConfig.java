package ai.zenvatia.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ai.zenvatia.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 21700009;
  public static final String VERSION_NAME = "2.16.0";
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = Boolean.parseBoolean("true");
  public static final boolean IS_EDGE_TO_EDGE_ENABLED = Boolean.parseBoolean("true");
  public static final boolean IS_HERMES_ENABLED = Boolean.parseBoolean("true");
  public static final String HEARIT_GIT_COMMIT = "8f99aaf";
  public static final String HEARIT_BUILD_TIME = "2026-09-04T06:11:46.095085729Z";
}
