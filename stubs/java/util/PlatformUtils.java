package util;

import java.util.regex.Pattern;

import time.SystemTimeSource;

/**
 * Stand-in for a renamed library utility class that no registry serves under this name: the
 * shared instance, the pattern and the constructor this project calls.
 */
public final class PlatformUtils {
    public static PlatformUtils instance;

    /** A key format: letters, digits, '-' and '_'. */
    public static final Pattern FORMAT_PATTERN = Pattern.compile("[A-Za-z0-9_-]+");

    public PlatformUtils(SystemTimeSource clock) {
    }
}
