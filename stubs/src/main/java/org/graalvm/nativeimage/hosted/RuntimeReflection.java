// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.nativeimage.hosted;

import java.lang.reflect.Executable;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/** Keeps the classes and methods registered for reflection in the image. */
public final class RuntimeReflection {
    /**
     * Registration only fills these sets here; the real calls keep the classes and methods for
     * reflection.
     */
    private static final Set<Object> registered = new LinkedHashSet<>();
    private static final Set<Class<?>> instantiated = new LinkedHashSet<>();

    private RuntimeReflection() {
    }

    public static void register(Class<?>... classes) {
        registered.addAll(Arrays.asList(classes));
    }

    public static void register(Executable... methods) {
        registered.addAll(Arrays.asList(methods));
    }

    public static void registerForReflectiveInstantiation(Class<?>... classes) {
        instantiated.addAll(Arrays.asList(classes));
    }
}
