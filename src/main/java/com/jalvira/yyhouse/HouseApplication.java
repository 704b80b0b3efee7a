/*
 * Initialises SpDataManager and registers AppForegroundChecker when the process starts, before any
 * activity is created.
 */
package com.jalvira.yyhouse;

import android.app.Application;

import com.jalvira.anbdata.data.local.SpDataManager;
import com.jalvira.housemodule.utils.AppForegroundChecker;

public class HouseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SpDataManager.init(this);
        AppForegroundChecker.register(this);
    }
}
