/*
 * Static helpers that read typed values from nested string-keyed EconomicMap trees, returning an
 * empty Optional or a fixed default when a key is absent or holds another type; toMapFromPath
 * applies the single-key toMap to each slash-separated path step.
 */
package com.oracle.svm.enterprise.hosted;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.graalvm.collections.EconomicMap;

public final class EconomicMaps {
    private EconomicMaps() {
        // prevent instantiation
    }

    /**
     * Only the map type is checked; keys and values are cast without inspection.
     */
    @SuppressWarnings("unchecked")
    public static Optional<EconomicMap<String, Object>> toMap(Object value) {
        if (value instanceof EconomicMap<?, ?> map) {
            return Optional.of((EconomicMap<String, Object>) map);
        }
        return Optional.empty();
    }

    public static Optional<EconomicMap<String, Object>> toMap(EconomicMap<String, Object> map, String key) {
        return Optional.ofNullable(map.get(key)).flatMap(EconomicMaps::toMap);
    }

    public static List<Object> toList(EconomicMap<String, Object> map, String key) {
        return toValue(map, key, List.class, List.of());
    }

    public static String toString(EconomicMap<String, Object> map, String key) {
        return toValue(map, key, String.class, "");
    }

    public static Set<String> toSetOfStrings(EconomicMap<String, Object> map, String key) {
        // Elements are not checked to be strings; duplicates collapse, and Set.copyOf throws
        // NullPointerException on a null element.
        return Set.copyOf(toValue(map, key, List.class, List.of()));
    }

    public static Optional<EconomicMap<String, Object>> toMapFromPath(EconomicMap<String, Object> root, String path) {
        if (path == null || root == null || root.isEmpty()) {
            return Optional.empty();
        }
        // For "a/b" the loop reads root.get("a") and then that map's get("b"); any step that is
        // missing or not a map ends with an empty Optional.
        String[] keyComponents = path.split("/");
        EconomicMap<String, Object> currentMap = root;
        for (String keyComponent : keyComponents) {
            Optional<EconomicMap<String, Object>> optionalMap = toMap(currentMap, keyComponent);
            if (optionalMap.isEmpty()) {
                return Optional.empty();
            }
            currentMap = optionalMap.get();
        }
        return Optional.of(currentMap);
    }

    @SuppressWarnings("unchecked")
    private static <T> T toValue(EconomicMap<String, Object> map, String key, Class<T> clazz, T defaultValue) {
        Object value = map.get(key);
        return clazz.isInstance(value) ? (T) value : defaultValue;
    }
}
