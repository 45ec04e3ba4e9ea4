package compat;

import android.content.Context;
import android.os.Process;

/**
 * Stand-in for a renamed support-library class that no registry serves under this name: only the
 * members this project calls, handing on to the Android framework.
 */
public final class ContextSupport {
    public static final Object lock = new Object();

    /** 0 when the permission is granted to this process, -1 when it is not. */
    public static int checkPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
