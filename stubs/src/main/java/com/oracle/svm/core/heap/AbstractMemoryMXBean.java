// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.heap;

import java.lang.management.MemoryUsage;

public class AbstractMemoryMXBean {

    public MemoryUsage getHeapMemoryUsage() {
        return null;
    }
}
