// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.util;

/** Resource names as the image stores them. */
public class NativeImageResourcePathRepresentation {
    /** The name without a leading slash and with single slashes between its parts. */
    public static String toCanonicalForm(String resourceName) {
        String name = resourceName.replaceAll("/+", "/");
        return name.startsWith("/") ? name.substring(1) : name;
    }
}
