// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.os;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.word.UnsignedWord;

/** Reserves and commits the memory of the heap; the garbage collector installs one. */
public abstract class CommittedMemoryProvider {
    public static CommittedMemoryProvider get() {
        return ImageSingletons.lookup(CommittedMemoryProvider.class);
    }

    /** The unit in which memory is committed. */
    public abstract UnsignedWord getGranularity();
}
