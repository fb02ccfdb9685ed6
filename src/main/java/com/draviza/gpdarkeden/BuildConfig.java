package com.draviza.gpdarkeden;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.draviza.mytesttzly.gp";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "bbgTw";
    public static final int VERSION_CODE = 82;
    public static final String VERSION_NAME = "1.0.1";

    // Fields from product flavor: bbgTw
    public static final String FLAVOR_channel = "tw";
    public static final String FLAVOR_sdk = "bbg";
}
