package uk.co.zalnovik.rrfree;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uk.co.zalnovik.rrfree";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "freeProd";
  public static final int VERSION_CODE = 55;
  public static final String VERSION_NAME = "1.622";
  // Field from product flavor: free
  public static final String FLAVOR_version = "free";
  // Field from product flavor: prod
  public static final String FLAVOR_buildtype = "prod";
}
