/*
 * Hosts the app's four main tabs and runs the start-up work when created: push routing, a GPS
 * permission check, version and start checks, an ad permission request, a delayed domain refresh
 * and a background fetch of splash-ad config. The config fetch picks one advert by weighted random
 * draw and stores its name under SP_SHOW_AD_NAME in SpDataManager, where a later launch can read
 * it. Bus events drive a city-switch dialog and the badge on the last tab. The activity subscribes
 * in onCreate after the tabs exist and unsubscribes in onDestroy. Back presses return to the first
 * tab, and the app exits only on a second press within two seconds.
 */
package com.jalvira.yyhouse.view.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.gson.Gson;
import com.youyu.housefindmodule.net.HttpClientProvider;
import com.youyu.yystat.StatTracker;
import com.jalvira.anbcm.gps.GpsManager;
import com.jalvira.anbcm.gps.event.GpsCityChangedEvent;
import com.jalvira.anbcm.gps.event.GpsDiffCityEvent;
import com.jalvira.anbcm.gps.event.GpsNewEvent;
import com.jalvira.anbcm.netproxy.CPixelUtil;
import com.jalvira.anbcm.router.AnbRouter;
import com.jalvira.anbcm.utils.AnbCommonEvent;
import com.jalvira.anbdata.data.DomainMgr;
import com.jalvira.anbdata.data.local.SpDataManager;
import com.jalvira.anbui.view.activity.BaseActivity;
import com.jalvira.housemodule.utils.HouseNetConfig;
import com.jalvira.housemodule.utils.Utils;
import com.jalvira.yyhouse.R;
import com.jalvira.yyhouse.ad.AdManagerHolder;
import com.jalvira.yyhouse.bean.MainConfigData;
import com.jalvira.yyhouse.bean.SplashAdConfigData;
import com.jalvira.yyhouse.utils.TabConfig;
import com.jalvira.yyhouse.utils.Utility;
import com.jalvira.yyhouse.widget.NoRclFragmentTabHost;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Random;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MainActivity extends BaseActivity {

    public static final String TAG = "MainActivity";

    public static final String FRAGMENT_KEY = "main_fragment_args_key";

    private NoRclFragmentTabHost mTabHost;
    /**
     * Time in ms of the last back press on the first tab that showed the exit toast; 0 means none
     * yet.
     */
    private long lastBackPressTime = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Tabs are built before the bus subscription below, because onNewMessageEvent reads
        // mTabHost and would fail if an event arrived first.
        initTabs();
        EventBus.getDefault().register(this);

        StatTracker.onAppStart(this);
        if (DomainMgr.getInstance().isTestEvm()) {
            DomainMgr.getInstance().switchEvm();
        }

        // Handles a push payload carried by the launch intent; onNewIntent does the same for
        // intents delivered to the running activity.
        AnbRouter.routerDealPush(this, getIntent().getExtras());
        GpsManager.getInstance().startGpsInitCheckPermission(this);

        Utils.checkVersionInfo(this, false);
        Utility.checkStart(this);
        AdManagerHolder.get(this).requestPermissionIfNecessary(this);
        scheduleDomainUpdate();
        loadStartUpConfig();
    }

    /**
     * Posts the release version and app type as a form to the start-up config endpoint and reads
     * the reply as SplashAdConfigData. Only a code of 1 with a non-empty advert list leads to
     * pickSplashAd and a true value. In every other successful case nothing is emitted, and the
     * stored ad name is left as it was. A failed HTTP status or any exception is passed to
     * emitter.onError, and the subscriber's onError just logs what it receives.
     */
    private void loadStartUpConfig() {
        String url = DomainMgr.getInstance().getHttpDomain() + "/api/config/yyHouseStartUp";
        final OkHttpClient client = HttpClientProvider.getInstance(MainActivity.this).getClient();
        FormBody formBody = new FormBody.Builder()
                .add("releaseVersion", "2.7.2")
                .add("appType", "示例买房")
                .build();
        final Request request = new Request.Builder().url(url).post(formBody).build();
        Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> emitter) {
                // A blocking call made inside call, so whichever thread runs call does the
                // network work. The response is closed once read.
                try (Response response = client.newCall(request).execute()) {
                    if (response.isSuccessful()) {
                        InputStream responseStream = response.body().byteStream();
                        Gson gson = new Gson();
                        // Gson parses straight from the body stream; a malformed reply throws and
                        // lands in the catch below.
                        SplashAdConfigData configData = gson.fromJson(new InputStreamReader(responseStream), SplashAdConfigData.class);
                        if(configData != null && configData.getCode() == 1){
                            SplashAdConfigData.Result result = configData.getResult();
                            if(result != null){
                                List<SplashAdConfigData.Result.OtherAdverts> otherAdverts = result.getOtherAdverts();
                                if(otherAdverts != null && !otherAdverts.isEmpty()){
                                    pickSplashAd(otherAdverts);
                                    emitter.onNext(true);
                                }
                            }
                        }
                    }else{
                        emitter.onError(new RuntimeException("code = " + response.code() + " message = " + response.message()));
                    }
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d(TAG, "onError: ", e);
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        handleSplashAd(aBoolean);
                    }

                    private void handleSplashAd(Boolean valid){}
                });
    }

    /**
     * Chooses one advert with a chance in proportion to its percent and saves its name, or saves
     * an empty name when none is chosen. A percent below 1 is read as a fraction and scaled by
     * 100, so 0.3 and 30 weigh the same. Example with two displayed adverts of 0.3 and 0.7: the
     * weights are 30 and 70 and percentTotal is 100. A draw of 45 misses [0,30), then falls in
     * [30,100) and picks the second advert.
     */
    private void pickSplashAd(List<SplashAdConfigData.Result.OtherAdverts> otherAdverts){
        if(otherAdverts == null){
            SpDataManager.getInstance().put("SP_SHOW_AD_NAME", "");
            return;
        }

        int percentTotal = 0, prePercent = 0;
        for (SplashAdConfigData.Result.OtherAdverts adverts : otherAdverts) {
            // Only adverts with display 1 count toward the total the random draw is taken from.
            if(adverts.getDisplay() == 1){
                double weight = adverts.getPercent();
                if(weight < 1){
                    weight *= 100;
                }
                // Compound assignment to an int drops the fraction, so a weight of 33.7 adds 33.
                percentTotal += weight;
            }
        }
        SplashAdConfigData.Result.OtherAdverts showAd = null;
        // An empty list, or one where no advert is displayed, leaves percentTotal at 0. nextInt
        // needs a positive bound, so the draw is skipped and the empty name is stored.
        if(percentTotal > 0){
            int draw = new Random().nextInt(percentTotal);
            for (SplashAdConfigData.Result.OtherAdverts adverts : otherAdverts) {
                // Hidden adverts own no range, as they add nothing to percentTotal.
                if(adverts.getDisplay() != 1){
                    continue;
                }
                double weight = adverts.getPercent();
                if(weight < 1){
                    weight *= 100;
                }
                // Each advert owns the half-open range that starts at the running sum prePercent,
                // so adjacent ranges never overlap.
                if(prePercent <= draw && draw < prePercent + weight){
                    showAd = adverts;
                    break;
                }
                prePercent += weight;
            }
        }

        if(showAd != null){
            SpDataManager.getInstance().put("SP_SHOW_AD_NAME", showAd.getName());
        }else{
            SpDataManager.getInstance().put("SP_SHOW_AD_NAME", "");
        }
    }

    /**
     * Thirty seconds after start-up, asks CPixelUtil for a current domain using the house path. A
     * new domain is written to both DomainMgr and HouseNetConfig so the two stay in step, and
     * errors are ignored. The Handler is built on the main thread during onCreate, so run executes
     * there.
     */
    private void scheduleDomainUpdate() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                CPixelUtil.doInitial(HouseNetConfig.getInstance().getHousePath() + "startV2.go", new CPixelUtil.CPixelUpdate() {
                    @Override
                    public void updateDomain(String newdomain) {
                        DomainMgr.getInstance().setHttpDomain(newdomain);
                        HouseNetConfig.getInstance().setHttpDomain(newdomain);
                    }

                    @Override
                    public void updateError(String msg) {

                    }
                });
            }
        }, 30 * 1000);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AnbRouter.routerDealPush(this, intent.getExtras());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the bus subscription made in onCreate so events stop reaching a destroyed activity.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            // On any other tab, back only switches to the first tab and never exits.
            if(mTabHost.getCurrentTab() != 0){
                mTabHost.setCurrentTab(0);
            }else{
                // Exit needs two presses within 2000 ms. A press at t shows the toast and records
                // t. A press at t+1500 finishes the activity, while one at t+2500 shows the toast
                // again and restarts the window.
                if (System.currentTimeMillis() - lastBackPressTime > 2000L) {
                    lastBackPressTime = System.currentTimeMillis();
                    showToast("再按一次离开" + getResources().getString(R.string.app_name));
                } else {
                    // 直接退出此APP
                    StatTracker.onAppExit(this);
                    finish();
                }
            }
            // Returning true consumes the back key so the default handling does not also close the
            // activity.
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /*******初始化tabs*********/
    private void initTabs(){
        // The layout must give the tab host the platform tabhost id for this lookup to find it.
        mTabHost = findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), R.id.main_tabcontent);

        // Tab order fixes the indexes: the first tab is where back presses return, and the last
        // one added carries the badge set in onNewMessageEvent.
        addTab("main_home");
        addTab("main_decorate");
        addTab("main_find");
        addTab("main_personal");
    }

    /**
     * Adds one tab whose fragment, title and icon come from TabConfig for tagKey. A key with no
     * config is skipped, so fewer than four tabs can exist. The fragment gets a Bundle with params
     * under FRAGMENT_KEY only when params is non-empty; otherwise its args are null.
     */
    private void addTab(String tagKey){
        MainConfigData data = TabConfig.getMainConfigDataByKey(tagKey);
        if(data != null){
            Bundle args = null;
            if(!TextUtils.isEmpty(data.getParams())){
                args = new Bundle();
                args.putString(FRAGMENT_KEY, data.getParams());
            }
            View tabView = LayoutInflater.from(this).inflate(R.layout.main_tab_indicator, null);
            TextView tv = tabView.findViewById(R.id.tab_indicator_title);
            tv.setText(data.getTabName());
            ImageView iv = tabView.findViewById(R.id.tab_indicator_img);
            iv.setImageResource(data.getTabSelector());
            mTabHost.addTab(mTabHost.newTabSpec(tagKey).setIndicator(tabView), data.getFg(), args);
        }

        // Runs on every call, even when the tab was skipped, and removes the dividers between
        // indicators.
        mTabHost.getTabWidget().setDividerDrawable(null);
    }

    /************GPS定位权限处理***************/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On a result for REQUEST_LOCATION_SETTINGS the GPS permission check runs again.
        if(GpsManager.REQUEST_LOCATION_SETTINGS == requestCode){
            GpsManager.getInstance().startGpsInitCheckPermission(this);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Reruns the GPS check only for REQUEST_PERMISSION when the first permission asked was
        // coarse location. The grant result isn't read here, so the check decides again.
        if(GpsManager.REQUEST_PERMISSION == requestCode && permissions.length > 0 && Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[0])){
            GpsManager.getInstance().startGpsInitCheckPermission(this);
        }
    }

    /*****GPS定位切换城市处理*******/
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GpsCityChangedEvent event){

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GpsNewEvent event){

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GpsDiffCityEvent event){
        // A located city that differs from the current one brings up the dialog for switching.
        GpsManager.getInstance().showSwitchCityDialog(MainActivity.this);
    }

    /**
     * Shows or hides the message dot on the last tab's indicator; other actions are ignored. The
     * switch on a String needs a non-null action.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewMessageEvent(AnbCommonEvent event){
        TabWidget tabWidget = mTabHost.getTabWidget();
        int count = tabWidget.getTabCount();
        View itemView = tabWidget.getChildTabViewAt(count - 1);
        switch (event.getAction()){
            case "com.jalvira.house.event.newMessage":
                itemView.findViewById(R.id.tab_indicator_msg_tip).setVisibility(View.VISIBLE);
                break;
            case "com.jalvira.house.event.clearMessage":
                itemView.findViewById(R.id.tab_indicator_msg_tip).setVisibility(View.GONE);
                break;
        }
    }

}
