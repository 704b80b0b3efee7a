package com.jalvira.yyhouse;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Pass-through shadows: Robolectric's own ones fake TabHost, so tab indicators would never reach
 * the TabWidget. With these, TabHost's real code runs as on a device.
 */
public class RealTabHostShadows {

    @Implements(TabHost.class)
    public static class TabHostShadow extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class TabSpecShadow {
    }
}
