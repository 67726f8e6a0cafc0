// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core;

import org.graalvm.nativeimage.Isolate;
import org.graalvm.word.PointerBase;

/** The builder's view of isolates; they exist only in a built image. */
public class Isolates {

    /** The base address of the isolate's heap. */
    public static PointerBase getHeapBase(Isolate isolate) {
        throw new UnsupportedOperationException("isolates exist only in a built image");
    }
}
