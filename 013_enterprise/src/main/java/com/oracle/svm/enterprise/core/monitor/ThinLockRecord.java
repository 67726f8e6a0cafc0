package com.oracle.svm.enterprise.core.monitor;

import com.oracle.svm.core.AlwaysInline;
import com.oracle.svm.core.NeverInline;
import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.thread.JavaThreads;
import com.oracle.svm.core.thread.VirtualThreads;

import org.graalvm.nativeimage.CurrentIsolate;
import org.graalvm.nativeimage.IsolateThread;
import org.graalvm.word.WordFactory;

/**
 * A thin lock held by one thread at one level of recursion. The records of a thread form a chain
 * through their parent and child records.
 */
final class ThinLockRecord {
    /*
     * The isolate thread is null when virtual threads are supported, so the owner thread is kept as
     * well.
     */
    private final IsolateThread isolateThread;
    private final Thread owner;
    private final int recursionCount;
    private final ThinLockRecord parent;
    private ThinLockRecord child;

    private ThinLockRecord(int recursionCount, ThinLockRecord parent) {
        // With virtual threads, ownership is compared by Thread instead of the isolate thread, so
        // no isolate thread is stored.
        if (VirtualThreads.isSupported()) {
            isolateThread = WordFactory.nullPointer();
        } else {
            isolateThread = CurrentIsolate.getCurrentThread();
            assert isolateThread.isNonNull();
        }
        owner = Thread.currentThread();
        this.recursionCount = recursionCount;
        this.parent = parent;

        assert owner != null;
        // The count ranges from 1 for the first-level record up to MaxThinLockRecursion.
        assert recursionCount <= ThinLockOptions.MaxThinLockRecursion.getValue();
    }

    /**
     * Returns the first-level record of the current thread, creating it if allowed.
     */
    @AlwaysInline("monitor fast path")
    static ThinLockRecord forCurrentThread(boolean allowCreation) {
        ThinLockRecord nextLock = (ThinLockRecord) JavaThreads.getCurrentThreadLockHelper();
        // Without permission to create, this may return null, and the caller falls back.
        if (!allowCreation || nextLock != null) {
            return nextLock;
        }
        return createForCurrentThread();
    }

    @NeverInline("monitor slow path")
    private static ThinLockRecord createForCurrentThread() {
        // First-level record: count 1 and no parent, so a final exit stores null back into the
        // monitor field.
        return installForCurrentThread(new ThinLockRecord(1, null));
    }

    boolean isHeldByCurrentThread() {
        if (VirtualThreads.isSupported()) {
            return owner == Thread.currentThread();
        } else {
            return isolateThread == CurrentIsolate.getCurrentThread();
        }
    }

    Thread getOwner() {
        return owner;
    }

    int getRecursionCount() {
        return recursionCount;
    }

    ThinLockRecord getParent() {
        return parent;
    }

    @AlwaysInline("monitor fast path")
    ThinLockRecord getOrCreateChild(boolean allowCreation) {
        ThinLockRecord nextLock = child;
        // At the maximum depth this returns null even when creation is allowed. For example, with
        // a maximum of 3, the record with count 3 never gets a child and locking falls to the slow
        // path.
        if (!allowCreation || nextLock != null || recursionCount >= ThinLockOptions.MaxThinLockRecursion.getValue()) {
            return nextLock;
        }
        return createChild();
    }

    @NeverInline("monitor slow path")
    private ThinLockRecord createChild() {
        // The child's count is one more than this record's; a parent at 2 gives a child at 3.
        return attachChild(new ThinLockRecord(recursionCount + 1, this));
    }

    /**
     * Installs the record for the current thread unless it already has one.
     */
    @Uninterruptible(reason = "Prevent reference handling")
    private static ThinLockRecord installForCurrentThread(ThinLockRecord newLock) {
        // If a record is already installed, it is returned and the new one is dropped, so a thread
        // keeps a single first-level record.
        Object witness = JavaThreads.getCurrentThreadLockHelper();
        if (witness != null) {
            return (ThinLockRecord) witness;
        }
        JavaThreads.setCurrentThreadLockHelper(newLock);
        return newLock;
    }

    /**
     * Attaches the child record unless one is already attached.
     */
    @Uninterruptible(reason = "Prevent reference handling")
    private ThinLockRecord attachChild(ThinLockRecord newLock) {
        ThinLockRecord witness = this.child;
        if (witness != null) {
            return witness;
        }
        // The child is set once and never cleared, so records are reused across later lock and
        // unlock cycles.
        this.child = newLock;
        return newLock;
    }
}
