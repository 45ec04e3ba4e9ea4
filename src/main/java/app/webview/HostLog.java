/*
 * Writes error messages to the Android log under the HostCheck tag.
 */
package app.webview;

import android.util.Log;

public final class HostLog {
    public static void logError(String msg) {
        Log.e("HostCheck", msg, null);
    }
}
