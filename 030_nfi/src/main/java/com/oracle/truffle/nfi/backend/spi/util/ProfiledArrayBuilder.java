package com.oracle.truffle.nfi.backend.spi.util;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * Collects elements into an array whose first size is the largest that arrays of the same
 * factory reached before, so that arrays of one call site seldom grow.
 */
public final class ProfiledArrayBuilder<T> {

    private final ArrayBuilderFactory factory;
    private T[] array;
    private int size;

    @SuppressWarnings("unchecked")
    private ProfiledArrayBuilder(ArrayBuilderFactory factory, Class<T> componentType) {
        this.factory = factory;
        // Starts at the largest final size that earlier builders of this factory reached; zero for
        // the first builder.
        this.array = (T[]) Array.newInstance(componentType, factory.capacity);
    }

    public void add(T element) {
        if (size == array.length) {
            // Grows to at least 4 and then doubles: 0, 4, 8, 16.
            array = Arrays.copyOf(array, Math.max(4, size * 2));
        }
        array[size++] = element;
    }

    public int size() {
        return size;
    }

    /** The elements added, in order; the size is kept for the next arrays of the factory. */
    public T[] getFinalArray() {
        if (size > factory.capacity) {
            // Only ever grows, so later builders never start smaller.
            factory.capacity = size;
        }
        // The array is copied only when it has spare room.
        return size == array.length ? array : Arrays.copyOf(array, size);
    }

    /** Makes the builders of one call site and keeps their largest size. */
    public static final class ArrayBuilderFactory {

        private int capacity;

        private ArrayBuilderFactory() {
        }

        public static ArrayBuilderFactory create() {
            return new ArrayBuilderFactory();
        }

        public <T> ProfiledArrayBuilder<T> allocate(Class<T> componentType) {
            return new ProfiledArrayBuilder<>(this, componentType);
        }
    }
}
