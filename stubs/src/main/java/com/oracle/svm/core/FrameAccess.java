// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core;

public class FrameAccess {
    /** The size of a machine word of the host, in bytes. */
    public static int wordSize() {
        return Integer.parseInt(System.getProperty("sun.arch.data.model", "64")) / Byte.SIZE;
    }
}
