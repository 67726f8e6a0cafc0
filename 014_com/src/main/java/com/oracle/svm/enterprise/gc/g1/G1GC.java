/*
 * Garbage-collector front end that forwards requests to the native G1 library. collect and
 * collectCompletely make the same G1Library.collect call with only the cause id, and collection
 * hints are ignored.
 */
package com.oracle.svm.enterprise.gc.g1;

import com.oracle.svm.core.gc.shared.NativeGCOptions;
import com.oracle.svm.core.heap.GC;
import com.oracle.svm.core.heap.GCCause;
import com.oracle.svm.enterprise.gc.g1.nativelib.G1Library;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

public class G1GC implements GC {
    @Platforms(Platform.HOSTED_ONLY.class)
    public G1GC() {
    }

    @Override
    public void collect(GCCause cause) {
        G1Library.collect(cause.getId());
    }

    @Override
    public void collectCompletely(GCCause cause) {
        G1Library.collect(cause.getId());
    }

    @Override
    public void collectionHint(boolean fullGC) {
    }

    @Override
    public String getName() {
        return "G1 GC";
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    @Override
    public String getDefaultMaxHeapSize() {
        // The doubled percent sign prints one literal %, so the text is the MaxRAMPercentage value
        // followed by "% of RAM".
        return String.format("%s%% of RAM", NativeGCOptions.MaxRAMPercentage.getValue());
    }
}
