package com.jalvira.yyhouse.utils;

import com.jalvira.anbui.view.fragment.BaseFragment;
import com.jalvira.yyhouse.R;
import com.jalvira.yyhouse.bean.MainConfigData;

/**
 * The main screen's tabs by key. The tab screens themselves are not part of this code, so each tab
 * shows a plain BaseFragment.
 */
public class TabConfig {

    public static MainConfigData getMainConfigDataByKey(String key) {
        switch (key) {
            case "main_home":
                return new MainConfigData("首页", R.drawable.tab_home, BaseFragment.class, "");
            case "main_decorate":
                return new MainConfigData("装修", R.drawable.tab_decorate, BaseFragment.class, "");
            case "main_find":
                return new MainConfigData("发现", R.drawable.tab_find, BaseFragment.class, "");
            case "main_personal":
                return new MainConfigData("我的", R.drawable.tab_personal, BaseFragment.class, "");
        }
        return null;
    }
}
