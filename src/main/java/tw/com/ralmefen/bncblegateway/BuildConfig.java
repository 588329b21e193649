package tw.com.ralmefen.bncblegateway;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "tw.com.bltc.ebeeapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "p2p";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "1.6";
  // Fields from the variant
  public static final boolean p2p = true;
}
