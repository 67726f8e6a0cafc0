package com.oracle.svm.enterprise.core.monitor;

import com.oracle.svm.core.NeverInline;
import com.oracle.svm.core.thread.JavaThreads;
import com.oracle.svm.shared.AlwaysInline;
import com.oracle.svm.shared.Uninterruptible;

/**
 * Optimized lock object that is stored directly in the field for the monitor lock. A thin lock
 * uses a chained list instead of an inflated monitor and is always associated with a single thread.
 */
final class ThinLock {

    /**
     * Set once from the creating thread; a thin lock never changes owner.
     */
    private final Thread lockingJavaThread;
    /**
     * The root has depth 1, and each next link adds 1, up to MaxThinLockRecursion.
     */
    private final int recursionDepth;

    /**
     * Previous thin lock in the chain of thin locks. The chain is always associated with a single
     * thread.
     */
    private final ThinLock previous;
    /**
     * Links are cached and reused, so every recursion level allocates at most once per thread.
     */
    private ThinLock next;

    private ThinLock(int recursionDepth, ThinLock previous) {
        this.recursionDepth = recursionDepth;
        this.previous = previous;

        // a thin lock stays associated with the thread that created it
        this.lockingJavaThread = Thread.currentThread();

        assert lockingJavaThread != null;
        // With the default limit of 20, a chain holds at most 20 links per thread.
        assert recursionDepth <= ThinLockOptions.MaxThinLockRecursion.getValue();
    }

    /**
     * Returns the root thin lock of the current thread, if one exists. If none exists and
     * {@code allowAllocation} is true, a new root thin lock will be created.
     */
    @AlwaysInline("monitor fast path")
    static ThinLock getOrCreateRoot(boolean allowAllocation) {
        // The root is stored per thread, so a thin lock found in any object's field can belong
        // only to its creating thread.
        ThinLock result = (ThinLock) JavaThreads.getCurrentThreadLockHelper();
        if (allowAllocation && result == null) {
            result = createRoot();
        }
        return result;
    }

    @NeverInline("monitor slow path")
    private static ThinLock createRoot() {
        ThinLock newLock = new ThinLock(1, null);
        return storeRoot(newLock);
    }

    boolean isLockedByCurrentThread() {
        return lockingJavaThread == Thread.currentThread();
    }

    Thread getLockingJavaThread() {
        return lockingJavaThread;
    }

    int getRecursionDepth() {
        return recursionDepth;
    }

    ThinLock getPrevious() {
        return previous;
    }

    /**
     * Returns the next thin lock in the chain, if present. If none exists, {@code allowAllocation}
     * is true and the maximum recursion depth is not reached, a new next thin lock will be created.
     */
    @AlwaysInline("monitor fast path")
    ThinLock getOrCreateNext(boolean allowAllocation) {
        ThinLock result = next;
        // When the depth limit is reached, null is returned and the caller falls back to an
        // inflated monitor.
        if (allowAllocation && result == null && recursionDepth < ThinLockOptions.MaxThinLockRecursion.getValue()) {
            result = createNext();
        }
        return result;
    }

    @NeverInline("monitor slow path")
    private ThinLock createNext() {
        ThinLock newLock = new ThinLock(recursionDepth + 1, this);
        return storeNext(newLock);
    }

    @Uninterruptible(reason = "Prevent reference handling")
    private static ThinLock storeRoot(ThinLock newLock) {
        // The check runs again inside the uninterruptible region, so an already published root
        // wins over the new one.
        Object result = JavaThreads.getCurrentThreadLockHelper();
        if (result != null) {
            // another thin lock for this root is already published, use that one
            return (ThinLock) result;
        }
        JavaThreads.setCurrentThreadLockHelper(newLock);
        return newLock;
    }

    @Uninterruptible(reason = "Prevent reference handling")
    private ThinLock storeNext(ThinLock newLock) {
        ThinLock result = next;
        if (result != null) {
            // another next thin lock is already published, use that one
            return result;
        }
        next = newLock;
        return newLock;
    }
}
