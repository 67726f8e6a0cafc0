// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.os;

/** Whether the image is built for an operating system. */
public final class IsDefined {
    private IsDefined() {
    }

    public static boolean isDarwin() {
        // Reads the os.name of the running JVM, unlike the real one, which tells the target
        // platform of the image.
        return System.getProperty("os.name", "").startsWith("Mac");
    }
}
