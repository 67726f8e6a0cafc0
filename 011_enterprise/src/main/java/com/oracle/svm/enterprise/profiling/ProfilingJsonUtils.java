/*
 * Reads typed fields from parsed JSON objects held as EconomicMap instances, where JSON arrays
 * arrive as Lists. Each accessor goes through getValue, which casts the object to a map and reads
 * the named entry, and then casts that value to the wanted type. A value of the wrong type ends in
 * a ClassCastException. A missing entry gives null for strings, lists and arrays, and 0 for ints.
 */
package com.oracle.svm.enterprise.profiling;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.graalvm.collections.EconomicMap;

public class ProfilingJsonUtils {

    public static String getString(Object map, String name) {
        return ensureType(getValue(map, name), String.class);
    }

    @SuppressWarnings("unchecked")
    public static Object getValue(Object map, String name) {
        // A null map passes the cast as null and then fails with a NullPointerException on get.
        return ensureType(map, EconomicMap.class).get(name);
    }

    public static <T> List<T> getAndMapList(Object map, String name, Function<Object, T> mapper) {
        // The mapper is applied to each element in list order, including any null element.
        return getOptional(map, name, List.class).map(l -> {
            List<T> result = new ArrayList<>(l.size());
            for (Object o : l) {
                result.add(mapper.apply(o));
            }
            return result;
        }).orElse(null);
    }

    public static int getInt(Object map, String name) {
        // A missing entry and a stored 0 both give 0; a number parsed as another type, such as
        // Long, fails the cast.
        return getOptional(map, name, Integer.class).orElse(0);
    }

    /**
     * @param map json object whose entry {@code name} holds an array. Note that the array is parsed
     *            as a {@link List}
     * @param type a primitive array type
     */
    public static <T> T getPrimitiveArray(Object map, String name, Class<T> type) {
        assert type.isArray() && type.getComponentType().isPrimitive();
        return getOptional(map, name, List.class).map(l -> {
            Object array = Array.newInstance(type.getComponentType(), l.size());
            for (int i = 0; i < l.size(); i++) {
                // Array.set unboxes and widens each element, so Integer values can fill an int[]
                // or a long[]; a narrowing case, such as Integer into byte[], throws
                // IllegalArgumentException.
                Array.set(array, i, l.get(i));
            }
            return type.cast(array);
        }).orElse(null);
    }

    private static <T> Optional<T> getOptional(Object map, String name, Class<T> type) {
        return Optional.ofNullable(ensureType(getValue(map, name), type));
    }

    private static <T> T ensureType(Object value, Class<T> expectedType) {
        return expectedType.cast(value);
    }
}
