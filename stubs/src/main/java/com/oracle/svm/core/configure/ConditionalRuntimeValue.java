// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.configure;

/** A value that the image has under a condition; here the value itself. */
public class ConditionalRuntimeValue<T> {
    private final T value;

    public ConditionalRuntimeValue(T value) {
        this.value = value;
    }

    public T getValueUnconditionally() {
        return value;
    }
}
