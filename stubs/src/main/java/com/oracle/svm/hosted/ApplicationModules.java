// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted;

public class ApplicationModules {

    private final java.util.Set<String> names = new java.util.LinkedHashSet<>();

    public static ApplicationModules singleton() {
        return org.graalvm.nativeimage.ImageSingletons.lookup(ApplicationModules.class);
    }

    /** The names of the application's modules. */
    public java.util.Set<String> names() {
        return names;
    }
}
