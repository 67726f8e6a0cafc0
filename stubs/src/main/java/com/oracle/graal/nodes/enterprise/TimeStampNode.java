// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.nodes.enterprise;

/** Reads the processor's time-stamp counter; only a built image can. */
public final class TimeStampNode {
    private TimeStampNode() {
    }

    public static long readCPUTimeStamp() {
        throw new UnsupportedOperationException("the time-stamp counter is read only in a built image");
    }
}
