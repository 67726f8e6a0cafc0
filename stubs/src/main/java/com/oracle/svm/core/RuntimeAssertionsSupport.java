// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core;

import org.graalvm.nativeimage.ImageSingletons;

/** Which classes have assertions enabled in the running image. */
public class RuntimeAssertionsSupport {
    public static RuntimeAssertionsSupport singleton() {
        return ImageSingletons.lookup(RuntimeAssertionsSupport.class);
    }

    /**
     * Asks the host JVM, unlike the image's own, which follows the build's assertion options.
     */
    public boolean desiredAssertionStatus(Class<?> clazz) {
        return clazz.desiredAssertionStatus();
    }
}
