// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.jni.access;

public class JNIReflectionDictionary {

    private final java.util.List<JNIAccessibleClass> classes = new java.util.ArrayList<>();

    /** The dictionary of the layer being built. */
    public static JNIReflectionDictionary currentLayer() {
        return org.graalvm.nativeimage.ImageSingletons.lookup(JNIReflectionDictionary.class);
    }

    /** The classes accessible through JNI. */
    public Iterable<JNIAccessibleClass> getClasses() {
        return classes;
    }
}
