package tv.zaltevia.app;

/**
 * 构建时自动生成的配置
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "tv.zaltevia.app";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "production";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.0";
    public static final String SERVER_URL = "https://video.example";
}
