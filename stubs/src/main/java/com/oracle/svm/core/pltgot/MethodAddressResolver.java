// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.pltgot;

public interface MethodAddressResolver {

    default long resolveMethodWithGOTEntry(long gotEntry) {
        return 0L;
    }
}
