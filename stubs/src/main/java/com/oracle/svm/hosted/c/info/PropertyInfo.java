// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.c.info;

/** A value of a C element that the C compiler gives: an offset, a size. */
public class PropertyInfo<T> {
    private final T property;

    public PropertyInfo(T property) {
        this.property = property;
    }

    public T getProperty() {
        return property;
    }
}
