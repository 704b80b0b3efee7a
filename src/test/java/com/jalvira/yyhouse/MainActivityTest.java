/*
 * Checks MainActivity's behaviour under Robolectric: tab icons and fragments, back-key handling
 * with a toast and a two-second exit window, push routes at launch and in later intents, and the
 * location flow of permission, settings and city-change dialog. It also covers message-dot events
 * and start-up side effects. Each test starts the activity through the base class, so its bus
 * registration is undone afterwards. The location tests swap in a Geocoder shadow whose static
 * address list locateIn sets, and they watch city changes by registering a CityChanges instance on
 * the default EventBus.
 */
package com.jalvira.yyhouse;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;

import com.jalvira.anbcm.gps.event.GpsCityChangedEvent;
import com.jalvira.anbcm.router.AnbRouter;
import com.jalvira.anbcm.utils.AnbCommonEvent;
import com.jalvira.anbdata.data.DomainMgr;
import com.jalvira.anbdata.data.local.SpDataManager;
import com.jalvira.yyhouse.utils.TabConfig;
import com.jalvira.yyhouse.view.activity.MainActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

    /**
     * Used for system services, permission grants and explicit intents in the tests below.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static TabHost tabHost(MainActivity main) {
        return main.findViewById(android.R.id.tabhost);
    }

    private static void pressBack(MainActivity main) {
        // Calls onKeyUp directly, so only the activity's key-up handling runs and no key-down is
        // dispatched.
        main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void tabsCarryStateListIconsAndTheChosenTabsFragmentShowsInTheTabContent() {
        MainActivity main = startMain(null).get();
        // Each of the four tab indicators must hold a state-list drawable, so its icon follows the
        // tab's selected state.
        for (int i = 0; i < 4; i++) {
            ImageView icon = tabHost(main).getTabWidget().getChildTabViewAt(i).findViewById(R.id.tab_indicator_img);
            assertTrue(icon.getDrawable() instanceof StateListDrawable);
        }
        tabHost(main).setCurrentTab(2);
        // Tab changes commit fragment transactions asynchronously; running them now makes the
        // fragment findable by its tag.
        main.getSupportFragmentManager().executePendingTransactions();
        Fragment find = main.getSupportFragmentManager().findFragmentByTag("main_find");
        assertTrue(find.isAdded());
        assertEquals(R.id.main_tabcontent, find.getId());
        // An unknown key yields null rather than a default config.
        assertNull(TabConfig.getMainConfigDataByKey("main_unknown"));
    }

    @Test
    public void backGoesToTheFirstTabAndExitsOnlyOnASecondPressWithinTwoSeconds() {
        // The host's clock starts near 0, where a device's is long past the 2000 ms window.
        advance(3000);
        MainActivity main = startMain(null).get();
        tabHost(main).setCurrentTab(3);
        // Back on a tab other than the first only switches to tab 0, with no toast.
        pressBack(main);
        assertEquals(0, tabHost(main).getCurrentTab());
        assertEquals(0, ShadowToast.shownToastCount());
        // Back on tab 0 shows the exit toast and starts the two-second window.
        pressBack(main);
        assertEquals("再按一次离开示例买房", ShadowToast.getTextOfLatestToast());
        // 2100 ms is past the 2000 ms window, so this press counts as a new first press: a second
        // toast and no exit.
        advance(2100);
        pressBack(main);
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());
        // 1900 ms after the last press is inside the window, so this press finishes the activity
        // and logs the exit.
        advance(1900);
        pressBack(main);
        assertTrue(main.isFinishing());
        assertTrue(logged("StatTracker", "onAppExit"));
    }

    @Test
    public void pushRoutesFromTheLaunchAndFromLaterIntentsAreOpened() {
        ActivityController<MainActivity> controller = startMain(
                new Intent(app, MainActivity.class).putExtra(AnbRouter.KEY_PUSH_ROUTE, "yyhouse://house/1"));
        // nextStarted drains the started-activity queue up to the first VIEW intent, so other
        // activities started at launch are skipped.
        assertEquals("yyhouse://house/1", nextStarted(next -> Intent.ACTION_VIEW.equals(next.getAction())).getDataString());
        controller.newIntent(new Intent().putExtra(AnbRouter.KEY_PUSH_ROUTE, "yyhouse://house/2"));
        assertEquals("yyhouse://house/2", nextStarted(next -> Intent.ACTION_VIEW.equals(next.getAction())).getDataString());
        // An extra under any other key is not treated as a route, so no VIEW intent is started.
        controller.newIntent(new Intent().putExtra("other", "yyhouse://house/3"));
        assertNull(nextStarted(next -> Intent.ACTION_VIEW.equals(next.getAction())));
    }

    /**
     * Replaces Geocoder's reverse lookup so that it returns whatever list a test has put in the
     * static field, whatever the coordinates.
     */
    @Implements(Geocoder.class)
    public static class GeocoderShadow {
        /**
         * Empty until locateIn sets it, so a lookup finds no address by default.
         */
        static List<Address> addresses = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses;
        }
    }

    /**
     * Records the city of each GpsCityChangedEvent posted on a bus it is registered with, in
     * posting order.
     */
    public static class CityChanges {
        final List<String> cities = new ArrayList<>();

        @Subscribe
        public void onEvent(GpsCityChangedEvent event) {
            cities.add(event.city);
        }
    }

    /**
     * Sets up one enabled network provider with a last known fix whose reverse lookup gives the
     * named city; the fix keeps its default coordinates, which the shadow ignores.
     */
    private void locateIn(String city) {
        Address address = new Address(Locale.CHINA);
        address.setLocality(city);
        GeocoderShadow.addresses = Collections.singletonList(address);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, new Location(LocationManager.NETWORK_PROVIDER));
    }

    @Test
    @Config(shadows = GeocoderShadow.class)
    public void gpsAsksForPermissionThenLocationThenOffersADifferentCity() {
        LocationManager lm = app.getSystemService(LocationManager.class);
        // With both providers off, the activity has to send the user to location settings once
        // permission is granted.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity main = startMain(null).get();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(9001, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
                Arrays.asList(request.requestedPermissions));

        shadowOf(app).grantPermissions(request.requestedPermissions);
        // new int[2] is all zeros, and zero equals PERMISSION_GRANTED, so both permissions count
        // as granted.
        main.onRequestPermissionsResult(9001, request.requestedPermissions, new int[2]);
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        // Other activities may have been started for a result first; they are skipped until the
        // location settings one appears.
        while (!Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(settings.intent.getAction())) {
            settings = shadowOf(main).getNextStartedActivityForResult();
        }
        assertEquals(9002, settings.requestCode);

        // The stored city differs from the located one, which is what brings up the change dialog.
        SpDataManager.getInstance().put("SP_GPS_CURRENT_CITY", "北京");
        locateIn("上海");
        CityChanges changes = new CityChanges();
        EventBus.getDefault().register(changes);
        // Returning from settings with the network provider now enabled makes the activity locate
        // again and find the new city.
        shadowOf(main).receiveResult(settings.intent, 0, null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs work that the click posted to the main looper before the subscriber is removed.
        advance(0);
        EventBus.getDefault().unregister(changes);
        assertEquals("上海", SpDataManager.getInstance().get("SP_GPS_CURRENT_CITY", ""));
        // Exactly one change event was posted, carrying the new city.
        assertEquals(Collections.singletonList("上海"), changes.cities);
    }

    @Test
    @Config(shadows = GeocoderShadow.class)
    public void gpsKeepsTheFirstLocatedCityWithoutADialog() {
        // Coarse permission alone lets the activity locate at start, and with no city stored yet
        // the first one is saved without asking.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        locateIn("杭州");
        startMain(null);
        assertEquals("杭州", SpDataManager.getInstance().get("SP_GPS_CURRENT_CITY", ""));
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void messageEventsShowAndHideTheLastTabsDotUntilTheActivityIsDestroyed() {
        ActivityController<MainActivity> controller = startMain(null);
        View tip = tabHost(controller.get()).getTabWidget().getChildTabViewAt(3).findViewById(R.id.tab_indicator_msg_tip);
        // A new-message event shows the dot on the fourth tab's indicator.
        EventBus.getDefault().post(new AnbCommonEvent("com.jalvira.house.event.newMessage"));
        assertEquals(View.VISIBLE, tip.getVisibility());
        // Events with any other name leave the dot as it is.
        EventBus.getDefault().post(new AnbCommonEvent("com.jalvira.house.event.other"));
        assertEquals(View.VISIBLE, tip.getVisibility());
        EventBus.getDefault().post(new AnbCommonEvent("com.jalvira.house.event.clearMessage"));
        assertEquals(View.GONE, tip.getVisibility());
        // After destroy the activity no longer reacts to bus events, so the dot stays hidden.
        controller.pause().stop().destroy();
        EventBus.getDefault().post(new AnbCommonEvent("com.jalvira.house.event.newMessage"));
        assertEquals(View.GONE, tip.getVisibility());
    }

    @Test
    public void startUpTurnsTheTestEnvironmentOverAndMakesItsCalls() {
        // Switching into the test environment first shows that start-up switches it back.
        DomainMgr.getInstance().switchEvm();
        assertTrue(DomainMgr.getInstance().isTestEvm());
        startMain(null);
        assertFalse(DomainMgr.getInstance().isTestEvm());
        assertTrue(logged("StatTracker", "onAppStart"));
        // One start from fresh stored state leaves the start counter at "1".
        assertEquals("1", SpDataManager.getInstance().get("SP_START_COUNT", ""));
        assertTrue(logged("TTAdSdk", "requestPermissionIfNecessary"));
    }
}
