package com.oracle.svm.enterprise.gc.g1;

import org.graalvm.nativeimage.impl.PinnedObjectSupport;

/** Pins objects in the G1 heap; the native library keeps the regions of pinned objects in place. */
public final class G1PinnedObjectSupport implements PinnedObjectSupport {
}
