// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.nativeimage;

public class ImageInfo {

    /** Whether the code runs inside a built image (never on the builder's own JVM). */
    public static boolean inImageRuntimeCode() {
        // Always false here, unlike the real method.
        return false;
    }

    /** Whether the image being built is an executable, as the builder records in a property. */
    public static boolean isExecutable() {
        return "executable".equals(System.getProperty(PROPERTY_IMAGE_KIND_KEY));
    }

    public static final String PROPERTY_IMAGE_KIND_KEY = "org.graalvm.nativeimage.kind";
}
