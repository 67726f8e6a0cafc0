// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.nativeimage.hosted;

public class RuntimeSystemProperties {

    /**
     * Does nothing in this stub; the real call sets the property in the image.
     */
    public static void register(String arg0, String arg1) {
    }
}
