package com.jalvira.anbcm.router;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

public class AnbRouter {

    /**
     * The key of a push route (a URI string) in an activity's extras.
     */
    public static final String KEY_PUSH_ROUTE = "anb_push_route";

    public static void routerDealPush(Activity activity, Bundle extras) {
        String route = extras == null ? null : extras.getString(KEY_PUSH_ROUTE);
        if (!TextUtils.isEmpty(route)) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(route)));
        }
    }
}
