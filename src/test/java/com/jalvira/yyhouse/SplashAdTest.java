/*
 * Exercises the intro activity's splash-ad paths for the two ad names csj and gdt. It covers where
 * the ad view is added, how countdowns, skips, pauses, denied permissions and missing ads lead to
 * MainActivity, and how a push route bypasses the ad. launch stores the ad name, optionally grants
 * the gdt permissions and advances the looper 100 ms. mainOpened goes through nextStarted, which
 * consumes started activities, so each call only sees activities started since the previous one.
 */
package com.jalvira.yyhouse;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.jalvira.anbcm.router.AnbRouter;
import com.jalvira.anbdata.data.local.SpDataManager;
import com.jalvira.yyhouse.view.activity.IntroActivity;
import com.jalvira.yyhouse.view.activity.MainActivity;
import com.jalvira.yyhouse.view.fragment.AdGDTFragment;
import com.qq.e.comm.util.AdError;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SplashAdTest extends AppTestBase {

    private static final String[] GDT_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Controller of the intro under test, set by launch or directly by a test.
     */
    private ActivityController<IntroActivity> intro;

    private void launch(String adName, boolean permissionsGranted) {
        if (permissionsGranted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(GDT_PERMISSIONS);
        }
        SpDataManager.getInstance().put("SP_SHOW_AD_NAME", adName);
        intro = Robolectric.buildActivity(IntroActivity.class).setup();
        // Lets posted start-up work, such as adding the ad view, run before the test checks
        // anything.
        advance(100);
    }

    private boolean mainOpened() {
        // Matches on the component's class name, so intents without a component never count.
        return nextStarted(next -> next.getComponent() != null
                && MainActivity.class.getName().equals(next.getComponent().getClassName())) != null;
    }

    private View view(int id) {
        return intro.get().findViewById(id);
    }

    private int adViews() {
        return ((ViewGroup) view(R.id.splash_container)).getChildCount();
    }

    @Test
    public void csjAdShowsAndItsCountdownEndOpensMainAfterTheLocalTimeoutStayedQuiet() {
        launch("csj", false);
        assertEquals(1, adViews());
        // Counting launch's 100 ms, main is still not open at 2500 ms but is open by 3500 ms, so
        // nothing opens it before the countdown ends.
        advance(2400);
        assertFalse(mainOpened());
        advance(1000);
        assertTrue(mainOpened());
        assertTrue(intro.get().isFinishing());
    }

    /**
     * Makes the ad SDK report a load with a null ad at once, with no network involved.
     */
    @Implements(TTAdNative.class)
    public static class LoadWithoutAdShadow {
        @Implementation
        public void loadSplashAd(AdSlot adSlot, TTAdNative.SplashAdListener listener, int timeout) {
            listener.onSplashAdLoad(null);
        }
    }

    @Test
    @Config(shadows = LoadWithoutAdShadow.class, instrumentedPackages = "com.bytedance.sdk.openadsdk")
    public void csjLoadWithoutAnAdOpensMain() {
        launch("csj", false);
        assertTrue(mainOpened());
    }

    @Test
    public void csjSkipOpensMainOnce() {
        launch("csj", false);
        ((ViewGroup) ((ViewGroup) view(R.id.splash_container)).getChildAt(0)).getChildAt(1).performClick();
        // After the skip has opened main, another gotoMain call and 5 s of looper time start
        // nothing more, so main opens only once.
        assertTrue(mainOpened());
        intro.get().gotoMain("", false);
        advance(5000);
        assertFalse(mainOpened());
    }

    @Test
    public void csjStopThenResumeOpensMain() {
        launch("csj", false);
        // Stopping before the countdown ends keeps main closed; restarting and resuming then opens
        // it.
        intro.pause().stop();
        assertFalse(mainOpened());
        intro.restart().resume();
        assertTrue(mainOpened());
    }

    @Test
    public void pushRouteSkipsTheSplashAndIsHandedToMain() {
        SpDataManager.getInstance().put("SP_SHOW_AD_NAME", "csj");
        Intent push = new Intent().putExtra(AnbRouter.KEY_PUSH_ROUTE, "yyhouse://house/1");
        // A push route makes the intro start main at once with the route passed on, and no ad
        // fragment is added.
        intro = Robolectric.buildActivity(IntroActivity.class, push).setup();
        assertEquals("yyhouse://house/1", shadowOf(intro.get()).getNextStartedActivity().getStringExtra(AnbRouter.KEY_PUSH_ROUTE));
        assertNull(intro.get().getSupportFragmentManager().findFragmentById(android.R.id.content));
    }

    @Test
    public void gdtAdShowsTicksInWholeSecondsAndItsDismissalOpensMain() {
        launch("gdt", true);
        assertEquals(1, adViews());
        // The holder is made invisible rather than gone while the gdt ad and its skip view show.
        assertEquals(View.INVISIBLE, view(R.id.splash_holder).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.skip_view).getVisibility());
        TextView skip = (TextView) view(R.id.skip_view);
        assertEquals("点击跳过 3", skip.getText().toString());
        AdGDTFragment fragment = (AdGDTFragment) intro.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        fragment.onADTick(3400);
        // A tick of 2600 ms still reads 3, so the remaining time is not cut down to 2 whole
        // seconds.
        assertEquals("点击跳过 3", skip.getText().toString());
        fragment.onADTick(2600);
        assertEquals("点击跳过 3", skip.getText().toString());
        advance(3000);
        assertTrue(mainOpened());
    }

    @Test
    public void gdtDismissalWhilePausedOpensMainOnTheNextResume() {
        launch("gdt", true);
        // A dismissal while paused is held until the next resume instead of opening main in the
        // background.
        intro.pause();
        view(R.id.skip_view).performClick();
        assertFalse(mainOpened());
        intro.resume();
        assertTrue(mainOpened());
    }

    @Test
    public void gdtNoAdPadsTheWaitToTwoSecondsFromTheFetch() {
        // Each pair is the failure time and the wait left after it. Failing at 500 ms waits 1500
        // ms more, reaching 2000 ms from the fetch. Failing at 2500 ms is already past 2000 ms, so
        // main opens at once.
        long[][] failedAtAndWait = {{500, 1500}, {2500, 0}};
        for (long[] c : failedAtAndWait) {
            launch("gdt", true);
            // launch has already advanced 100 ms, hence the subtraction.
            advance(c[0] - 100);
            ((AdGDTFragment) intro.get().getSupportFragmentManager().findFragmentById(android.R.id.content))
                    .onNoAD(new AdError(4001, "no ad"));
            // Stops 100 ms short of the expected wait, when main must not be open yet unless the
            // wait is zero.
            advance(Math.max(0, c[1] - 100));
            assertFalse(c[1] > 0 && mainOpened());
            advance(100);
            assertTrue(mainOpened());
        }
    }

    @Test
    public void gdtWithAPermissionMissingAsksForItAndOpensMainOnTheAnswerWithoutAnAd() {
        launch("gdt", false);
        ShadowActivity.PermissionsRequest request = shadowOf(intro.get()).getLastRequestedPermission();
        assertEquals(Arrays.asList(GDT_PERMISSIONS), Arrays.asList(request.requestedPermissions));
        assertFalse(mainOpened());
        // All four permissions are denied; main still opens, and no ad view is added.
        int[] denied = new int[GDT_PERMISSIONS.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        intro.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        assertTrue(mainOpened());
        assertEquals(0, adViews());
    }
}
