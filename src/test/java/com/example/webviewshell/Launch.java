/*
 * Manual run rather than a check: starts MainActivity against the back end named in
 * assets/config.json, waits out the splash delay, marks the loaded page finished because
 * Robolectric's WebView never loads it, and prints the loaded address, which view is shown and any
 * permission requested. It asserts nothing.
 */
package com.example.webviewshell;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as the Android host would, against the back end in assets/config.json:
 * mvn -B -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws InterruptedException {
        MainActivity activity = MainActivityTest.startAndSettle();
        WebView webView = activity.findViewById(R.id.webview);
        ShadowWebView shadowWebView = shadowOf(webView);
        // Lets the delayed splash task run, so the WebView can be shown once the page counts as
        // finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(activity.config.getSplash_delay()));
        String url = shadowWebView.getLastLoadedUrl();
        if (url != null) {
            // Robolectric never finishes a load, so the test reports it itself; without an address
            // the splash stays.
            shadowWebView.getWebViewClient().onPageFinished(webView, url);
        }
        System.out.println("Loaded URL: " + url);
        System.out.println("Shown: " + (webView.getVisibility() == View.VISIBLE ? "WebView" : "splash"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        System.out.println("Permission requested: " + (request == null ? "none"
                : String.join(", ", request.requestedPermissions) + " (request code " + request.requestCode + ")"));
    }
}
