// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.guest.staging.core.threadlocal;

public class FastThreadLocalFactory {

    public static <T extends org.graalvm.word.WordBase> FastThreadLocalWord<T> createWord(String name) {
        return new FastThreadLocalWord<>();
    }

    public static <T> FastThreadLocalObject<T> createObject(Class<T> valueClass, String name) {
        return new FastThreadLocalObject<>(valueClass);
    }

    public static FastThreadLocalShort createShort(String name) {
        return new FastThreadLocalShort();
    }
}
