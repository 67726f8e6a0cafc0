// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.heap;

import java.lang.management.MemoryUsage;

public class AbstractMemoryMXBean implements java.lang.management.MemoryMXBean {
    private volatile boolean verbose;

    public MemoryUsage getHeapMemoryUsage() {
        // This stub returns null, where the builder's bean reports the heap's usage.
        return null;
    }

    @Override
    public MemoryUsage getNonHeapMemoryUsage() {
        return java.lang.management.ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
    }

    /** The image runs no finalizers. */
    @Override
    public int getObjectPendingFinalizationCount() {
        return 0;
    }

    @Override
    public boolean isVerbose() {
        return verbose;
    }

    @Override
    public void setVerbose(boolean value) {
        verbose = value;
    }

    @Override
    public void gc() {
        System.gc();
    }

    @Override
    public javax.management.ObjectName getObjectName() {
        try {
            return new javax.management.ObjectName(java.lang.management.ManagementFactory.MEMORY_MXBEAN_NAME);
        } catch (javax.management.MalformedObjectNameException e) {
            throw new IllegalStateException(e);
        }
    }
}
