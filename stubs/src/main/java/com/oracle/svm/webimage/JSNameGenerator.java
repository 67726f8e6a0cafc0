// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.webimage;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Names in the generated JavaScript. */
public final class JSNameGenerator {
    private static final Set<String> RESERVED = ConcurrentHashMap.newKeySet();

    private JSNameGenerator() {
    }

    /** Keeps the name for the caller, so that no generated name takes it; returns it. */
    public static String registerReservedSymbol(String name) {
        RESERVED.add(name);
        return name;
    }

    /** Gives each key one name, the prefix followed by a running number. */
    public static final class NameCache<T> {
        private final String prefix;
        private final Map<T, String> names = new HashMap<>();

        public NameCache(String prefix) {
            this.prefix = prefix;
        }

        public synchronized String get(T key) {
            return names.computeIfAbsent(key, k -> prefix + names.size());
        }
    }
}
