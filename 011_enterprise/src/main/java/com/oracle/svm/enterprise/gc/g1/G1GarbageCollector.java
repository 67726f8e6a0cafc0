/*
 * GC implementation that routes collection requests to the native G1 library through NativeGC,
 * passing only the numeric id of the cause.
 */
package com.oracle.svm.enterprise.gc.g1;

import com.oracle.svm.core.heap.GC;
import com.oracle.svm.core.heap.GCCause;
import com.oracle.svm.enterprise.gc.g1.nativelib.NativeGC;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

public class G1GarbageCollector implements GC {

    @Platforms(Platform.HOSTED_ONLY.class)
    public G1GarbageCollector() {
    }

    @Override
    public void collect(GCCause cause) {
        NativeGC.collect(cause.getId());
    }

    @Override
    public void collectCompletely(GCCause cause) {
        // Uses the same native call as collect, passing the same cause id.
        NativeGC.collect(cause.getId());
    }

    @Override
    public void collectionHint(boolean fullGC) { /* no-op */
    }

    @Override
    public String getName() {
        return "G1 GC";
    }

    @Override
    public String getDefaultMaxHeapSize() {
        // Reports the default as a percentage; for example, a MaxRAMPercentage of 25 gives "25% of
        // RAM".
        return String.format("%s%% of RAM", GCOptions.MaxRAMPercentage.getValue());
    }
}
