/*
 * Drives a full cold start under Robolectric against a MockWebServer. The intro activity is built
 * from a launcher intent, and the main looper is advanced until the intro finishes. The activity
 * the intro started is then built and set up. After each step, the visible texts of the current
 * screen are gathered by a recursive walk of the decor view and printed.
 */
package com.jalvira.yyhouse;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvira.anbdata.data.DomainMgr;
import com.jalvira.anbdata.data.local.SpDataManager;
import com.jalvira.yyhouse.view.activity.IntroActivity;
import com.jalvira.yyhouse.view.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, as a launcher would, and prints each screen it reaches. Not a test:
 * run it with `mvn -B -q test -Dtest=AppStart [-DsplashAd=csj|gdt]`. The app's domain setting
 * points at a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        MockWebServer server = new MockWebServer();
        // Only one reply is queued, so only the first request the app sends gets this body.
        server.enqueue(new MockResponse().setBody("{\"code\":0}"));
        server.start();
        DomainMgr.getInstance().setHttpDomain(AppTestBase.domainOf(server));
        Application app = RuntimeEnvironment.getApplication();
        String splashAd = System.getProperty("splashAd", "");
        // The ad name is stored before the intro is built, so the intro's start-up sees it.
        SpDataManager.getInstance().put("SP_SHOW_AD_NAME", splashAd);
        if ("gdt".equals(splashAd)) {
            // Only the gdt path needs these four permissions granted up front; without them the
            // intro asks for them and opens main without an ad.
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, IntroActivity.class);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, launcher).setup().get();
        // Runs the first 100 ms of posted start-up work before the intro screen is printed.
        AppTestBase.advance(100);
        print(intro);
        // Waits at most 20 × 500 ms = 10 s of looper time for the intro to finish; the loop ends
        // after that whether or not it did.
        for (int i = 0; i < 20 && !intro.isFinishing(); i++) {
            AppTestBase.advance(500);
        }
        // Robolectric only records the activity the intro started, so the recorded intent is built
        // into a real MainActivity here.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(intro).getNextStartedActivity()).setup().get();
        AppTestBase.advance(100);
        print(main);
        server.shutdown();
    }

    private static void print(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("[screen] " + activity.getClass().getSimpleName() + " " + texts);
    }

    private static void collectTexts(View view, List<String> texts) {
        // A hidden or gone view is skipped together with all its children, so its texts are not
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Subclasses of TextView, such as buttons, are collected as well.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
