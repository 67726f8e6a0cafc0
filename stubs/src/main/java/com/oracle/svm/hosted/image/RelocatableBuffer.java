// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.image;

import java.nio.ByteBuffer;

public class RelocatableBuffer {

    public byte[] getBackingArray() {
        return null;
    }

    public ByteBuffer getByteBuffer() {
        return null;
    }

    public Object forEachRelocation(Object arg0) {
        return null;
    }

    public static class Info {
    }
}
