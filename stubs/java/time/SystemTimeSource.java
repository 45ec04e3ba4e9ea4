package time;

/**
 * Stand-in for a renamed library clock that no registry serves under this name: the shared
 * instance and the constructor this project calls.
 */
public final class SystemTimeSource {
    public static SystemTimeSource instance;

    public SystemTimeSource(int unused) {
    }
}
