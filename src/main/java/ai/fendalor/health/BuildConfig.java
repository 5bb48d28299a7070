package ai.fendalor.health;

public final class BuildConfig {
  public static final String APPLICATION_ID = "ai.fendalor.health";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "beta";
  public static final int VERSION_CODE = 23;
  public static final String VERSION_NAME = "1.1.8";
  public static final String CHANNEL = "beta";
  public static final boolean DEBUG = false;
}
