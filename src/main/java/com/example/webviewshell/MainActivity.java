/*
 * Runs a WebView shell: onCreate reads assets/config.json with Gson, shows its splash image, sets
 * up the WebView, and starts three MainActivityTask jobs (one on a new thread, one posted on the
 * main looper after splash_delay, one run at once). The WebView replaces the splash only once both
 * delayElapsed and pageLoaded are true, in either order, through showWebViewIfReady. The static
 * helpers normalize addresses, read the cached and configured address lists, fetch or probe an
 * address over OkHttp, and pick a fallback address in a fixed order from the "webview_shell"
 * preferences. A page's file upload is answered once through filePathCallback in onActivityResult.
 */
package com.example.webviewshell;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import app.webview.JsBridge;
import app.webview.MainActivityTask;
import app.webview.MainChromeClient;
import app.webview.MainWebViewClient;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

public class MainActivity extends Activity {
    /** The request code of the file chooser started for a page's upload. */
    private static final int FILE_CHOOSER_REQUEST = 1002;

    /** Schemes that a WebView shows itself; any other goes to another app. */
    private static final List<String> WEBVIEW_SCHEMES = Arrays.asList("http", "https", "about", "javascript", "data", "blob");

    /**
     * Shared client for fetchBody; CHECK_CLIENT is derived from it with newBuilder, so both share
     * OkHttp's connection pool and dispatcher.
     */
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient();

    /** A short-timeout client that reports redirects instead of following them. */
    private static final OkHttpClient CHECK_CLIENT = HTTP_CLIENT.newBuilder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .followRedirects(false)
            .build();

    public Config config;
    /**
     * Set by the delayed task; showWebViewIfReady needs it together with pageLoaded.
     */
    public boolean delayElapsed;
    /**
     * Set once a page has finished loading; may become true before or after delayElapsed.
     */
    public boolean pageLoaded;
    /**
     * Pending answer for a page's file upload; onActivityResult hands it one result and then
     * clears it.
     */
    public ValueCallback<Uri[]> filePathCallback;
    public final FileChooserLauncher fileChooserLauncher = new FileChooserLauncher();

    private WebView webView;
    private ImageView splash;

    /** Starts the chooser of a page's file upload; the result reaches onActivityResult. */
    public final class FileChooserLauncher {
        /**
         * The chooser's result comes back to onActivityResult under request code 1002, which is
         * how it is told apart from other results.
         */
        public void launch(Intent intent) {
            startActivityForResult(intent, FILE_CHOOSER_REQUEST);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById can find the WebView and splash views.
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webview);
        splash = findViewById(R.id.splash);
        try (Reader reader = new InputStreamReader(getAssets().open("config.json"), StandardCharsets.UTF_8)) {
            // Both reads share one try, so a missing config or a missing splash image stops the
            // activity with IllegalStateException rather than running without a config.
            config = new Gson().fromJson(reader, Config.class);
            splash.setImageBitmap(BitmapFactory.decodeStream(getAssets().open(config.getSplash())));
        } catch (IOException e) {
            throw new IllegalStateException("assets/config.json or its splash cannot be read", e);
        }
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        // Multiple-window support makes pop-ups reach MainChromeClient.onCreateWindow instead of
        // replacing the current page.
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // The clients and bridge are attached before any task runs, so the first load by
        // launchWithUrl already goes through them.
        configureWebView(webView);
        new Thread(new MainActivityTask(this, 0)).start();
        // The delay comes from config.splash_delay in milliseconds (2000 in the shipped config),
        // counted from the end of onCreate.
        new Handler(Looper.getMainLooper()).postDelayed(new MainActivityTask(this, 1), config.getSplash_delay());
        new MainActivityTask(this, 2).run();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with other request codes, or with no pending upload, are left alone.
        if (requestCode != FILE_CHOOSER_REQUEST || filePathCallback == null) {
            return;
        }
        // A cancelled pick or an empty result gives null, so the page receives null instead of an
        // array; for example RESULT_CANCELED yields null.
        Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
        filePathCallback.onReceiveValue(uri != null ? new Uri[]{uri} : null);
        // Cleared so that a later result cannot answer the same upload twice.
        filePathCallback = null;
    }

    public SharedPreferences getPrefs() {
        // One private preferences file holds last_url, cached_cdn_url and cached_api_urls for
        // every launch.
        return getSharedPreferences("webview_shell", MODE_PRIVATE);
    }

