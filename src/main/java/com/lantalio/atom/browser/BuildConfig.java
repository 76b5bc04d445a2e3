package com.lantalio.atom.browser;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.lantalio.atom.browser";
    public static final String BUILD_TYPE = "beta";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0-beta";
}
