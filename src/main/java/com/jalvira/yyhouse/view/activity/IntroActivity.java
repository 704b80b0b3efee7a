package com.jalvira.yyhouse.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.jalvira.anbcm.router.AnbRouter;
import com.jalvira.anbdata.data.local.SpDataManager;
import com.jalvira.anbui.view.activity.BaseActivity;
import com.jalvira.yyhouse.view.fragment.AdCsjFragment;
import com.jalvira.yyhouse.view.fragment.AdGDTFragment;

/**
 * The launcher: shows the splash ad that MainActivity picked on an earlier launch, then main. A
 * launch with a push route skips the splash.
 */
public class IntroActivity extends BaseActivity {

    private boolean mainStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String route = getIntent().getStringExtra(AnbRouter.KEY_PUSH_ROUTE);
        if (!TextUtils.isEmpty(route)) {
            gotoMain(route, true);
            return;
        }
        if (savedInstanceState != null) {
            return;
        }
        String adName = SpDataManager.getInstance().get("SP_SHOW_AD_NAME", "");
        Fragment splash = "csj".equals(adName) ? new AdCsjFragment() : "gdt".equals(adName) ? new AdGDTFragment() : null;
        if (splash == null) {
            gotoMain("", false);
        } else {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, splash).commit();
        }
    }

    /**
     * Starts MainActivity once, handing on a push route, and finishes; later calls do nothing.
     */
    public void gotoMain(String route, boolean fromPush) {
        if (mainStarted) {
            return;
        }
        mainStarted = true;
        Intent intent = new Intent(this, MainActivity.class);
        if (fromPush) {
            intent.putExtra(AnbRouter.KEY_PUSH_ROUTE, route);
        }
        startActivity(intent);
        finish();
    }
}