    public static String normalizeUrl(String s) {
        if (s == null || s.trim().isEmpty()) {
            return null;
        }
        String url = s.trim();
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** The non-blank strings of a JSON array; empty for null, blank or anything but an array. */
    public static List<String> parseUrlArray(String s) {
        List<String> urls = new ArrayList<>();
        if (s == null || s.trim().isEmpty()) {
            return urls;
        }
        try {
            // Entries are kept as written, untrimmed; numbers, objects and blank strings are
            // skipped, so ["a", 3, " "] gives ["a"].
            JSONArray array = new JSONArray(s.trim());
            for (int i = 0; i < array.length(); i++) {
                Object item = array.opt(i);
                if (item instanceof String && !((String) item).trim().isEmpty()) {
                    urls.add((String) item);
                }
            }
        } catch (JSONException e) {
            // Not a JSON array: only the constructor throws, so no address was taken.
        }
        return urls;
    }

    /** The addresses of api_urls, which are separated by commas or white space. */
    public static List<String> splitUrls(String s) {
        List<String> urls = new ArrayList<>();
        if (s != null) {
            // A leading separator makes split return an empty first piece, which the check below
            // drops: " a , b\nc" gives a, b, c.
            for (String url : s.split("[,\\s]+")) {
                if (!url.isEmpty()) {
                    urls.add(url);
                }
            }
        }
        return urls;
    }

    /** The body of a successful GET, else null. */
    public static String fetchBody(String url) {
        // Any failure, including an address that Request.Builder rejects, gives null, as does a
        // non-2xx answer; try-with-resources closes the response.
        try (Response response = HTTP_CLIENT.newCall(new Request.Builder().url(url).build()).execute()) {
            return response.isSuccessful() ? response.body().string() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** True when a GET answers 2xx or 3xx. */
    public static boolean isUrlReachable(String url) {
        // Because redirects are not followed, a 3xx answer itself counts as reachable; the 5 s
        // timeouts keep a dead host from stalling the probe.
        try (Response response = CHECK_CLIENT.newCall(new Request.Builder().url(url).build()).execute()) {
            return response.code() >= 200 && response.code() < 400;
        } catch (Exception e) {
            return false;
        }
    }

    /** Stores the address as last_url and loads it; called from the background thread. */
    public void launchWithUrl(String url) {
        // The address is stored before loading, so the next launch's fallback sees it; apply
        // writes it in the background.
        getPrefs().edit().putString("last_url", url).apply();
        // WebView calls must happen on the UI thread, so the load is posted there from the calling
        // thread.
        runOnUiThread(() -> webView.loadUrl(url));
    }

    /** The first of last_url, cached_cdn_url, cached_api_urls[0] and api_urls[0]; null with none. */
    public static String pickFallbackUrl(SharedPreferences prefs, Config config) {
        // Only the first entry of each list takes part; a blank or unparsable list simply
        // contributes null.
        List<String> cached = parseUrlArray(prefs.getString("cached_api_urls", null));
        List<String> configured = splitUrls(config.getApi_urls());
        for (String url : Arrays.asList(prefs.getString("last_url", null), prefs.getString("cached_cdn_url", null),
                cached.isEmpty() ? null : cached.get(0), configured.isEmpty() ? null : configured.get(0))) {
            String normalized = normalizeUrl(url);
            if (normalized != null) {
                return normalized;
            }
        }
        return null;
    }

    public void showWebViewIfReady() {
        // Called from both conditions' paths; whichever becomes true second makes the swap.
        if (delayElapsed && pageLoaded) {
            splash.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
        }
    }

    public static boolean shouldOpenExternally(Activity activity, String url) {
        String scheme = Uri.parse(url).getScheme();
        return scheme != null && !WEBVIEW_SCHEMES.contains(scheme.toLowerCase(Locale.ROOT));
    }

    public void configureWebView(WebView view) {
        // Takes the view as a parameter, so any WebView can get the same clients bound to this
        // activity; the bridge is exposed to page script under the global name jsBridge.
        view.setWebViewClient(new MainWebViewClient(this));
        view.setWebChromeClient(new MainChromeClient(this));
        view.addJavascriptInterface(new JsBridge(), "jsBridge");
    }
}
