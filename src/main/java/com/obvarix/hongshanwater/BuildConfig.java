package com.obvarix.hongshanwater;

/**
 * Generated class from build. Should not be modified.
 */
public final class BuildConfig {

    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.obvarix.fourpingshiyan";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "1.1.0";
    public static final int VERSION_CODE = 8;

}
