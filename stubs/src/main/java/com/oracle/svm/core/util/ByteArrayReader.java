// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.util;

public class ByteArrayReader {
    /** Whether the host processor reads words at any address (x86 and AArch64 do). */
    public static boolean supportsUnalignedMemoryAccess() {
        String arch = System.getProperty("os.arch");
        return arch.equals("amd64") || arch.equals("x86_64") || arch.equals("aarch64");
    }
}
