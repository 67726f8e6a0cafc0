// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.graal.isolated;

/** Turns objects of the image heap into references that another isolate can follow, and back. */
public final class ImageHeapObjects {

    private ImageHeapObjects() {
    }

    public static <T> ImageHeapRef<T> ref(T object) {
        throw new UnsupportedOperationException("the image heap exists only in a built image");
    }

    public static <T> T deref(ImageHeapRef<T> ref) {
        throw new UnsupportedOperationException("the image heap exists only in a built image");
    }
}
