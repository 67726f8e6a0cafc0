package com.oracle.svm.enterprise.sbom;

import java.util.List;
import java.util.Optional;

import org.graalvm.collections.EconomicMap;

final class JsonUtils {

    /**
     * The cast is unchecked; the map is assumed to have String keys.
     */
    static Optional<EconomicMap<String, Object>> asMap(Object mapObj) {
        if (mapObj instanceof EconomicMap) {
            return Optional.of((EconomicMap<String, Object>) mapObj);
        }
        return Optional.empty();
    }

    /**
     * A missing key, a null value and a non-map value all give empty.
     */
    static Optional<EconomicMap<String, Object>> getMap(EconomicMap<String, Object> map, String key) {
        return Optional
                        .ofNullable(map.get(key))
                        .flatMap(JsonUtils::asMap);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static List<Object> getList(EconomicMap<String, Object> map, String key) {
        // A missing or non-list value gives an immutable empty list.
        return Optional.ofNullable(map.get(key)).filter(e -> e instanceof List).map(List.class::cast).orElseGet(List::of);
    }

    static String getString(EconomicMap<String, Object> map, String key) {
        // A missing or non-String value gives "".
        return Optional.ofNullable(map.get(key)).filter(e -> e instanceof String).map(String.class::cast).orElse("");
    }

    /**
     * Follows a "/"-separated path of keys through nested maps. Example:
     *
     * <pre>{@code
     * {
     *   "metadata": {
     *     "component": {
     *       "name": "com.example.app",
     *       "cpe": "cpe:2.3:a:example:app:0.0.0:*:*:*:*:*:*:*"
     *     }
     *   }
     * }
     * }</pre>
     *
     * For this object, {@code getMapAt(json, "metadata/component")} returns the "component" map.
     * Returns empty if the path or map is missing, the map is empty, or a step is not a map.
     */
    static Optional<EconomicMap<String, Object>> getMapAt(EconomicMap<String, Object> map, String path) {
        if (path == null || map == null || map.isEmpty()) {
            return Optional.empty();
        }
        // Only the root map is checked for emptiness; an empty map at the end of the path is still
        // returned.
        String[] split = path.split("/");
        EconomicMap<String, Object> rover = map;
        for (String field : split) {
            Optional<EconomicMap<String, Object>> next = getMap(rover, field);
            if (next.isEmpty()) {
                return Optional.empty();
            }
            rover = next.get();
        }
        return Optional.of(rover);
    }
}
