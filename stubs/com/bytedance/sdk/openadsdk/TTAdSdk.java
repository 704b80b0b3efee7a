// Stand-in for the CSJ ad SDK's entry point (the real SDK is not served): keeps the app id given
// at init and hands out the ad manager.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdSdk {

    private static TTAdManager manager;

    public static void init(Context context, String appId) {
        manager = new TTAdManager(appId);
    }

    public static TTAdManager getAdManager() {
        return manager;
    }
}
