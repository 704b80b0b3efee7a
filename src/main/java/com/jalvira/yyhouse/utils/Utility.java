/*
 * Keeps a launch counter in SpDataManager as a decimal string, and each checkStart adds one.
 * Example: stored 4 becomes 5; with nothing stored, 0 becomes 1 and the first-start date is also
 * written as yyyy-MM-dd.
 */
package com.jalvira.yyhouse.utils;

import android.app.Activity;

import com.jalvira.anbdata.data.local.SpDataManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utility {

    /**
     * Counts the app's starts and keeps the date of the first one.
     */
    public static void checkStart(Activity activity) {
        SpDataManager sp = SpDataManager.getInstance();
        int count = Integer.parseInt(sp.get("SP_START_COUNT", "0")) + 1;
        if (count == 1) {
            sp.put("SP_FIRST_START_DATE", new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date()));
        }
        sp.put("SP_START_COUNT", String.valueOf(count));
    }
}
