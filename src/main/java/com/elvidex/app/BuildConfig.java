package com.elvidex.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.elvidex.app";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "1.0.261111";
    public static final int VERSION_CODE = 26111110;
}
