/*
 * Process-wide string store backed by the private SharedPreferences file anb_data. init must run
 * before any get or put, because sp stays null until then. Writes use apply, so get sees them at
 * once while the disk write happens later.
 */
package com.jalvira.anbdata.data.local;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String settings kept in one SharedPreferences file; the Application hands it its context.
 */
public class SpDataManager {

    private static final SpDataManager INSTANCE = new SpDataManager();

    private SharedPreferences sp;

    public static void init(Context context) {
        INSTANCE.sp = context.getSharedPreferences("anb_data", Context.MODE_PRIVATE);
    }

    public static SpDataManager getInstance() {
        return INSTANCE;
    }

    public void put(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public String get(String key, String defaultValue) {
        return sp.getString(key, defaultValue);
    }
}
