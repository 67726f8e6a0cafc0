// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.threadlocal;

/** A thread-local object reference. */
public final class FastThreadLocalObject<T> extends FastThreadLocal {
    private final Class<T> valueClass;
    private final ThreadLocal<T> value = new ThreadLocal<>();

    FastThreadLocalObject(Class<T> valueClass, String name) {
        super(name);
        this.valueClass = valueClass;
    }

    public T get() {
        return value.get();
    }

    public void set(T newValue) {
        value.set(valueClass.cast(newValue));
    }
}
