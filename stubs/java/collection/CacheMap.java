package collection;

import java.util.HashMap;

/**
 * Stand-in for a renamed support-library map that no registry serves under this name: a plain map
 * from the JDK.
 */
public final class CacheMap extends HashMap<Object, Object> {
}
