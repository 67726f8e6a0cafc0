/*
 * Monitor support that first tries a thin lock. The object's monitor slot, found at a per-type
 * offset, is null when unlocked and holds a ThinLockRecord while a thread owns the lock without
 * inflation. It holds a JavaMonitor once getOrCreateMonitorFromObject replaces the record. Entry
 * and exit try the thin path through tryThinLock and tryThinUnlock, the same inlinable helpers the
 * compiled snippets use, and otherwise defer to the inherited MultiThreadedMonitorSupport logic.
 * Compiled exits that cannot finish inline arrive in slowPathMonitorExit with a status code.
 * Ownership queries and notify answer from a thin record when one is present.
 */
package com.oracle.svm.enterprise.core.monitor;

import static com.oracle.svm.core.heap.RestrictHeapAccess.Access.UNRESTRICTED;
import static jdk.graal.compiler.api.directives.GraalDirectives.inIntrinsic;
import static jdk.graal.compiler.nodes.extended.BranchProbabilityNode.FAST_PATH_PROBABILITY;
import static jdk.graal.compiler.nodes.extended.BranchProbabilityNode.SLOW_PATH_PROBABILITY;
import static jdk.graal.compiler.nodes.extended.BranchProbabilityNode.probability;
import static jdk.graal.compiler.replacements.ReplacementsUtil.dynamicAssert;

import com.oracle.svm.core.AlwaysInline;
import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.heap.RestrictHeapAccess;
import com.oracle.svm.core.jfr.JfrTicks;
import com.oracle.svm.core.jfr.events.JavaMonitorInflateEvent;
import com.oracle.svm.core.monitor.JavaMonitor;
import com.oracle.svm.core.monitor.MonitorInflationCause;
import com.oracle.svm.core.monitor.MultiThreadedMonitorSupport;
import com.oracle.svm.core.snippets.SubstrateForeignCallTarget;
import com.oracle.svm.core.stack.StackOverflowCheck;
import com.oracle.svm.core.util.VMError;

import jdk.internal.misc.Unsafe;

import jdk.graal.compiler.nodes.PiNode;
import jdk.graal.compiler.nodes.SnippetAnchorNode;
import jdk.graal.compiler.word.BarrieredAccess;

/**
 * The {@code ThinLockMonitorSupport} allows an object to hold either a lock record or a reference
 * to a {@link com.oracle.svm.core.monitor.JavaMonitor}.
 */
public final class ThinLockMonitorSupport extends MultiThreadedMonitorSupport {

    @Override
    @RestrictHeapAccess(reason = "The monitor snippet slow path is uninterruptible to avoid stack overflow errors being thrown. " +
            "Now the yellow zone is enabled and we are no longer uninterruptible, and allocation is allowed again too", access = UNRESTRICTED)
    public void monitorEnter(Object obj, MonitorInflationCause cause) {
        // Every path maps obj through replaceObject first, so the offset and slot belong to the
        // object actually locked.
        obj = replaceObject(obj);
        int monitorOffset = getMonitorOffset(obj);
        // The runtime path passes isLeaf true; every case tryThinLock refuses goes to the
        // inherited enter.
        if (probability(SLOW_PATH_PROBABILITY, !tryThinLock(obj, monitorOffset, true))) {
            super.monitorEnter(obj, cause);
        }
    }

    /**
     * Tries to acquire the lock of {@code obj} by storing a {@link ThinLockRecord} reference into
     * it's {@code monitorOffset}. If the lock cannot be acquired immediately then returns
     * {@code false}.
     */
    @AlwaysInline("monitor fast path")
    static boolean tryThinLock(Object obj, int monitorOffset, boolean isLeaf) {
        // With a zero offset nothing is read and false is returned.
        if (probability(FAST_PATH_PROBABILITY, monitorOffset != 0)) {
            Object currMonitor = BarrieredAccess.readObject(obj, monitorOffset);
            // With thin locking off, only the inflated fast path is tried, and an empty slot
            // yields false.
            if (!MonitorOptions.UseThinLocking.getValue()) {
                return acquireInflated(currMonitor);
            }
            ThinLockRecord newMonitor = null;
            // A null slot means the object is unlocked. A record owned by the current thread gets
            // a recursive record; a record held by another thread reports failure.
            if (probability(0.6, currMonitor == null)) {
                newMonitor = ThinLockRecord.newRecord(isLeaf);
            } else if (probability(0.6, currMonitor instanceof ThinLockRecord)) {
                ThinLockRecord record = (ThinLockRecord) currMonitor;
                if (probability(0.6, record.isOwnedByCurrentThread())) {
                    newMonitor = record.newRecursiveRecord(isLeaf);
                } else {
                    return false;
                }
            }
            // newMonitor stays null exactly when the slot holds something other than null or a
            // ThinLockRecord. The CAS fails if another thread changed the slot since the read, and
            // the caller then takes the slow path instead of retrying here.
            if (probability(FAST_PATH_PROBABILITY, newMonitor != null)) {
                return Unsafe.getUnsafe().compareAndSetObject(obj, monitorOffset, currMonitor, newMonitor);
            } else {
                return acquireInflated(currMonitor);
            }
        }
        return false;
    }

