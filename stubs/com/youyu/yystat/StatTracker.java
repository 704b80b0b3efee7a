// Stand-in for the statistics service's client (not served): logs each event.
package com.youyu.yystat;

import android.content.Context;
import android.util.Log;

public class StatTracker {

    public static void onAppStart(Context context) {
        Log.i("StatTracker", "onAppStart " + context.getPackageName());
    }

    public static void onAppExit(Context context) {
        Log.i("StatTracker", "onAppExit " + context.getPackageName());
    }
}
