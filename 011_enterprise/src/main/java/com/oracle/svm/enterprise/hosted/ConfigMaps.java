/*
 * Static helpers for reading nested configuration data held in String-keyed EconomicMaps. A
 * missing key or a value of the wrong type never throws: map lookups return an empty Optional, and
 * string or list lookups fall back to an empty String or an empty List. findMapByPath chains
 * getMap along a slash-separated path.
 */
package com.oracle.svm.enterprise.hosted;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.graalvm.collections.EconomicMap;

public final class ConfigMaps {

    private ConfigMaps() {
    }

    @SuppressWarnings("rawtypes")
    public static Optional<EconomicMap<String, Object>> asMap(Object value) {
        // Any EconomicMap is accepted and treated as String-keyed without checking its keys; any
        // other value, including null, gives an empty Optional.
        if (value instanceof EconomicMap map) {
            @SuppressWarnings("unchecked")
            var result = (EconomicMap<String, Object>) map;
            return Optional.of(result);
        }
        return Optional.empty();
    }

    public static Optional<EconomicMap<String, Object>> getMap(EconomicMap<String, Object> configurationMap, String key) {
        return Optional.ofNullable(configurationMap.get(key)).flatMap(ConfigMaps::asMap);
    }

    public static List<Object> getList(EconomicMap<String, Object> conditionMap, String key) {
        return getTypedValue(conditionMap, key, List.class, List.of());
    }

    public static String getString(EconomicMap<String, Object> configurationMap, String key) {
        return getTypedValue(configurationMap, key, String.class, "");
    }

    public static Set<String> getStringSet(EconomicMap<String, Object> conditionMap, String key) {
        // Set.copyOf removes duplicate entries and throws NullPointerException if the list holds a
        // null element.
        return Set.copyOf(getTypedValue(conditionMap, key, List.class, List.of()));
    }

    public static Optional<EconomicMap<String, Object>> findMapByPath(EconomicMap<String, Object> moduleElementMap, String path) {
        if (path == null || moduleElementMap == null || moduleElementMap.isEmpty()) {
            return Optional.empty();
        }
        // For example, the path "a/b" on {a: {b: {x: 1}}} steps into a, then b, and returns {x:
        // 1}; if any segment is missing or is not a map, the result is empty.
        var pathParts = path.split("/");
        var candidateMap = moduleElementMap;
        for (var pathPart : pathParts) {
            var virtualMethod = ConfigMaps.getMap(candidateMap, pathPart);
            if (virtualMethod.isEmpty()) {
                return Optional.empty();
            }
            candidateMap = virtualMethod.get();
        }
        return Optional.of(candidateMap);
    }

    private static <T> T getTypedValue(EconomicMap<String, Object> conditionMap, String key, Class<T> expectedType, T fallbackValue) {
        Object value = conditionMap.get(key);
        // A null value fails isInstance, so a null or missing value returns the fallback just as a
        // value of another type does.
        return expectedType.isInstance(value) ? expectedType.cast(value) : fallbackValue;
    }

}