    @AlwaysInline("monitor fast path")
    private static boolean acquireInflated(Object monitor) {
        if (probability(FAST_PATH_PROBABILITY, monitor != null)) {
            if (inIntrinsic()) {
                dynamicAssert(monitor instanceof LightweightMonitor, "expecting inflated monitor");
            } else {
                assert monitor instanceof LightweightMonitor;
            }
            LightweightMonitor inflated = (LightweightMonitor) PiNode.piCast(monitor, LightweightMonitor.class, false, true, SnippetAnchorNode.anchor());
            return inflated.tryAcquireFast();
        }
        return false;
    }

    @Override
    @RestrictHeapAccess(reason = "The monitor snippet slow path is uninterruptible to avoid stack overflow errors being thrown. " +
            "Now the yellow zone is enabled and we are no longer uninterruptible, and allocation is allowed again too", access = UNRESTRICTED)
    public void monitorExit(Object obj, MonitorInflationCause cause) {
        if (!MonitorOptions.UseThinLocking.getValue()) {
            super.monitorExit(obj, cause);
            return;
        }
        obj = replaceObject(obj);
        int localStatus = LightweightMonitor.StatusCodes.ACQUIRED;
        int monitorOffset = getMonitorOffset(obj);
        if (probability(FAST_PATH_PROBABILITY, monitorOffset != 0)) {
            Object currMonitor = BarrieredAccess.readObject(obj, monitorOffset);
            if (probability(FAST_PATH_PROBABILITY, tryThinUnlock(obj, monitorOffset, currMonitor))) {
                localStatus = LightweightMonitor.StatusCodes.NOT_ACQUIRED;
            }
        }
        if (probability(SLOW_PATH_PROBABILITY, localStatus != LightweightMonitor.StatusCodes.NOT_ACQUIRED)) {
            super.monitorExit(obj, cause);
        }
    }

    /** Tries to release the lock of {@code obj} by replacing a {@link ThinLockRecord}. */
    @AlwaysInline("monitor fast path")
    static boolean tryThinUnlock(Object obj, int monitorOffset, Object currMonitor) {
        if (!MonitorOptions.UseThinLocking.getValue()) {
            return false;
        }
        if (probability(0.6, currMonitor instanceof ThinLockRecord)) {
            ThinLockRecord record = ((ThinLockRecord) currMonitor).getDisplacedHeader();
            if (((ThinLockRecord) currMonitor).isOwnedByCurrentThread() && Unsafe.getUnsafe().compareAndSetObject(obj, monitorOffset, currMonitor, record)) {
                return true;
            }
        }
        return false;
    }

    @AlwaysInline("monitor fast path")
    static int releaseInflated(Object monitor) {
        dynamicAssert(monitor instanceof LightweightMonitor, "expecting inflated monitor");
        LightweightMonitor inflated = (LightweightMonitor) PiNode.piCast(monitor, LightweightMonitor.class, false, true, SnippetAnchorNode.anchor());
        return inflated.releaseFast();
    }

    @SubstrateForeignCallTarget(stubCallingConvention = false)
    @Uninterruptible(reason = "Avoid stack overflow error before yellow zone has been activated", calleeMustBe = false)
    private static void slowPathMonitorExit(Object obj, int status) {
        StackOverflowCheck.singleton().makeYellowZoneAvailable();
        try {
            ((ThinLockMonitorSupport) singleton()).handleExitStatus(obj, status);
        } catch (OutOfMemoryError oom) {
            throw oom;
        } catch (Throwable e) {
            throw VMError.shouldNotReachHere("Unexpected exception in MonitorSupport.monitorExit", e);
        } finally {
            StackOverflowCheck.singleton().protectYellowZone();
        }
    }

