// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core;

/** The operating system the image is built for: the one the builder runs on. */
public enum OS {
    LINUX,
    DARWIN,
    WINDOWS;

    public static OS getCurrent() {
        String name = System.getProperty("os.name", "");
        if (name.startsWith("Windows")) {
            return WINDOWS;
        }
        return name.startsWith("Mac") ? DARWIN : LINUX;
    }

    public boolean isCurrent() {
        return this == getCurrent();
    }
}
