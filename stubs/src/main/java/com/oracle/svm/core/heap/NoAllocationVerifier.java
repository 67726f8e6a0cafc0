// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.heap;

/** Code that must not allocate: allocation while it is active ends the image with an error. */
public final class NoAllocationVerifier {
    private static final ThreadLocal<Integer> ACTIVE = ThreadLocal.withInitial(() -> 0);

    private NoAllocationVerifier() {
    }

    /**
     * Always false in this stub, since nothing ever raises the count.
     */
    public static boolean isActive() {
        return ACTIVE.get() > 0;
    }

    /** Reports an allocation made where none may be. */
    public static void exit(String callSite, String typeName) {
        throw new IllegalStateException("Allocation of " + typeName + " in " + callSite + " while allocation is disallowed");
    }
}
