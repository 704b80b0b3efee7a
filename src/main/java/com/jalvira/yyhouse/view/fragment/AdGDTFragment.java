/*
 * Runs a splash ad through SplashAD and hands control to the host IntroActivity's main screen.
 * Before fetching, it checks four permissions. If any is missing, it requests them and then goes
 * to main without an ad, or goes at once when no app id matches. With all permissions granted it
 * fetches the ad with itself as listener. The listener callbacks, together with onPause and
 * onResume, decide when to leave: a failed load waits out minDisplayTime, and a dismissed ad
 * leaves only while the fragment is in front, using canJump as a two-step flag.
 */
package com.jalvira.yyhouse.view.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;
import com.jalvira.anbui.view.fragment.BaseFragment;
import com.jalvira.yyhouse.R;
import com.jalvira.yyhouse.view.activity.IntroActivity;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

public class AdGDTFragment extends BaseFragment implements SplashADListener {

    // 按此包名选取广告id
    private static final String AGENT_NAME = "com.huishuaka.fangdaipro";

    /**
     * All four are checked in collectMissingPermissions, and any one not granted means no ad is
     * fetched.
     */
    private static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    private SplashAD splashAD;
    private TextView skipView;
    private ImageView splashHolder;

    /**
     * Appends each permission that isn't granted to missingPermissions, keeping the order of
     * REQUIRED_PERMISSIONS.
     */
    private void collectMissingPermissions() {
        for (String permission : REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(getActivity(), permission)
                    != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }
    }

    /**
     * 是否可以进入MainActivity。
     */
    public boolean canJump = false;
    /**
     * Shortest time in ms the splash stays up after a failed load, measured from fetchStartTime.
     */
    private int minDisplayTime = 2 * 1000;
    private long fetchStartTime = 0L;
    /**
     * Bound to the main looper so the delayed jump after a failed load runs on the UI thread;
     * onDestroy clears it.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    List<String> missingPermissions = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        collectMissingPermissions();
        RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.fragment_ad_gdt, container, false);
        ViewGroup splashContainer = rl.findViewById(R.id.splash_container);
        skipView = rl.findViewById(R.id.skip_view);
        splashHolder = rl.findViewById(R.id.splash_holder);

        // Missing permissions mean no ad on this launch. With an app id they are requested first
        // and then main opens; without one, main opens at once.
        if (!missingPermissions.isEmpty()) {
            if (!TextUtils.isEmpty(getAppId())) {
                requestMissingPermissions();
            } else {
                jumpToMain();
            }
        } else {
            // skipView is passed as the skip control, and a fetch delay of 0 is handed to the SDK.
            fetchSplashAd(getActivity(), splashContainer, skipView, getAppId(), getPosId(), this, 0);
        }
        return rl;
    }

    /**
     * 取广告应用id
     */
    private String getAppId() {
        // The switch is on the constant AGENT_NAME, so it always takes the same case, here the
        // third one. A name with no case would give an empty id.
        switch (AGENT_NAME) {
            case "com.huishuaka.fangdai":
                return "GDT_APP_ID_1";
            case "com.gongju.dkjsq":
                return "GDT_APP_ID_2";
            case "com.huishuaka.fangdaipro":
                return "GDT_APP_ID_3";
            case "com.huishuaka.fwdkjsq":
                return "GDT_APP_ID_4";
            case "com.huishuaka.chedai":
                return "GDT_APP_ID_5";
            case "com.jalvira.yyhouse":
                return "GDT_APP_ID_6";
        }
        return "";
    }

    private String getPosId() {
        // Same selection as getAppId, so the position id always pairs with the app id of the same
        // case.
        switch (AGENT_NAME) {
            case "com.huishuaka.fangdai":
                return "GDT_POS_ID_1";
            case "com.gongju.dkjsq":
                return "GDT_POS_ID_2";
            case "com.huishuaka.fangdaipro":
                return "GDT_POS_ID_3";
            case "com.huishuaka.fwdkjsq":
                return "GDT_POS_ID_4";
            case "com.huishuaka.chedai":
                return "GDT_POS_ID_5";
            case "com.jalvira.yyhouse":
                return "GDT_POS_ID_6";
        }
        return "";
    }

