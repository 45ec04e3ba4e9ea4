/*
 * Starts MainActivity under Robolectric and checks its start-up state: the shipped config's splash
 * and delay, the splash shown, the WebView hidden, and the clients and bridge attached.
 * startAndSettle is shared by the other test classes to get a started activity whose start thread
 * has loaded an address.
 */
package com.example.webviewshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import app.webview.JsBridge;
import app.webview.MainChromeClient;
import app.webview.MainWebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Starts the activity and waits (at most 30 s) until its start thread has loaded an address. */
    public static MainActivity startAndSettle() throws InterruptedException {
        // setup runs the activity through create, start and resume.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.webview));
        long deadline = System.currentTimeMillis() + 30_000;
        // Idling the main looper runs the load posted by the background thread; the loop gives up
        // after 30 s and returns the activity even if nothing was loaded.
        while (webView.getLastLoadedUrl() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return activity;
    }

    @Test
    public void startReadsConfigShowsSplashAndSetsUpWebView() throws InterruptedException {
        MainActivity activity = startAndSettle();

        assertEquals("splash.png", activity.config.getSplash());
        assertEquals(2000L, activity.config.getSplash_delay());
        ImageView splash = activity.findViewById(R.id.splash);
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertNotNull(splash.getDrawable());
        WebView webView = activity.findViewById(R.id.webview);
        // The WebView stays hidden until both the splash delay and a finished page.
        assertEquals(View.INVISIBLE, webView.getVisibility());
        ShadowWebView shadow = shadowOf(webView);
        assertTrue(shadow.getWebViewClient() instanceof MainWebViewClient);
        assertTrue(shadow.getWebChromeClient() instanceof MainChromeClient);
        assertTrue(shadow.getJavascriptInterface("jsBridge") instanceof JsBridge);
    }
}
