package com.belveto.safetospend;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.belveto.safetospend";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.2.15";
    public static final int VERSION_CODE = 135;
    public static final boolean DEBUG = false;
}
