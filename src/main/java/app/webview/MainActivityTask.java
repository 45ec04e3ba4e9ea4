/*
 * A Runnable that performs one of three actions on MainActivity, chosen by its action code. Action
 * 0 picks the URL to open: it builds a pool of cached and configured base URLs and asks each in
 * turn for a domain list. It caches that list and launches the first reachable domain. Failing
 * that it tries a domain read from the configured web URL, and last of all pickFallbackUrl. Action
 * 1 marks the start delay as over and asks the activity to show the WebView. Any other code asks
 * for the notification permission if needed.
 */
package app.webview;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.util.Patterns;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.example.webviewshell.Config;
import com.example.webviewshell.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.json.JSONArray;

public final class MainActivityTask implements Runnable {
    /**
     * 0 resolves and launches the URL, 1 ends the start delay, and any other value requests the
     * notification permission.
     */
    public final int action;

    public final MainActivity activity;

    public MainActivityTask(MainActivity mainActivity, int action) {
        this.action = action;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                MainActivity mainActivity = this.activity;
                // Action 0 makes blocking network calls, so it must not run on the main thread.
                try {
                    // The order of additions sets the request order: the last opened URL, then the
                    // cached CDN URL, then the cached API list, then the configured API URLs.
                    ArrayList arrayList = new ArrayList();
                    String last_url = mainActivity.getPrefs().getString("last_url", null);
                    if (last_url != null) {
                        String normalizeUrl = MainActivity.normalizeUrl(last_url);
                        if (normalizeUrl != null) {
                            arrayList.add(normalizeUrl);
                        }
                    }
                    String cached_cdn_url = mainActivity.getPrefs().getString("cached_cdn_url", null);
                    if (cached_cdn_url != null) {
                        String normalizeUrl2 = MainActivity.normalizeUrl(cached_cdn_url);
                        if (normalizeUrl2 != null) {
                            arrayList.add(normalizeUrl2);
                        }
                    }
                    SharedPreferences prefs = mainActivity.getPrefs();
                    ArrayList arrayList2 = new ArrayList();
                    for (String url : MainActivity.parseUrlArray(prefs.getString("cached_api_urls", null))) {
                        String normalizeUrl3 = MainActivity.normalizeUrl(url);
                        if (normalizeUrl3 != null) {
                            arrayList2.add(normalizeUrl3);
                        }
                    }
                    arrayList.addAll(arrayList2);
                    Config config = mainActivity.config;
                    ArrayList arrayList3 = new ArrayList();
                    for (String url : MainActivity.splitUrls(config.getApi_urls())) {
                        String normalizeUrl4 = MainActivity.normalizeUrl(url);
                        if (normalizeUrl4 != null) {
                            arrayList3.add(normalizeUrl4);
                        }
                    }
                    arrayList.addAll(arrayList3);
                    // distinct keeps the first occurrence, so a URL that is both cached and
                    // configured is tried at its earlier place.
                    List pool = CollectionsKt.distinct(arrayList);
                    Log.i("HostCheck", "最终 API 请求域名池: " + pool);
                    ArrayList arrayList4 = new ArrayList();
                    Iterator it = pool.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        // The domain-list path is added to each base URL in turn; the loop stops
                        // at the first reply that parses to a non-empty list, and an empty one
                        // moves on to the next base.
                        String apiUrl = ((String) it.next()) + "/api/index/getAppDomainList";
                        Log.i("HostCheck", "请求 API: " + apiUrl);
                        List parseUrlArray = MainActivity.parseUrlArray(MainActivity.fetchBody(apiUrl));
                        if (!parseUrlArray.isEmpty()) {
                            ArrayList arrayList5 = new ArrayList();
                            Iterator it2 = parseUrlArray.iterator();
                            while (it2.hasNext()) {
                                String normalizeUrl5 = MainActivity.normalizeUrl((String) it2.next());
                                if (normalizeUrl5 != null) {
                                    arrayList5.add(normalizeUrl5);
                                }
                            }
                            // Only that first non-empty reply is kept, and entries that fail
                            // normalization are dropped.
                            arrayList4.addAll(arrayList5);
                            break;
                        } else {
                            HostLog.logError("没有获取到链接");
                        }
                    }
                    if (!arrayList4.isEmpty()) {
                        List domains = CollectionsKt.distinct(arrayList4);
                        Log.i("HostCheck", "API 返回域名: " + domains);
                        // The list replaces the cached API URLs before reachability is checked, so
                        // the next start tries these domains even if none answers now.
                        mainActivity.getPrefs().edit().putString("cached_api_urls", new JSONArray(domains).toString()).apply();

                        Iterator it3 = domains.iterator();
                        Object obj = null;
                        // Domains are probed in order and the first reachable one is launched;
                        // return ends the task, so no later fallback runs.
                        while (true) {
                            if (!it3.hasNext()) {
                                break;
                            }
                            Object next = it3.next();
                            if (MainActivity.isUrlReachable((String) next)) {
                                obj = next;
                                break;
                            }
                        }
                        String reachableUrl = (String) obj;
                        if (reachableUrl != null) {
                            mainActivity.launchWithUrl(reachableUrl);
                            return;
                        }
                    }
                    Config config2 = mainActivity.config;
                    // The timestamp parameter makes each request URL unique, so caches along the
                    // way do not return an earlier body.
                    String cdnUrl = config2.getWeb_url() + "?_ts=" + System.currentTimeMillis();
                    Log.i("HostCheck", "请求 CDN 链接: " + cdnUrl);
                    OkHttpClient client = new OkHttpClient();
                    Request.Builder builder = new Request.Builder();
                    builder.url(cdnUrl);
                    builder.method("GET", null);
                    Request request = builder.build();
                    // execute blocks until the response arrives; a network error throws into the
                    // catch below, which still tries the fallback.
                    ResponseBody body = client.newCall(request).execute().body();
                    String responseText;
                    if (body != null) {
                        responseText = StringsKt.trim(body.string()).toString();
                    } else {
                        responseText = null;
                    }
                    String cdnDomain = MainActivity.normalizeUrl(responseText);
                    if (cdnDomain != null && cdnDomain.length() != 0 && !StringsKt.isBlank(cdnDomain)) {
                        String trimmed = StringsKt.trim(cdnDomain).toString();
                        if ((StringsKt.startsWith(trimmed, "http://", false) || StringsKt.startsWith(trimmed, "https://", false)) && Patterns.WEB_URL.matcher(trimmed).matches()) {
                            Log.i("HostCheck", "CDN 获取到域名: " + cdnDomain);
                            // The domain is cached even when it is unreachable, so the next start
                            // places it second in the pool.
                            mainActivity.getPrefs().edit().putString("cached_cdn_url", cdnDomain).apply();
                            if (MainActivity.isUrlReachable(cdnDomain)) {
                                mainActivity.launchWithUrl(cdnDomain);
                                return;
                            }
                        } else {
                            // A rejected reply is logged as a warning and control falls through to
                            // the fallback.
                            Log.w("HostCheck", String.valueOf(responseText));
                        }
                    } else {
                        Log.w("HostCheck", String.valueOf(responseText));
                    }
                    SharedPreferences prefs2 = mainActivity.getPrefs();
                    Config config3 = mainActivity.config;
                    // A null result means nothing is left to open, and only an error is logged.
                    String fallbackUrl = MainActivity.pickFallbackUrl(prefs2, config3);
                    if (fallbackUrl != null) {
                        mainActivity.launchWithUrl(fallbackUrl);
                        return;
                    } else {
                        HostLog.logError("没有可用的访问域名（远程+缓存均失败）");
                        return;
                    }
                } catch (Exception e) {
                    // An exception at any step skips the rest and goes straight to the fallback; a
                    // missing message is logged as "Unknown error".
                    e.printStackTrace();
                    String message = e.getMessage();
                    if (message == null) {
                        message = "Unknown error";
                    }
                    HostLog.logError(message);
                    SharedPreferences prefs3 = mainActivity.getPrefs();
                    Config config4 = mainActivity.config;
                    String fallbackUrl2 = MainActivity.pickFallbackUrl(prefs3, config4);
                    if (fallbackUrl2 != null) {
                        mainActivity.launchWithUrl(fallbackUrl2);
                        return;
                    } else {
                        HostLog.logError("兜底失败：无任何可用域名");
                        return;
                    }
                }
            case 1:
                MainActivity mainActivity2 = this.activity;
                // MainWebViewClient sets pageLoaded and calls the same method, so each path
                // records its own flag before asking the activity to show the WebView.
                mainActivity2.delayElapsed = true;
                mainActivity2.showWebViewIfReady();
                return;
            default:
                MainActivity mainActivity3 = this.activity;
                // Runtime notification permission exists only from API 33. 1001 is the request
                // code for the result.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(mainActivity3, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(mainActivity3, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1001);
                    return;
                }
                // On older versions, or when the permission is already granted, nothing is done.
                return;
        }
    }
}
