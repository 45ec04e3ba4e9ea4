/*
 * Runs the temporary WebView that MainChromeClient creates for a new window. Its first navigation
 * request carries the pop-up's URL. An external URL goes to another app, and any other URL opens
 * in a new WebView shown in a full-screen dialog. In both cases the temporary view is stopped and
 * destroyed.
 */
package app.webview;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.example.webviewshell.MainActivity;

public final class PopupWebViewClient extends WebViewClient {
    public final MainActivity activity;
    /**
     * The temporary view this client is attached to; it is destroyed once its first navigation
     * with a URL has been passed on.
     */
    public final WebView captureView;

    public PopupWebViewClient(MainActivity mainActivity, WebView webView) {
        this.activity = mainActivity;
        this.captureView = webView;
    }

    @Override
    public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        super.onPageStarted(webView, url, bitmap);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        String url;
        Uri requestUri = webResourceRequest != null ? webResourceRequest.getUrl() : null;
        if (requestUri == null || (url = requestUri.toString()) == null) {
            // With no URL there is nothing to pass on, so false leaves the request to the WebView.
            return false;
        }
        MainActivity mainActivity = this.activity;
        if (MainActivity.shouldOpenExternally(mainActivity, url)) {
            try {
                mainActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Once the URL has been passed on, the temporary view is no longer needed; errors
            // while destroying it are ignored.
            try {
                this.captureView.stopLoading();
                this.captureView.destroy();
            } catch (Exception ignored) {
            }
            return true;
        }
        // The dialog's view gets the same settings as the temporary view, and then
        // MainActivity.configureWebView is applied to it.
        WebView popupView = new WebView(mainActivity);
        WebSettings settings = popupView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        mainActivity.configureWebView(popupView);
        // Full-screen theme without a title bar; being cancelable lets Back dismiss the pop-up.
        Dialog dialog = new Dialog(mainActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(popupView);
        dialog.setCancelable(true);
        // The dialog's view is destroyed once the user dismisses the pop-up.
        dialog.setOnDismissListener(dismissed -> popupView.destroy());
        Window window = dialog.getWindow();
        if (window != null) {
            // Adding FLAG_FULLSCREEN and clearing FLAG_FORCE_NOT_FULLSCREEN hides the status bar
            // while the dialog is shown.
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            // The display cutout mode field exists only from API 28, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams attributes = window.getAttributes();
                WindowHelper.enableCutoutMode(attributes);
                window.setAttributes(attributes);
            }
            // Makes the dialog window fill the screen in both directions.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        popupView.loadUrl(url);
        dialog.show();
        try {
            // captureView is destroyed only after the dialog with its own separate view is shown.
            this.captureView.stopLoading();
            this.captureView.destroy();
        } catch (Exception ignored) {
        }
        return true;
    }
}
