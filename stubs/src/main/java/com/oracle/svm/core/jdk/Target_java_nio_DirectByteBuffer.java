// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.jdk;

/** The builder's alias of java.nio.DirectByteBuffer, with the constructor on an address. */
public final class Target_java_nio_DirectByteBuffer {
    public final long address;
    public final int capacity;

    public Target_java_nio_DirectByteBuffer(long address, int capacity) {
        this.address = address;
        this.capacity = capacity;
    }
}
