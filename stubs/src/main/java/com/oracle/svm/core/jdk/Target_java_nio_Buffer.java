// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.jdk;

/** The builder's alias of java.nio.Buffer, which gives access to its address. */
public final class Target_java_nio_Buffer {
    public long address;
}
