package com.galsavia.waterpower;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.galsavia.waterpower";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.9.22";
    public static final int VERSION_CODE = 124;
}
