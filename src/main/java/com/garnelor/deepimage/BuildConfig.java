package com.garnelor.deepimage;

public final class BuildConfig {
    public static final String  APPLICATION_ID = "com.garnelor.deepimage";
    public static final String  BUILD_TYPE     = "release";
    public static final boolean DEBUG          = false;
    public static final String  VERSION_NAME   = "0.6.1";
    public static final int     VERSION_CODE   = 22;
    public static final String  BASE_URL       = "https://app.example";
    public static final String  BUILD_TIME     = "manual";
}
