/*
 * Handles navigation for the main WebView. Each finished page sets the activity's pageLoaded flag
 * and asks it to show the WebView. URLs that shouldOpenExternally selects are handed to another
 * app through an ACTION_VIEW intent, both when a load starts and when a navigation is requested.
 */
package app.webview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.example.webviewshell.MainActivity;

public final class MainWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public MainWebViewClient(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        MainActivity mainActivity = this.activity;
        // The flag is set before the call so the readiness check sees the page as loaded.
        mainActivity.pageLoaded = true;
        mainActivity.showWebViewIfReady();
    }

    @Override
    public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        super.onPageStarted(webView, url, bitmap);
        // Here the load is not stopped, so the page keeps loading in this WebView while the
        // external app is opened too.
        if (url != null) {
            MainActivity mainActivity = this.activity;
            if (MainActivity.shouldOpenExternally(mainActivity, url)) {
                try {
                    mainActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        // A null request becomes the string "null" through String.valueOf, and that string is what
        // shouldOpenExternally receives.
        String url = String.valueOf(webResourceRequest != null ? webResourceRequest.getUrl() : null);
        MainActivity mainActivity = this.activity;
        if (MainActivity.shouldOpenExternally(mainActivity, url)) {
            try {
                mainActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A failed launch is only printed; true is still returned, so this WebView does not
            // load the URL.
            return true;
        }
        // Returning false lets this WebView load the URL itself, once, with the request as it was.
        return false;
    }
}
