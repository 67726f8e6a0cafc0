/*
 * Keeps, per thread, a chain of records, one for each recursion depth, each fixed to the thread
 * that built it. Lookups stay inlined for the fast path, while allocation sits in separate
 * non-inlined methods. After allocating, those methods recheck the slot or link inside
 * uninterruptible code, and a record that is already present wins over the new one. nestedOrCreate
 * grows the chain one level per call and returns null at the depth limit.
 */
package com.oracle.svm.enterprise.core.monitor;

import com.oracle.svm.core.AlwaysInline;
import com.oracle.svm.core.NeverInline;
import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.thread.JavaThreads;

/**
 * Per-thread helper storage for thin locks.
 *
 * <p>The root {@code ThinLockRecord} is stored in the current thread's lock helper slot. Records
 * for deeper recursion levels are created lazily and linked to their outer record, up to the
 * {@code MaxThinLockRecursion} depth.</p>
 */
final class ThinLockRecord {

    private final Thread owner;
    private final int recursion;
    private final ThinLockRecord outer;
    /**
     * The only mutable field; attachNested sets it once and nothing clears it, so a chain only
     * ever grows.
     */
    private ThinLockRecord nested;

    private ThinLockRecord(int recursion, ThinLockRecord outer) {
        // The owner is whichever thread runs the constructor; both factory paths run on the
        // current thread, so the owner always matches the slot's thread.
        this.owner = Thread.currentThread();
        this.recursion = recursion;
        this.outer = outer;

        assert owner != null;
        assert recursion <= MonitorOptions.MaxThinLockRecursion.getValue();
    }

    @AlwaysInline("monitor fast path")
    static ThinLockRecord currentOrCreate(boolean create) {
        ThinLockRecord root = (ThinLockRecord) JavaThreads.getCurrentThreadLockHelper();
        // With create false this only reads the slot and may return null, which lets callers probe
        // without allocating.
        if (create && root == null) {
            root = createRoot();
        }
        return root;
    }

    @NeverInline("monitor slow path")
    private static ThinLockRecord createRoot() {
        return installRoot(new ThinLockRecord(1, null));
    }

    boolean isOwnedByCurrentThread() {
        return owner == Thread.currentThread();
    }

    Thread getOwner() {
        return owner;
    }

    int getRecursion() {
        return recursion;
    }

    ThinLockRecord getOuter() {
        return outer;
    }

    @AlwaysInline("monitor fast path")
    ThinLockRecord nestedOrCreate(boolean create) {
        ThinLockRecord child = nested;
        // Returns null when create is false and no child exists, or at the depth limit. For
        // example, with MaxThinLockRecursion 3, the record at depth 3 never gets a child.
        if (create && child == null && recursion < MonitorOptions.MaxThinLockRecursion.getValue()) {
            child = createNested();
        }
        return child;
    }

    @NeverInline("monitor slow path")
    private ThinLockRecord createNested() {
        return attachNested(new ThinLockRecord(recursion + 1, this));
    }

    @Uninterruptible(reason = "Prevent reference handling")
    private static ThinLockRecord installRoot(ThinLockRecord created) {
        Object existing = JavaThreads.getCurrentThreadLockHelper();
        if (existing != null) {
            return (ThinLockRecord) existing;
        }
        JavaThreads.setCurrentThreadLockHelper(created);
        return created;
    }

    @Uninterruptible(reason = "Prevent reference handling")
    private ThinLockRecord attachNested(ThinLockRecord created) {
        ThinLockRecord existing = nested;
        if (existing != null) {
            return existing;
        }
        nested = created;
        return created;
    }
}
