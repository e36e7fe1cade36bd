package com.quadania.bob;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.quadania.bob";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "BuildChannelVivo";
    public static final int VERSION_CODE = 1975;
    public static final String VERSION_NAME = "19.7.5";
}
