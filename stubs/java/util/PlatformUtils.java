package util;

import time.SystemTimeSource;

/**
 * Stand-in for a renamed library utility class that no registry serves under this name: the
 * shared instance and the constructor this project calls.
 */
public final class PlatformUtils {
    public static PlatformUtils instance;

    public PlatformUtils(SystemTimeSource clock) {
    }
}
