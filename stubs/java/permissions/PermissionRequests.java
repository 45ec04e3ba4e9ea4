package permissions;

import android.app.Activity;

/**
 * Stand-in for a renamed support-library class that no registry serves under this name: only the
 * member this project calls, handing on to the Android framework.
 */
public final class PermissionRequests {
    public static void request(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
