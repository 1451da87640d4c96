package valnezo.android.widget.worldshade;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "valnezo.android.widget.worldshade";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "6.3.13";
  public static final int VERSION_CODE = 78;
}
