// Stand-in for the CSJ ad SDK's ad manager (the real SDK is not served).
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.util.Log;

public class TTAdManager {

    private final String appId;

    TTAdManager(String appId) {
        this.appId = appId;
    }

    public void requestPermissionIfNecessary(Context context) {
        Log.d("TTAdSdk", "requestPermissionIfNecessary, appId=" + appId);
    }

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative(context);
    }
}
