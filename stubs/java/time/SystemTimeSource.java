package time;

/**
 * Stand-in for a renamed library clock that no registry serves under this name: the shared
 * instance this project sets.
 */
public final class SystemTimeSource {
    public static SystemTimeSource instance;
}
