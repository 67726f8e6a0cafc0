// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.nativeimage;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The registry of singletons of an image, one object per key class. */
public final class ImageSingletons {
    private static final Map<Class<?>, Object> singletons = new ConcurrentHashMap<>();

    private ImageSingletons() {
    }

    public static <T> void add(Class<T> key, T value) {
        if (singletons.putIfAbsent(key, value) != null) {
            throw new IllegalStateException("ImageSingletons.add: key " + key.getName() + " is already registered");
        }
    }

    public static <T> T lookup(Class<T> key) {
        Object value = singletons.get(key);
        if (value == null) {
            throw new IllegalStateException("ImageSingletons.lookup: key " + key.getName() + " is not registered");
        }
        return key.cast(value);
    }

    public static boolean contains(Class<?> key) {
        return singletons.containsKey(key);
    }

    /** The keys registered so far. */
    public static Set<Class<?>> keys() {
        // This and clear exist only in this stub, not the real class.
        return Set.copyOf(singletons.keySet());
    }

    /** Empties the registry: each image build starts with none. */
    public static void clear() {
        singletons.clear();
    }
}
