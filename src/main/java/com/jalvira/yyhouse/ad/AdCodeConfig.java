package com.jalvira.yyhouse.ad;

/**
 * The CSJ ad ids; placeholders until the real ones are given.
 */
public class AdCodeConfig {

    public static String getAppId() {
        return "CSJ_APP_ID";
    }

    public static String getSplashCodeId() {
        return "CSJ_SPLASH_CODE_ID";
    }
}
