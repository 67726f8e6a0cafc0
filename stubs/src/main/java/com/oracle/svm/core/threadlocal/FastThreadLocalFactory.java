// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.threadlocal;

import org.graalvm.word.WordBase;

/** Creates thread-local variables; each gets a name, which defaults to its kind. */
public final class FastThreadLocalFactory {
    private FastThreadLocalFactory() {
    }

    public static <T extends WordBase> FastThreadLocalWord<T> createWord(String name) {
        return new FastThreadLocalWord<>(name);
    }

    public static <T> FastThreadLocalObject<T> createObject(Class<T> valueClass, String name) {
        return new FastThreadLocalObject<>(valueClass, name);
    }

    /** Bytes of each thread, as many as the supplier gives when the image is built. */
    public static <T extends org.graalvm.word.PointerBase> FastThreadLocalBytes<T> createBytes(java.util.function.IntSupplier sizeSupplier) {
        return new FastThreadLocalBytes<>(sizeSupplier);
    }

    public static <T> FastThreadLocalObject<T> createObject(Class<T> valueClass) {
        return createObject(valueClass, "FastThreadLocalObject");
    }
}
