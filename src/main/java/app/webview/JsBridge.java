/*
 * Exposes postMessage to page JavaScript through the WebView interface annotation; it only logs
 * the message name and data at error level.
 */
package app.webview;

import android.util.Log;
import android.webkit.JavascriptInterface;

public final class JsBridge {
    @JavascriptInterface
    public final void postMessage(String name, String data) {
        Log.e("jsBridge", "postMessage name=".concat(name));
        Log.e("jsBridge", "postMessage data=".concat(data));
    }
}
