/*
 * Reports heap usage from the native G1 bridge. Used, total and max come from three separate
 * calls, so they may be read at slightly different moments.
 */
package com.oracle.svm.enterprise.gc.g1;

import com.oracle.svm.core.heap.AbstractMemoryMXBean;
import com.oracle.svm.enterprise.gc.g1.nativelib.G1NativeBridge;

import java.lang.management.MemoryUsage;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

public final class G1MemoryMXBean extends AbstractMemoryMXBean {
    @Platforms(Platform.HOSTED_ONLY.class)
    public G1MemoryMXBean() {
    }

    @Override
    public MemoryUsage getHeapMemoryUsage() {
        long used = G1NativeBridge.getUsedMemory();
        long committed = G1NativeBridge.getTotalMemory();
        long max = G1NativeBridge.getMaxMemory();
        // Passing -1 as the initial size marks it as undefined for MemoryUsage.
        return new MemoryUsage(-1, used, committed, max);
    }
}
