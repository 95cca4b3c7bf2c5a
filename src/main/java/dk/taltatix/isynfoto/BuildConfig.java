package dk.taltatix.isynfoto;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "dk.taltatix.isynfoto";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "3.09091100";
    public static final int VERSION_CODE = 309091100;
}
