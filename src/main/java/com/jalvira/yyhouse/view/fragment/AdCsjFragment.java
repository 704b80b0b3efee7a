/*
 * Shows a splash ad in a container and sends the host IntroActivity to its main screen once the ad
 * ends, fails or takes too long. Two limits bound the wait: a 2000 ms message on timeoutHandler
 * and the 2000 ms timeout given to loadSplashAd. Any load callback sets adFinished, which turns
 * the local message into a no-op. If the fragment stops, as when the ad takes the user away, the
 * next resume goes straight to main.
 */
package com.jalvira.yyhouse.view.fragment;

import android.os.Bundle;
import android.os.Message;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.youyu.yyad.nativead.BaseFragment;
import com.jalvira.yyhouse.R;
import com.jalvira.yyhouse.ad.AdCodeConfig;
import com.jalvira.yyhouse.ad.AdManagerHolder;
import com.jalvira.yyhouse.ad.MessageHandler;
import com.jalvira.yyhouse.view.activity.IntroActivity;

public class AdCsjFragment extends BaseFragment implements MessageHandler.MessageCallback {
    // 广告加载超时消息
    private static final int MSG_AD_TIMEOUT = 1;

    private FrameLayout splashContainer;
    private TTAdNative adNative;
    /**
     * Delivers its messages back to handleMsg through the MessageCallback this fragment
     * implements.
     */
    private final MessageHandler timeoutHandler = new MessageHandler(this);
    /**
     * Set by every load callback so the pending timeout message no longer jumps.
     */
    private boolean adFinished;
    /**
     * Becomes true in onStop and is never cleared, so every later resume leaves for main.
     */
    private boolean hasStopped;

    public AdCsjFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_ad_csj, container, false);
        splashContainer = view.findViewById(R.id.splash_container);
        adNative = AdManagerHolder.get(getContext()).createAdNative(getContext());
        // Armed before loading so that a load which never calls back still leaves the splash after
        // 2000 ms.
        timeoutHandler.sendEmptyMessageDelayed(MSG_AD_TIMEOUT, 2000L);
        loadSplashAd();
        return view;
    }

    @Override
    public void onResume() {
        if (hasStopped) {
            // Clears the timeout message first so it can't trigger a second jump.
            timeoutHandler.removeCallbacksAndMessages(null);
            jumpToMain();
        }
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        hasStopped = true;
    }


    private void loadSplashAd() {
        // Requests the ad at 1080x1920 and lets a click open deep links.
        final AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(AdCodeConfig.getSplashCodeId())
                .setSupportDeepLink(true)
                .setImageAcceptedSize(1080, 1920)
                .build();
        adNative.loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {
            @Override
            @MainThread
            public void onError(int code, String message) {
                Log.d("SplashActivity", message);
                adFinished = true;
                reportSplashStatus(message);
                jumpToMain();
            }

            @Override
            @MainThread
            public void onTimeout() {
                adFinished = true;
                reportSplashStatus("开屏广告加载超时");
                jumpToMain();
            }

            @Override
            @MainThread
            public void onSplashAdLoad(TTSplashAd ad) {
                Log.d("SplashActivity", "开屏广告请求成功");
                adFinished = true;
                // A loaded ad cancels the local timeout; from here on, the ad's own skip and
                // countdown callbacks end the splash. A load without an ad goes straight to main.
                timeoutHandler.removeCallbacksAndMessages(null);
                if (ad == null) {
                    jumpToMain();
                    return;
                }

                final View splashView = ad.getSplashView();
                splashContainer.removeAllViews();
                splashContainer.addView(splashView);
                ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                        Log.d("SplashActivity", "onAdClicked");
                        reportSplashStatus("开屏广告点击");
                    }

                    @Override
                    public void onAdShow(View view, int type) {
                        Log.d("SplashActivity", "onAdShow");
                        reportSplashStatus("开屏广告展示");
                    }

                    @Override
                    public void onAdSkip() {
                        Log.d("SplashActivity", "onAdSkip");
                        reportSplashStatus("开屏广告跳过");
                        jumpToMain();
                    }

                    @Override
                    public void onAdTimeOver() {
                        Log.d("SplashActivity", "onAdTimeOver");
                        reportSplashStatus("开屏广告倒计时结束");
                        jumpToMain();
                    }
                });
            }
        }, 2000);


    }

    /**
     * Assumes the host is IntroActivity, since any other host makes the cast throw. A detached
     * fragment has no activity, and then nothing happens.
     */
    private void jumpToMain() {
        IntroActivity activity = (IntroActivity) getActivity();
        if (activity != null) {
            activity.gotoMain("", false);
        }
    }

    @Override
    public void handleMsg(Message msg) {
        // Acts only while no load callback has arrived.
        if (msg.what == MSG_AD_TIMEOUT && !adFinished) {
            reportSplashStatus("广告已超时，跳到主页面");
            jumpToMain();
        }
    }

    private void reportSplashStatus(String name) {
    }
}
