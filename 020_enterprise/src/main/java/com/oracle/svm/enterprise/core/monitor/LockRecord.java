/*
 * Keeps, per thread, a chain of lock records where each record stands for one level of thin-lock
 * recursion. The root hangs off the current thread's lock helper slot, and each deeper level is a
 * child linked to its parent. Records are created lazily, only when the caller allows it and only
 * up to MaxThinLockRecursion levels. Once created, records stay linked and are reused on later
 * lockings at the same depth.
 */
package com.oracle.svm.enterprise.core.monitor;

import com.oracle.svm.core.AlwaysInline;
import com.oracle.svm.core.NeverInline;
import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.thread.JavaThreads;

/** A single entry for a stack of locks that a thread can hold at a time. */
final class LockRecord {
    /**
     * Always the thread that built the record, because the constructor runs on the thread that
     * needs it.
     */
    private final Thread owner;
    /**
     * One-based level in the chain: the root is 1 and each child is its parent plus one.
     */
    private final int recursionDepth;
    private final LockRecord parent;
    /**
     * Filled in at most once by attachChild and then kept for reuse.
     */
    private LockRecord child;

    private LockRecord(int recursionDepth, LockRecord parent) {
        this.owner = Thread.currentThread();
        this.recursionDepth = recursionDepth;
        this.parent = parent;

        assert owner != null;
        assert recursionDepth <= ThinLockOptions.MaxThinLockRecursion.getValue();
    }

    /** Returns the lock record for the current thread. */
    @AlwaysInline("monitor fast path")
    static LockRecord getForCurrentThread(boolean allowCreation) {
        // The slot holds this thread's root record, or null before the thread's first locking.
        LockRecord head = (LockRecord) JavaThreads.getCurrentThreadLockHelper();
        if (allowCreation && head == null) {
            head = createRoot();
        }
        return head;
    }

    @NeverInline("monitor slow path")
    private static LockRecord createRoot() {
        return installRoot(new LockRecord(1, null));
    }

    boolean isOwnedByCurrentThread() {
        return owner == Thread.currentThread();
    }

    Thread getOwner() {
        return owner;
    }

    int getRecursionDepth() {
        return recursionDepth;
    }

    LockRecord getParent() {
        return parent;
    }

    @AlwaysInline("monitor fast path")
    LockRecord getOrCreateChild(boolean allowCreation) {
        LockRecord ret = child;
        // Stops growing the chain at the limit; with a limit of 3, the record at depth 3 returns
        // its null child and the caller must fall back to another locking path.
        if (allowCreation && ret == null && recursionDepth < ThinLockOptions.MaxThinLockRecursion.getValue()) {
            ret = createChild();
        }
        return ret;
    }

    @NeverInline("monitor slow path")
    private LockRecord createChild() {
        return attachChild(new LockRecord(recursionDepth + 1, this));
    }

    @Uninterruptible(reason = "Prevent reference handling")
    private static LockRecord installRoot(LockRecord lr) {
        // The read and the store below run without a safepoint between them; if a root is already
        // installed, that one is returned and the new record is dropped.
        Object winner = JavaThreads.getCurrentThreadLockHelper();
        if (winner != null) {
            return (LockRecord) winner;
        }

        JavaThreads.setCurrentThreadLockHelper(lr);
        return lr;
    }

    @Uninterruptible(reason = "Prevent reference handling")
    private LockRecord attachChild(LockRecord lr) {
        // Same rule as for the root: an existing child wins, so each depth keeps one record.
        LockRecord existingChild = child;
        if (existingChild != null) {
            return existingChild;
        }
        child = lr;
        return lr;
    }
}
