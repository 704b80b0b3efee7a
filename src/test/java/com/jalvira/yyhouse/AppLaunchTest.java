/*
 * Builds the intro activity with no ad name stored and checks that it starts MainActivity and
 * finishes itself straight away. It then builds that started intent through the base class, so the
 * bus registration is undone after the test, and reads the tab titles.
 */
package com.jalvira.yyhouse;

import android.content.Intent;

import com.jalvira.yyhouse.view.activity.IntroActivity;
import com.jalvira.yyhouse.view.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppLaunchTest extends AppTestBase {

    @Test
    public void launcherWithoutSplashAdOpensMainWithItsFourTabs() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(intro.isFinishing());

        MainActivity main = startMain(next).get();
        assertEquals(Arrays.asList("首页", "装修", "发现", "我的"), tabTitles(main));
    }
}
