// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.nativeimage.c.struct;

public class SizeOf {

    public static Object unsigned(Class arg0) {
        return null;
    }

    public static int get(Class arg0) {
        return 0;
    }
}
