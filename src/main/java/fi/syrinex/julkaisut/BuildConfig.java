package fi.syrinex.julkaisut;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "fi.syrinex.kuule";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2021110140;
  public static final String VERSION_NAME = "202111.14";
}
