// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.heap;

import jdk.vm.ci.meta.JavaConstant;

/** An object of the image heap as the analysis snapshots it; the hosted object it was made from, if any. */
public class ImageHeapConstant {
    private final JavaConstant hostedObject;

    public ImageHeapConstant(JavaConstant hostedObject) {
        this.hostedObject = hostedObject;
    }

    public JavaConstant getHostedObject() {
        return hostedObject;
    }
}
