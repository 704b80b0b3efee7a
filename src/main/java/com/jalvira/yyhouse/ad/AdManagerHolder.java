package com.jalvira.yyhouse.ad;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;

public class AdManagerHolder {

    private static boolean sInit;

    /**
     * Initialises the CSJ ad SDK on the first call and returns its ad manager.
     */
    public static TTAdManager get(Context context) {
        if (!sInit) {
            TTAdSdk.init(context.getApplicationContext(), AdCodeConfig.getAppId());
            sInit = true;
        }
        return TTAdSdk.getAdManager();
    }
}
