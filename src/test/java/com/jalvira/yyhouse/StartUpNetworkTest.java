/*
 * Checks the start-up config request that MainActivity sends to a MockWebServer, and what it does
 * with the replies. A reply can pick an advert name to store for the next launch, errors keep the
 * stored name, and 30 seconds after start the http domain is refreshed. Setup points the domain at
 * the server and replaces the base class's held-back IO scheduler with an immediate one, so the
 * request runs during startMain itself. storedNameAfter seeds the name "kept", so any change shows
 * that a reply overwrote it.
 */
package com.jalvira.yyhouse;

import com.jalvira.anbdata.data.DomainMgr;
import com.jalvira.anbdata.data.local.SpDataManager;
import com.jalvira.housemodule.utils.HouseNetConfig;
import com.jalvira.yyhouse.view.activity.IntroActivity;
import com.jalvira.yyhouse.view.fragment.AdCsjFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartUpNetworkTest extends AppTestBase {

    /**
     * JUnit creates a new test instance, and so a new server, for each test.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void pointTheAppAtTheServer() throws IOException {
        server.start();
        DomainMgr.getInstance().setHttpDomain(domainOf(server));
        RxJavaHooks.setOnIOScheduler(s -> Schedulers.immediate());
    }

    @After
    public void stopServer() throws IOException {
        server.shutdown();
    }

    private String storedNameAfter(MockResponse reply) {
        SpDataManager.getInstance().put("SP_SHOW_AD_NAME", "kept");
        server.enqueue(reply);
        startMain(null);
        // Lets work posted to the main looper after the reply run before the stored name is read.
        advance(0);
        return SpDataManager.getInstance().get("SP_SHOW_AD_NAME", "");
    }

    private static MockResponse adverts(String... adverts) {
        // Builds a code-1 reply whose result lists the given advert objects under otherAdverts.
        return new MockResponse().setBody("{\"code\":1,\"result\":{\"otherAdverts\":[" + String.join(",", adverts) + "]}}");
    }

    private static String advert(String name, int display, double percent) {
        return "{\"name\":\"" + name + "\",\"display\":" + display + ",\"percent\":" + percent + "}";
    }

    /**
     * Counts only MainActivity log entries that carry a throwable, matched on the throwable's
     * message.
     */
    private static boolean errorLogged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity")) {
            if (item.throwable != null && String.valueOf(item.throwable.getMessage()).contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void configReplyStoresThePickedAdvertThatTheNextLaunchShows() throws Exception {
        assertEquals("csj", storedNameAfter(adverts(advert("csj", 1, 100))));
        RecordedRequest request = server.takeRequest();
        assertEquals("POST /api/config/yyHouseStartUp HTTP/1.1", request.getRequestLine());
        assertTrue(request.getBody().readUtf8().startsWith("releaseVersion=2.7.2&appType="));
        // A new intro now reads the stored csj name and adds the csj ad fragment.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertTrue(intro.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof AdCsjFragment);
    }

    @Test
    public void pickWeighsOnlyDisplayedAdvertsAndReadsAFractionAsPercent() {
        // A display of 0 keeps an advert out of the pick however high its percent; a lone
        // displayed advert with 0.3 is still picked, and with only hidden adverts the stored name
        // becomes empty.
        assertEquals("shown", storedNameAfter(adverts(advert("hidden", 0, 99), advert("shown", 1, 1))));
        assertEquals("fraction", storedNameAfter(adverts(advert("fraction", 1, 0.3))));
        assertEquals("", storedNameAfter(adverts(advert("hidden", 0, 50))));
    }

    @Test
    public void otherCodesEmptyListsAndFailedRepliesLeaveTheStoredName() {
        assertEquals("kept", storedNameAfter(new MockResponse().setBody("{\"code\":0}")));
        assertEquals("kept", storedNameAfter(adverts()));
        // An HTTP 500 and a body that fails to parse are both logged as errors and leave the name
        // unchanged.
        assertEquals("kept", storedNameAfter(new MockResponse().setResponseCode(500)));
        assertTrue(errorLogged("code = 500"));
        assertEquals("kept", storedNameAfter(new MockResponse().setBody("{\"code\":1,\"result\":[")));
        assertTrue(errorLogged("Expected BEGIN_OBJECT"));
    }

    @Test
    public void thirtySecondsAfterStartTheDomainIsRefreshedForTheNextConfigFetch() throws Exception {
        // The new domain differs only by a /v2 path, so its requests still reach the same server.
        final String newDomain = domainOf(server) + "/v2";
        // The first reply answers the start-up config fetch and the second answers the refresh
        // sent after 30 s.
        server.enqueue(new MockResponse().setBody("{\"code\":0}"));
        server.enqueue(new MockResponse().setBody("{\"code\":1,\"result\":{\"domain\":\"" + newDomain + "\"}}"));
        startMain(null);
        // Consumes the config request, so the next take sees the refresh.
        server.takeRequest();
        advance(30000);
        assertEquals("/house/startV2.go", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        // The new domain is applied on the main looper by work posted from another thread, hence
        // the polling wait.
        awaitMain(() -> newDomain.equals(DomainMgr.getInstance().getHttpDomain()));
        assertEquals(newDomain + "/house/", HouseNetConfig.getInstance().getHousePath());

        server.enqueue(new MockResponse().setBody("{\"code\":0}"));
        startMain(null);
        // The next start-up config fetch goes to the new domain's path.
        assertEquals("/v2/api/config/yyHouseStartUp", server.takeRequest().getPath());
    }

    @Test
    public void aRefreshWithoutADomainOrThatFailsChangesNothing() throws Exception {
        String domain = domainOf(server);
        // A result without a domain, and a body that is not JSON.
        String[] replies = {"{\"code\":1,\"result\":{}}", "not json"};
        for (String reply : replies) {
            ShadowLog.clear();
            server.enqueue(new MockResponse().setBody("{\"code\":0}"));
            server.enqueue(new MockResponse().setBody(reply));
            startMain(null);
            advance(30000);
            // Any entry under the CPixelUtil tag counts as a sign that the refresh has been
            // handled; the log was cleared first, so the entry must be new.
            awaitMain(() -> logged("CPixelUtil", ""));
            assertTrue(logged("CPixelUtil", ""));
            assertEquals(domain, DomainMgr.getInstance().getHttpDomain());
            assertEquals(domain + "/house/", HouseNetConfig.getInstance().getHousePath());
        }
    }
}
