package com.talsafen.offlinebase;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.talsafen.offline";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "offline_erreProduction_new_offline";
    public static final String FLAVOR_type = "offline_erre";
    public static final String FLAVOR_dev = "production_new_offline";
    public static final String RetailId = "";
    public static final boolean IS_DEVELOPER_VER = false;
    public static final boolean IS_TESSERACT_ENABLED = true;
    public static final boolean IS_Y_RETAIL = false;
    public static final boolean IS_Y_RETAIL_S = false;
    public static final boolean IS_LOG = false;
    public static final int VERSION_CODE = 148;
    public static final String VERSION_NAME = "2.1.64";
}
