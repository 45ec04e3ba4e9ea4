/*
 * Drives a started MainActivity through the clients and bridge that configureWebView attaches,
 * using Robolectric shadows to play the page's side: finishing a load, following links, opening
 * pop-ups, asking for a file and posting to jsBridge. Each test starts a fresh activity with
 * MainActivityTest.startAndSettle, so the background launch has already loaded an address. Started
 * intents, dialogs, permission requests and log lines are read back from the shadows to check what
 * the activity did.
 */
package app.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.example.webviewshell.MainActivity;
import com.example.webviewshell.MainActivityTest;
import com.example.webviewshell.R;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * What a shown page does, through the clients that MainActivity.configureWebView sets.
 */
@RunWith(RobolectricTestRunner.class)
public class PageJobsTest {
    /**
     * Every method of the proxy answers the Uri, so the client's getUrl call sees the given
     * address.
     */
    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(PageJobsTest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    private static void assertViewIntent(Activity activity, String url) {
        // Reads the next intent the activity started; the client must have sent the address out as
        // ACTION_VIEW.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(url), intent.getData());
    }

    @Test
    public void webViewShowsOnlyAfterBothSplashDelayAndPageLoad() throws InterruptedException {
        MainActivity delayed = MainActivityTest.startAndSettle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delayed.config.getSplash_delay()));
        // The delay alone is not enough: no page has finished, so the WebView stays invisible.
        assertEquals(View.INVISIBLE, webView(delayed).getVisibility());

        MainActivity loaded = MainActivityTest.startAndSettle();
        WebView view = webView(loaded);
        shadowOf(view).getWebViewClient().onPageFinished(view, "http://localhost/");
        // A finished page alone is not enough either, until the splash delay has passed.
        assertEquals(View.INVISIBLE, view.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(loaded.config.getSplash_delay()));
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(View.GONE, loaded.findViewById(R.id.splash).getVisibility());
    }

    @Test
    public void notificationPermissionIsAskedUnlessGranted() throws InterruptedException {
        ShadowActivity.PermissionsRequest asked = shadowOf(MainActivityTest.startAndSettle()).getLastRequestedPermission();
        // Asked on start with request code 1001 when the permission is missing.
        assertEquals("android.permission.POST_NOTIFICATIONS", asked.requestedPermissions[0]);
        assertEquals(1001, asked.requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // Once granted, start-up asks for nothing.
        assertNull(shadowOf(MainActivityTest.startAndSettle()).getLastRequestedPermission());
    }

    @Test
    public void outsideLinksGoToAnotherAppAndWebLinksLoadInTheWebView() throws InterruptedException {
        MainActivity activity = MainActivityTest.startAndSettle();
        WebView view = webView(activity);

        // A tel: link is handled by the client (true) and sent to another app.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request("tel:123")));
        assertViewIntent(activity, "tel:123");

        String started = shadowOf(view).getLastLoadedUrl();
        // An https link returns false, letting the WebView load it itself, so the client issues no
        // load of its own.
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request("https://example.com/page")));
        assertEquals(started, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void popUpOpensInFullScreenDialogOrLeavesForAnotherApp() throws InterruptedException {
        MainActivity activity = MainActivityTest.startAndSettle();
        WebView view = webView(activity);
        MainChromeClient chrome = (MainChromeClient) shadowOf(view).getWebChromeClient();
        // A message without a WebViewTransport gives the chrome client nothing to fill in, so no
        // window is created.
        assertFalse(chrome.onCreateWindow(view, false, true, Message.obtain()));

        for (String url : new String[]{"https://example.com/popup", "mailto:someone@example.com"}) {
            WebView.WebViewTransport transport = view.new WebViewTransport();
            // The transport is filled with the pop-up WebView, whose client then decides where the
            // pop-up's first link goes.
            assertTrue(chrome.onCreateWindow(view, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
            WebView popup = transport.getWebView();
            assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request(url)));
        }

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView dialogView = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        // The https pop-up loads in the WebView inside the shown dialog.
        assertEquals("https://example.com/popup", shadowOf(dialogView).getLastLoadedUrl());
        // The dialog's window draws into the display cutout on short edges.
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, dialog.getWindow().getAttributes().layoutInDisplayCutoutMode);
        // The mailto pop-up is sent to another app instead of a dialog.
        assertViewIntent(activity, "mailto:someone@example.com");
    }

    @Test
    public void fileChooserHandsPickedFileOrNullToThePage() throws InterruptedException {
        MainActivity activity = MainActivityTest.startAndSettle();
        WebView view = webView(activity);
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> callback = answers::add;

        assertTrue(shadowOf(view).getWebChromeClient().onShowFileChooser(view, callback, null));
        // A second chooser request answers the first, still pending callback with null.
        assertTrue(shadowOf(view).getWebChromeClient().onShowFileChooser(view, callback, null));
        assertNull(answers.get(0));
        Uri picked = Uri.parse("content://files/1");
        // The picked file reaches the second callback, and the activity then drops its pending
        // callback.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, answers.get(1)[0]);
        assertNull(activity.filePathCallback);

        assertTrue(shadowOf(view).getWebChromeClient().onShowFileChooser(view, callback, null));
        // A cancelled chooser gives the page null.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(2));
    }

    @Test
    public void jsBridgeLogsPostedMessages() throws InterruptedException {
        JsBridge bridge = (JsBridge) shadowOf(webView(MainActivityTest.startAndSettle())).getJavascriptInterface("jsBridge");
        bridge.postMessage("login", "{\"id\":7}");
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("jsBridge")) {
            logged.add(item.msg);
        }
        // The bridge logs the name and the data as two lines under the tag "jsBridge".
        assertEquals(List.of("postMessage name=login", "postMessage data={\"id\":7}"), logged);
    }
}
