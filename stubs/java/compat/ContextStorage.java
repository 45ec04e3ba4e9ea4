package compat;

import android.content.Context;
import android.os.Build;

/**
 * Stand-in for a renamed support-library class that no registry serves under this name: only the
 * member this project calls, handing on to the Android framework.
 */
public final class ContextStorage {
    /** The device-protected storage context from API 24, the context itself below. */
    public static Context storageContext(Context context) {
        return Build.VERSION.SDK_INT >= 24 ? context.createDeviceProtectedStorageContext() : context;
    }
}
