// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.nativeimage;

public class ImageInfo {

    public static Object isExecutable() {
        return null;
    }
}
