// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.guest.staging.core.threadlocal;

/** An object for each thread, of the given class. */
public final class FastThreadLocalObject<T> {

    private final ThreadLocal<T> value = new ThreadLocal<>();
    private final Class<T> valueClass;

    FastThreadLocalObject(Class<T> valueClass) {
        this.valueClass = valueClass;
    }

    public T get() {
        return value.get();
    }

    public void set(T newValue) {
        value.set(valueClass.cast(newValue));
    }
}
