// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted;

public class SharedArenaSupport {

    public static boolean isAvailable() {
        return false;
    }

    private final java.util.Set<Class<?>> safeArenaAccessorClasses = new java.util.LinkedHashSet<>();

    public static SharedArenaSupport singleton() {
        return org.graalvm.nativeimage.ImageSingletons.lookup(SharedArenaSupport.class);
    }

    /** Marks the class as one whose methods may access memory of a shared arena safely. */
    public void registerSafeArenaAccessorClass(jdk.vm.ci.meta.MetaAccessProvider metaAccess, Class<?> clazz) {
        safeArenaAccessorClasses.add(clazz);
    }
}