    private void requestMissingPermissions() {
        // Runtime requests exist only from Android M on; older versions grant permissions at
        // install, so main opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !missingPermissions.isEmpty()) {
            RxPermissions rxPermissions = new RxPermissions(getActivity());
            rxPermissions.requestEach(missingPermissions.toArray(new String[missingPermissions.size()])).subscribe(new Consumer<Permission>() {
                @Override
                public void accept(Permission permission) throws Exception {
                    // Main opens whatever the outcome, and no ad is fetched after a grant.
                    jumpToMain();
                }
            });
        } else {
            jumpToMain();
        }
    }

    private void jumpToMain() {
        IntroActivity activity = (IntroActivity) getActivity();
        if (activity != null) {
            activity.gotoMain("", false);
        }
    }

    /**
     * @param activity      展示广告的activity
     * @param container     广告位
     * @param skipContainer 跳过控件
     * @param appId         广告应用id
     * @param posId         广告位id
     * @param adListener    广告状态监听
     * @param fetchDelay    拉取广告的超时时长
     */
    private void fetchSplashAd(Activity activity, ViewGroup container, View skipContainer, String appId,
                               String posId, SplashADListener adListener, int fetchDelay) {
        // Start time that onNoAD uses for its minimum display wait.
        fetchStartTime = System.currentTimeMillis();
        splashAD = new SplashAD(activity, container, skipContainer, appId, posId, adListener, fetchDelay);

    }

    @Override
    public void onADPresent() {
        Log.i("AD_DEMO", "SplashADPresent");
        // Hides the placeholder image and reveals the skip control once the ad is on screen.
        splashHolder.setVisibility(View.INVISIBLE);
        skipView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onADClicked() {
        Log.i("AD_DEMO", "SplashADClicked");
    }

    /**
     * 倒计时回调，返回广告还将被展示的剩余时间。
     *
     * @param millisUntilFinished 剩余毫秒数
     */
    @Override
    public void onADTick(long millisUntilFinished) {
        Log.i("AD_DEMO", "SplashADTick " + millisUntilFinished + "ms");
        // Rounds the remaining time to whole seconds: 3400 ms shows 3, and 2600 ms also shows 3.
        this.skipView.setText(String.format("点击跳过 %d", Math.round(millisUntilFinished / 1000f)));
    }

    @Override
    public void onADExposure() {
        Log.i("AD_DEMO", "SplashADExposure");
    }

    @Override
    public void onADDismissed() {
        Log.i("AD_DEMO", "SplashADDismissed");
        // Leaves only if the fragment is in front; otherwise onResume completes the jump.
        tryJumpToMain();
    }

    @Override
    public void onNoAD(AdError error) {
        Log.i("AD_DEMO", String.format("LoadSplashADFail, eCode=%d, errorMsg=%s",
                error.getErrorCode(), error.getErrorMsg()));
        /** 如果加载广告失败，至少等待minDisplayTime后跳转 */
        long alreadyDelayTime = System.currentTimeMillis() - fetchStartTime;
        // Pads the wait up to minDisplayTime: a failure after 500 ms waits 1500 ms more, while one
        // after 2500 ms waits 0.
        long shouldDelayTime = alreadyDelayTime > minDisplayTime ? 0 : minDisplayTime - alreadyDelayTime;
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                jumpToMain();
            }
        }, shouldDelayTime);
    }

    /**
     * 可以跳转时进入主页，否则标记为下次可跳转。
     */
    private void tryJumpToMain() {
        // A call while canJump is false only arms the flag, and the next call jumps. A dismissal
        // while paused therefore arms the flag, and the resume that follows jumps.
        if (canJump) {
            jumpToMain();
        } else {
            canJump = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the foreground, as after an ad click, stops a dismissal from jumping at once.
        canJump = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // True only if onADDismissed ran while the fragment was paused. The first resume finds it
        // false and just sets it.
        if (canJump) {
            tryJumpToMain();
        }
        // From here on, a dismissal while the fragment is visible jumps at once.
        canJump = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops a pending delayed jump from onNoAD so it doesn't run after the fragment is gone.
        mainHandler.removeCallbacksAndMessages(null);
    }
}