    @RestrictHeapAccess(reason = "The monitor snippet slow path is uninterruptible to avoid stack overflow errors being thrown. " +
            "Now the yellow zone is enabled and we are no longer uninterruptible, and allocation is allowed again too", access = UNRESTRICTED)
    private void handleExitStatus(Object obj, int status) {
        if (status == LightweightMonitor.StatusCodes.RELEASE_SUCCESSOR) {
            LightweightMonitor monitor = (LightweightMonitor) BarrieredAccess.readObject(obj, getMonitorOffset(obj));
            monitor.wakeReleaseSuccessor();
        } else if (status == LightweightMonitor.StatusCodes.ACQUIRED) {
            // The fast path did not release the lock, so take the regular exit path.
            monitorExit(obj, MonitorInflationCause.VM_INTERNAL);
        } else {
            throw VMError.shouldNotReachHere("Invalid status code from monitorexit fast-path: " + status);
        }
    }

    /** Returns the {@link ThinLockRecord} currently stored in {@code obj}, or {@code null}. */
    private static ThinLockRecord inflatedMonitorOf(Object obj) {
        // Applies the same replaceObject mapping as monitorEnter, so queries inspect the slot that
        // was locked.
        obj = replaceObject(obj);
        int monitorOffset = getMonitorOffset(obj);
        if (monitorOffset != 0) {
            Object currMonitor = BarrieredAccess.readObject(obj, monitorOffset);
            if (currMonitor instanceof ThinLockRecord) {
                return (ThinLockRecord) currMonitor;
            }
        }
        return null;
    }

    @Override
    public boolean isLockedByCurrentThread(Object obj) {
        // A thin record answers from its owner; otherwise the inherited check decides.
        ThinLockRecord inflated = inflatedMonitorOf(obj);
        if (inflated != null) {
            return inflated.isOwnedByCurrentThread();
        }
        return super.isLockedByCurrentThread(obj);
    }

    @Override
    public boolean isLockedByAnyThread(Object obj) {
        // Any ThinLockRecord in the slot counts as locked.
        return (inflatedMonitorOf(obj) != null) || super.isLockedByAnyThread(obj);
    }

    @Override
    public void notify(Object obj, boolean all) {
        ThinLockRecord inflated = inflatedMonitorOf(obj);
        if (inflated != null) {
            // A thread that does not own the thin lock gets IllegalMonitorStateException.
            if (!inflated.isOwnedByCurrentThread()) {
                throw new IllegalMonitorStateException("Receiver is not locked by the current thread.");
            }
            // Nothing to notify while the lock is still thin.
        } else {
            super.notify(obj, all);
        }
    }

    /**
     * Loops until it can return an existing JavaMonitor, return null when creation is not
     * requested, or install a new monitor by CAS. An empty slot gets an unowned monitor. A
     * ThinLockRecord is converted with fromThinLock so its owner and recursion count carry over. A
     * lost CAS, such as a concurrent thin unlock, discards the candidate and re-reads the slot.
     * The JFR inflate event fires only for the winning install.
     */
    protected JavaMonitor getOrCreateMonitorFromObject(Object obj, boolean createIfNotExisting, int monitorOffset, MonitorInflationCause inflationCause) {
        do {
            Object oldMonitor = BarrieredAccess.readObject(obj, monitorOffset);
            if (oldMonitor instanceof JavaMonitor) {
                return (JavaMonitor) oldMonitor;
            } else {
                if (!createIfNotExisting) {
                    return null;
                }

                long startTicks = JfrTicks.elapsedTicks();
                JavaMonitor newMonitor;
                if (oldMonitor == null) {
                    // Create a JavaMonitor with the owner not set.
                    newMonitor = newMonitorLock();
                } else {
                    // Create a JavaMonitor with copied data from the ThinLock record.
                    newMonitor = LightweightMonitor.fromThinLock((ThinLockRecord) oldMonitor);
                }
                if (Unsafe.getUnsafe().compareAndSetObject(obj, monitorOffset, oldMonitor, newMonitor)) {
                    JavaMonitorInflateEvent.emit(obj, startTicks, inflationCause);
                    return newMonitor;
                }
            }
        } while (true);
    }

    /**
     * Produces LightweightMonitor, the type acquireInflated and releaseInflated cast the slot to.
     */
    protected JavaMonitor newMonitorLock() {
        return new LightweightMonitor();
    }
}
