package app.patchwork.radar;

/** Build configuration constants. */
public final class BuildConfig {
    /** Origin of the product's website. */
    public static final String SITE_ORIGIN = "https://schedule-site.example";
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "app.patchwork.radar";
    public static final String VERSION_NAME = "1.0.7";
    public static final int VERSION_CODE = 14;
    public static final String BUILD_TYPE = "release";
}
