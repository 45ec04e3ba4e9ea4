/*
 * Handles WebView chrome callbacks for MainActivity: requests for new windows and file pickers.
 * onCreateWindow returns a fresh WebView, run by PopupWebViewClient, through the window transport
 * in the message. onShowFileChooser stores the page's callback on the activity and starts the
 * activity's file chooser launcher with a picker intent.
 */
package app.webview;

import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.example.webviewshell.MainActivity;

public final class MainChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public MainChromeClient(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message message) {
        Object obj = message != null ? message.obj : null;
        WebView.WebViewTransport webViewTransport = obj instanceof WebView.WebViewTransport ? (WebView.WebViewTransport) obj : null;
        // Without a transport in the message there is nowhere to put a new view, so returning
        // false declines the window.
        if (webViewTransport == null) {
            return false;
        }
        MainActivity mainActivity = this.activity;
        // This view only catches the pop-up's URL: PopupWebViewClient opens that URL elsewhere and
        // destroys the view.
        WebView popupView = new WebView(mainActivity);
        WebSettings settings = popupView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        popupView.setWebViewClient(new PopupWebViewClient(mainActivity, popupView));
        webViewTransport.setWebView(popupView);
        if (message != null) {
            // sendToTarget hands the transport back so the WebView links the new window to
            // popupView, and returning true reports that the window was created.
            message.sendToTarget();
        }
        return true;
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        MainActivity mainActivity = this.activity;
        ValueCallback<Uri[]> previousCallback = mainActivity.filePathCallback;
        if (previousCallback != null) {
            // Only one chooser can be pending. An earlier callback still waiting is answered with
            // null, which cancels it, before the new one replaces it.
            previousCallback.onReceiveValue(null);
        }
        mainActivity.filePathCallback = valueCallback;
        Intent intent = fileChooserParams != null ? fileChooserParams.createIntent() : null;
        if (intent == null) {
            // Without chooser params, a generic GET_CONTENT request for any openable file type is
            // used.
            intent = new Intent("android.intent.action.GET_CONTENT");
            intent.setType("*/*");
            intent.addCategory("android.intent.category.OPENABLE");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        try {
            mainActivity.fileChooserLauncher.launch(intent);
            return true;
        } catch (Exception ignored) {
            // If the launch fails, the stored callback is cleared and false tells the WebView that
            // no chooser is showing.
            mainActivity.filePathCallback = null;
            return false;
        }
    }
}
