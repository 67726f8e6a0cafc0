// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.nativeimage.hosted;

import java.lang.reflect.Executable;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/** Registers classes and methods that native code reaches through JNI in the built image. */
public final class RuntimeJNIAccess {
    /**
     * Registration only fills this set here; the real call makes the classes and methods reachable
     * through JNI.
     */
    private static final Set<Object> registered = new LinkedHashSet<>();

    private RuntimeJNIAccess() {
    }

    public static synchronized void register(Class<?>... classes) {
        registered.addAll(Arrays.asList(classes));
    }

    public static synchronized void register(Executable... methods) {
        registered.addAll(Arrays.asList(methods));
    }
}
