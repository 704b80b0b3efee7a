/*
 * FragmentTabHost subclass that only forwards the code and XML-inflation constructors, adding no
 * behaviour.
 */
package com.jalvira.yyhouse.widget;

import android.content.Context;
import android.support.v4.app.FragmentTabHost;
import android.util.AttributeSet;

public class NoRclFragmentTabHost extends FragmentTabHost {

    public NoRclFragmentTabHost(Context context) {
        super(context);
    }

    public NoRclFragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
