/*
 * Implements the GC interface by forwarding collection requests, tagged with the cause's numeric
 * id, to a native bridge. It reports a fixed name and a default maximum heap size taken from a RAM
 * percentage option.
 */
package com.oracle.svm.enterprise.gc.g1;

import com.oracle.svm.core.heap.GC;
import com.oracle.svm.core.heap.GCCause;
import com.oracle.svm.enterprise.gc.g1.nativelib.G1NativeBridge;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

public class G1Collector implements GC {

    @Platforms(Platform.HOSTED_ONLY.class)
    public G1Collector() {
    }

    @Override
    public void collect(GCCause cause) {
        G1NativeBridge.collect(cause.getId());
    }

    @Override
    public void collectCompletely(GCCause cause) {
        // Makes the same native call as collect, so a complete collection sends no stronger
        // request than an ordinary one.
        G1NativeBridge.collect(cause.getId());
    }

    @Override
    public void collectionHint(boolean fullGC) {
        // not implemented for G1
    }

    @Override
    public String getName() {
        return "G1 GC";
    }

    @Override
    public String getDefaultMaxHeapSize() {
        // The doubled %% prints a literal percent sign, giving the option value followed by "% of
        // RAM".
        return String.format("%s%% of RAM", GCOptions.MaxRAMPercentage.getValue());
    }
}
