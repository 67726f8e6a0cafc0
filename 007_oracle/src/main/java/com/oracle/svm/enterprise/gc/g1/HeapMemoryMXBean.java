/*
 * Reports heap usage for the memory management bean from the native allocator, and passes verbose
 * switches on to its logging.
 */
package com.oracle.svm.enterprise.gc.g1;

import com.oracle.svm.core.SubstrateGCOptions;
import com.oracle.svm.core.heap.AbstractMemoryMXBean;
import com.oracle.svm.enterprise.gc.g1.nativelib.NativeAllocator;

import java.lang.management.MemoryUsage;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

public final class HeapMemoryMXBean extends AbstractMemoryMXBean {
    @Platforms(Platform.HOSTED_ONLY.class)
    public HeapMemoryMXBean() {
    }

    @Override
    public MemoryUsage getHeapMemoryUsage() {
        long used = NativeAllocator.getUsedMemory();
        // Init and max are reported as undefined (-1), and committed equals used.
        return new MemoryUsage(-1, used, used, -1);
    }

    @Override
    public void setVerbose(boolean value) {
        super.setVerbose(value);
        // Logging follows both this flag and the VerboseGC option.
        NativeAllocator.updateLogging(value, SubstrateGCOptions.VerboseGC.getValue());
    }
}
