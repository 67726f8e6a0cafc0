// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.c;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.graalvm.nativeimage.ImageSingletons;

import com.oracle.svm.core.meta.SharedMethod;

/** How compiled code loads the addresses of C global data. */
public class CGlobalDataLoadPolicy {
    private final Set<SharedMethod> accessViaImageHeap = new HashSet<>();

    public static CGlobalDataLoadPolicy singleton() {
        return ImageSingletons.lookup(CGlobalDataLoadPolicy.class);
    }

    /** These methods load C global data addresses from the image heap. */
    public void markForAccessViaImageHeap(Collection<? extends SharedMethod> methods) {
        accessViaImageHeap.addAll(methods);
    }
}
