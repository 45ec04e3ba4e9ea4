/*
 * Runs the background launch task against one MockWebServer on a numeric loopback address, where
 * each "host" is a path prefix: a good list, a non-array list, empty lists, a CDN text answer,
 * reachable sites and 404s. Each test stores preferences, then resolve swaps in a config whose API
 * list and CDN address are the arguments, runs the task synchronously and reports the address the
 * WebView was told to load. The tests check that API lists win over the CDN, that the CDN answer
 * is used only when it is an address, the fallback order when both fail, and that each distinct
 * host is asked for its list once, cached hosts first.
 */
package app.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.webkit.WebView;

import com.example.webviewshell.Config;
import com.example.webviewshell.MainActivity;
import com.example.webviewshell.MainActivityTest;
import com.example.webviewshell.R;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Domain resolution against one MockWebServer: each "host" is a path prefix on it, answered by path.
 */
@RunWith(RobolectricTestRunner.class)
public class DomainResolutionTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Filled by the server's dispatcher thread and read by the test thread, hence the lock.
     */
    private final List<String> asked = new ArrayList<>();
    private MainActivity activity;
    private SharedPreferences prefs;
    private String base;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                synchronized (asked) {
                    asked.add(path);
                }
                if (path.equals("/good/api/index/getAppDomainList")) {
                    // /dead answers 404 and /site/ is reachable, so the launched address is /site
                    // after normalization.
                    return new MockResponse().setBody("[\"" + base + "/dead\", \"" + base + "/site/\"]");
                } else if (path.equals("/bad/api/index/getAppDomainList")) {
                    // A JSON object rather than an array yields no addresses.
                    return new MockResponse().setBody("{\"not\": \"an array\"}");
                } else if (path.startsWith("/cdn?_ts=")) {
                    // Padded with white space and a newline, so the launch must trim the CDN
                    // answer.
                    return new MockResponse().setBody(" " + base + "/site\n");
                } else if (path.startsWith("/cdn-text?_ts=")) {
                    return new MockResponse().setBody("no address here");
                } else if (path.startsWith("/site") || path.startsWith("/empty/")) {
                    // "/empty/api/..." answers 200 with an empty body, which parses to no
                    // addresses.
                    return new MockResponse();
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        // A numeric loopback host: Patterns.WEB_URL, which the CDN answer must match, refuses "localhost".
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server.start(loopback, 0);
        base = "http://" + loopback.getHostAddress() + ":" + server.getPort();
        activity = MainActivityTest.startAndSettle();
        prefs = activity.getPrefs();
        // Clears what the start-up launch stored, so each test begins from empty preferences.
        prefs.edit().clear().commit();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private String resolve(String apiUrls, String webUrl) {
        activity.config = new Config("", "", "", "splash.png", 0, webUrl, apiUrls, "", "", "", "", "", "", "", "", "", "");
        String before = shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
        new MainActivityTask(activity, 0).run();
        String loaded = shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
        // The shadow keeps the last URL from start-up, so an unchanged URL with no stored last_url
        // means this run loaded nothing.
        return loaded.equals(before) && prefs.getString("last_url", null) == null ? null : loaded;
    }

    @Test
    public void apiListLaunchesFirstReachableAfterHostsWithoutAList() {
        // Neither /empty nor /bad yields an address, so the configured /good list is the one used.
        prefs.edit().putString("cached_cdn_url", base + "/empty").putString("cached_api_urls", "[\"" + base + "/bad\"]").commit();

        assertEquals(base + "/site", resolve(base + "/good", base + "/cdn"));

        assertEquals(base + "/site", prefs.getString("last_url", null));
        // org.json writes "/" as "\/", which the replace undoes before comparing the stored,
        // normalized list.
        assertEquals("[\"" + base + "/dead\",\"" + base + "/site\"]", prefs.getString("cached_api_urls", null).replace("\\/", "/"));
        // The CDN is never asked once an API list has given a reachable address.
        assertFalse(asked.stream().anyMatch(path -> path.startsWith("/cdn")));
    }

    @Test
    public void cdnAnswerIsCachedAndLaunchedOnlyWhenItIsAnAddress() {
        // /none answers 404 and has no list, so the CDN is asked and its trimmed answer is both
        // cached and launched.
        assertEquals(base + "/site", resolve(base + "/none", base + "/cdn"));
        assertEquals(base + "/site", prefs.getString("cached_cdn_url", null));

        prefs.edit().clear().commit();
        // A CDN answer that is not an address caches nothing and falls back to the first
        // configured address.
        assertEquals(base + "/none", resolve(base + "/none", base + "/cdn-text"));
        assertNull(prefs.getString("cached_cdn_url", null));
    }

    @Test
    public void fallbackTakesLastUrlThenCachedCdnThenCachedApiThenConfigured() {
        String unreachable = base + "/cdn-missing";
        // The leading space and trailing slash vanish: the first configured entry becomes base +
        // "/conf".
        assertEquals(base + "/conf", resolve(" " + base + "/conf/ , " + base + "/conf2", unreachable));

        prefs.edit().clear().putString("cached_api_urls", "[\"" + base + "/api1\", \"" + base + "/api2\"]").commit();
        assertEquals(base + "/api1", resolve(base + "/conf", unreachable));

        prefs.edit().clear().putString("cached_api_urls", "[\"" + base + "/api1\"]").putString("cached_cdn_url", base + "/cdn1").commit();
        assertEquals(base + "/cdn1", resolve(base + "/conf", unreachable));

        prefs.edit().putString("last_url", base + "/last/").commit();
        // last_url outranks everything and is launched without its trailing slash.
        assertEquals(base + "/last", resolve(base + "/conf", unreachable));
    }

    @Test
    public void exceptionFallsBackAndWithoutAnyAddressNothingLoads() {
        // An address that cannot be built into a request still ends in the fallback.
        assertEquals(base + "/conf", resolve(base + "/conf", "not a url"));

        prefs.edit().clear().commit();
        assertNull(resolve("", "not a url"));
        // A blank API list splits to nothing, so with empty preferences nothing is loaded.
        assertNull(resolve(" ", base + "/cdn-missing"));
    }

    @Test
    public void poolAsksCachedBeforeConfiguredAndEachAddressOnce() {
        // "/a/" normalizes to the stored last_url "/a", and "/b" appears both cached and
        // configured; each is asked once.
        prefs.edit().putString("last_url", base + "/a").putString("cached_api_urls", "[\"" + base + "/b\", \"" + base + "/a/\"]").commit();

        resolve(base + "/c " + base + "/b", base + "/cdn-missing");

        List<String> apiCalls = new ArrayList<>();
        for (String path : asked) {
            if (path.endsWith("/api/index/getAppDomainList")) {
                apiCalls.add(path.substring(0, path.indexOf("/api/")));
            }
        }
        // Stored addresses come before configured ones, in their stored order.
        assertEquals(List.of("/a", "/b", "/c"), apiCalls);
    }
}
