// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.util;

/** The newer name of {@link com.oracle.svm.hosted.ByteFormattingUtil}. */
public final class ByteFormattingUtil {
    private ByteFormattingUtil() {
    }

    public static String bytesToHuman(long bytes) {
        return com.oracle.svm.hosted.ByteFormattingUtil.bytesToHuman(bytes);
    }

    public static String bytesToHuman(int bytes) {
        return bytesToHuman((long) bytes);
    }

    public static String bytesToHuman(Integer bytes) {
        return bytesToHuman(bytes.longValue());
    }
}
