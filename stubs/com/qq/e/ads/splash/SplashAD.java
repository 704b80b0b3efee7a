// Stand-in for the GDT ad SDK's splash ad (the real SDK is not served): on the main looper, an
// empty app or pos id answers onNoAD; else a plain coloured ad view in the container that ticks
// each second of a three-second countdown and is then dismissed, or at once by the skip view.
package com.qq.e.ads.splash;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qq.e.comm.util.AdError;

public class SplashAD {

    private static final long SHOW_TIME = 3000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SplashADListener listener;
    private long remaining = SHOW_TIME;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (remaining <= 0) {
                listener.onADDismissed();
                return;
            }
            listener.onADTick(remaining);
            remaining -= 1000;
            handler.postDelayed(this, 1000);
        }
    };

    public SplashAD(final Activity activity, final ViewGroup container, View skipContainer, String appId,
                    String posId, SplashADListener adListener, int fetchDelay) {
        listener = adListener;
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(posId)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onNoAD(new AdError(4001, "empty app id or pos id"));
                }
            });
            return;
        }
        skipContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.removeCallbacks(tick);
                listener.onADDismissed();
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                TextView ad = new TextView(activity);
                ad.setText("广告");
                ad.setTextColor(Color.WHITE);
                ad.setGravity(Gravity.CENTER);
                ad.setBackgroundColor(Color.rgb(0x39, 0x49, 0xAB));
                ad.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onADClicked();
                    }
                });
                container.addView(ad, new ViewGroup.LayoutParams(-1, -1));
                listener.onADPresent();
                listener.onADExposure();
                tick.run();
            }
        });
    }
}
