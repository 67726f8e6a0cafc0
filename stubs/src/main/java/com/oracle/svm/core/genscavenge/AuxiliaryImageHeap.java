// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.genscavenge;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.word.Pointer;

public class AuxiliaryImageHeap {

    public static boolean isPresent() {
        return ImageSingletons.contains(AuxiliaryImageHeap.class);
    }

    public static AuxiliaryImageHeap singleton() {
        return ImageSingletons.lookup(AuxiliaryImageHeap.class);
    }

    /** Whether the object at the address lies in the auxiliary image heap; none without one. */
    public boolean containsObject(Pointer address) {
        return false;
    }
}
