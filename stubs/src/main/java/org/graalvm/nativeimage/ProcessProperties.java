// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.nativeimage;

public class ProcessProperties {

    /** The path of the running executable; it exists only in a built image. */
    public static String getExecutableName() {
        throw new UnsupportedOperationException("the executable exists only in a built image");
    }
}
