// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.pltgot;

public class PLTGOTConfiguration {
    public static PLTGOTConfiguration singleton() {
        return org.graalvm.nativeimage.ImageSingletons.lookup(PLTGOTConfiguration.class);
    }

    /** The index of the method's entry in the global offset table; the builder lays the table out. */
    public int getMethodGOTEntry(com.oracle.svm.core.meta.SharedMethod method) {
        throw new UnsupportedOperationException("the global offset table is laid out by the builder");
    }

}
