package com.britenia.zlzp.streaming;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.britenia.zlzp.streaming";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 442;
    public static final String VERSION_NAME = "1.0.442";
    // Fields from build type: release
    public static final boolean DEBUG = false;
    // Fields from default config.
    public static final boolean DEBUG_PLUGIN = false;

    public static final String BUILD_DATE_TIME = "Wed Jul 15 15:37:31 CST 2020";
}
