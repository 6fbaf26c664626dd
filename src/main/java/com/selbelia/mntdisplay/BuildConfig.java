package com.selbelia.mntdisplay;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.selbelia.mntdisplay";
    public static final String VERSION_NAME = "1.0.0";
    public static final int VERSION_CODE = 5;
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
}
