package lantevik.single.radio;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.streamapp";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 21;
  public static final String VERSION_NAME = "2.2.1";
  public static final String ENC_KEY = "ENC_KEY_PLACEHOLDER";
  
}
