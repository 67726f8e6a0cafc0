package com.oracle.svm.enterprise.core.monitor;

import static jdk.graal.compiler.nodes.extended.BranchProbabilityNode.FAST_PATH_PROBABILITY;
import static jdk.graal.compiler.nodes.extended.BranchProbabilityNode.LIKELY_PROBABILITY;
import static jdk.graal.compiler.nodes.extended.BranchProbabilityNode.SLOW_PATH_PROBABILITY;
import static jdk.graal.compiler.nodes.extended.BranchProbabilityNode.probability;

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

import jdk.graal.compiler.api.directives.GraalDirectives;
import jdk.graal.compiler.nodes.PiNode;
import jdk.graal.compiler.nodes.SnippetAnchorNode;
import jdk.graal.compiler.replacements.ReplacementsUtil;
import jdk.graal.compiler.word.BarrieredAccess;
import jdk.internal.misc.Unsafe;

/**
 * See {@link ThinLockSnippets}.
 */
public final class ThinLockMonitorSupport extends MultiThreadedMonitorSupport {

    /**
     * Tries the thin-lock fast path first and otherwise enters the (possibly newly inflated)
     * monitor.
     */
    @Override
    @RestrictHeapAccess(reason = "The monitor snippet slow path is uninterruptible to avoid stack overflow errors being thrown. Now the yellow zone is enabled and we are no longer uninterruptible, and allocation is allowed again too", access = RestrictHeapAccess.Access.UNRESTRICTED)
    public void monitorEnter(Object obj, MonitorInflationCause cause) {
        Object replaced = replaceObject(obj);
        // The slow path may allocate, so it passes true and allows a fresh lock record.
        if (probability(SLOW_PATH_PROBABILITY, !tryThinLockEnter(replaced, getMonitorOffset(replaced), true))) {
            JavaMonitor monitor = getOrCreateMonitor(obj, cause);
            monitor.monitorEnter(obj);
        }
    }

    /**
     * Attempts to lock the specified object on the fast path, either by installing a lock record
     * of the current thread or by entering an already inflated monitor.
     *
     * @param obj the object whose monitor should be acquired.
     * @param allowAllocation whether a new lock record may be allocated.
     * @return {@code true} if the lock was acquired on the fast path.
     */
    @AlwaysInline("monitor fast path")
    static boolean tryThinLockEnter(Object obj, int monitorOffset, boolean allowAllocation) {
        if (probability(FAST_PATH_PROBABILITY, monitorOffset != 0)) {
            Object field = BarrieredAccess.readObject(obj, monitorOffset);
            // With thin locking off, the field is either empty or an inflated monitor.
            if (!ThinLockOptions.UseThinLocking.getValue()) {
                return tryEnterInflated(field);
            } else {
                LockRecord result = null;
                if (probability(LIKELY_PROBABILITY, field == null)) {
                    // A free lock: install this thread's record as depth one. It may be null if
                    // allocation is not allowed.
                    result = LockRecord.getForCurrentThread(allowAllocation);

                } else if (probability(LIKELY_PROBABILITY, field instanceof LockRecord)) {
                    final LockRecord prev = (LockRecord) field;
                    if (probability(LIKELY_PROBABILITY, prev.isOwnedByCurrentThread())) {
                        // Recursive enter pushes a child record whose parent is the current one.
                        result = prev.getOrCreateChild(allowAllocation);

                    }
                }

                if (!probability(FAST_PATH_PROBABILITY, result != null)) {
                    /* No lock record to install: the field may hold an inflated monitor. */
                    return !(field instanceof LockRecord) && tryEnterInflated(field);
                }
                // The CAS fails if the field changed since it was read; the caller then takes the
                // slow path, which retries under inflation.
                if (Unsafe.getUnsafe().compareAndSetReference(obj, monitorOffset, field, result)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Attempts a fast-path enter of an inflated monitor, if there is one.
     */
    @AlwaysInline("monitor fast path")
    private static boolean tryEnterInflated(Object field) {
        if (probability(FAST_PATH_PROBABILITY, field != null)) {
            if (GraalDirectives.inIntrinsic()) {
                ReplacementsUtil.dynamicAssert(field instanceof SpinningMonitor, "expecting inflated monitor");
            } else {
                assert field instanceof SpinningMonitor;
            }
            // The cast is unchecked in compiled code, so it relies on the field holding a
            // SpinningMonitor.
            return ((SpinningMonitor) PiNode.piCast(field, SpinningMonitor.class, false, true, SnippetAnchorNode.anchor())).tryEnterFast();
        }
        return false;
    }

    /**
     * Releases the lock on the specified object, on the thin-lock fast path if possible and
     * otherwise through its monitor.
     *
     * @param obj the object whose monitor should be released.
     */
    @RestrictHeapAccess(reason = "The monitor snippet slow path is uninterruptible to avoid stack overflow errors being thrown. Now the yellow zone is enabled and we are no longer uninterruptible, and allocation is allowed again too", access = RestrictHeapAccess.Access.UNRESTRICTED)
    @Override
    public void monitorExit(Object obj, MonitorInflationCause cause) {
        if (!ThinLockOptions.UseThinLocking.getValue()) {
            // Without thin locking every lock lives in a monitor, so the exit is delegated to it
            // directly.
            getOrCreateMonitor(obj, cause).monitorExit();
            return;
        }

        // The monitor field is read on the replaced object, while the slow path uses the original
        // object.
        Object replaced = replaceObject(obj);
        int result = -1;
        int monitorOffset = getMonitorOffset(replaced);
        if (probability(FAST_PATH_PROBABILITY, monitorOffset != 0)) {
            Object field = BarrieredAccess.readObject(replaced, monitorOffset);
            if (probability(FAST_PATH_PROBABILITY, tryThinLockExit(replaced, monitorOffset, field))) {
                result = 0;
            }
        }

        if (probability(SLOW_PATH_PROBABILITY, result != 0)) {
            JavaMonitor monitor = getOrCreateMonitor(obj, cause);
            monitor.monitorExit();
        }
    }

    /**
     * Releases one level of a thin lock on the specified object if the monitor field holds a lock
     * record.
     *
     * @param obj the object whose monitor should be released.
     */
    @AlwaysInline("monitor fast path")
    static boolean tryThinLockExit(Object obj, int monitorOffset, Object field) {
        // Only a lock record can be popped here; an inflated monitor returns false.
        if (ThinLockOptions.UseThinLocking.getValue() && probability(LIKELY_PROBABILITY, field instanceof LockRecord)) {
            /* Pop one recursion level by installing the parent record. */
            LockRecord parent = ((LockRecord) field).getParent();

            // Installing the parent pops one level, and installing a null parent unlocks; a record
            // of another thread or a failed CAS falls back to the caller's slow path.
            if (((LockRecord) field).isOwnedByCurrentThread() && Unsafe.getUnsafe().compareAndSetReference(obj, monitorOffset, field, parent)) {
                return true;
            }
        }
        return false;
    }

    /** See {@link SpinningMonitor#releaseFast()}. */
    @AlwaysInline("monitor fast path")
    static int exitInflated(Object field) {
        ReplacementsUtil.dynamicAssert(field instanceof SpinningMonitor, "expecting inflated monitor");
        return ((SpinningMonitor) PiNode.piCast(field, SpinningMonitor.class, false, true, SnippetAnchorNode.anchor())).releaseFast();
    }

    @SubstrateForeignCallTarget(stubCallingConvention = false)
    @Uninterruptible(reason = "Avoid stack overflow error before yellow zone has been activated", calleeMustBe = false)
    private static void slowPathMonitorExit(Object obj, int result) {
        // The yellow zone is freed so that the exit code can run without hitting the stack guard,
        // and it is always protected again afterwards.
        StackOverflowCheck.singleton().makeYellowZoneAvailable();
        try {
            ((ThinLockMonitorSupport) singleton()).handleExitStatus(obj, result);

        } catch (OutOfMemoryError e) {
            // Out-of-memory errors pass through unchanged; any other throwable is turned into a VM
            // error.
            throw e;

        } catch (Throwable t) {
            throw VMError.shouldNotReachHere("Unexpected exception in MonitorSupport.monitorExit", t);
        } finally {
            StackOverflowCheck.singleton().protectYellowZone();
        }
    }

    @RestrictHeapAccess(reason = "The monitor snippet slow path is uninterruptible to avoid stack overflow errors being thrown. Now the yellow zone is enabled and we are no longer uninterruptible, and allocation is allowed again too", access = RestrictHeapAccess.Access.UNRESTRICTED)
    private void handleExitStatus(Object obj, int result) {
        switch (result) {
            // ERROR (-1) is the snippet's result for an unreleased exit, so a full exit is done.
            case SpinningMonitor.SpinResult.ERROR:
                monitorExit(obj, MonitorInflationCause.VM_INTERNAL);
                break;

            case SpinningMonitor.SpinResult.SUCCESS:
                // The fast path has already released the monitor; only the waiting successor is
                // woken.
                SpinningMonitor mon = (SpinningMonitor) BarrieredAccess.readObject(obj, getMonitorOffset(obj));
                mon.wakeSuccessor();
                break;

            default:
                throw VMError.shouldNotReachHere("Invalid status code from monitorexit fast-path: " + result);
        }

    }

    /**
     * Retrieves the thin lock record installed in the object's monitor field, if any.
     *
     * @return the lock record if one is installed, else null
     */
    private static LockRecord inflatedMonitorOf(Object obj) {
        // Despite its name this returns the installed thin lock record, not a monitor.
        Object replaced = replaceObject(obj);
        int monitorOffset = getMonitorOffset(replaced);
        if (monitorOffset != 0) {
            Object field = BarrieredAccess.readObject(replaced, monitorOffset);
            if (field instanceof LockRecord) {
                return (LockRecord) field;
            }
        }
        return null;
    }

    @Override
    public boolean isLockedByCurrentThread(Object obj) {
        LockRecord record = inflatedMonitorOf(obj);
        if (record != null) {
            return record.isOwnedByCurrentThread();
        } else {
            return super.isLockedByCurrentThread(obj);
        }
    }

    @Override
    public boolean isLockedByAnyThread(Object obj) {
        // A lock record is only installed while the object is held, so its presence means the
        // object is locked.
        return inflatedMonitorOf(obj) != null || super.isLockedByAnyThread(obj);
    }

    @Override
    public void notify(Object obj, boolean notifyAll) {
        LockRecord record = inflatedMonitorOf(obj);
        if (record != null) {
            // A thin-locked object has no waiters, so after the ownership check there is nothing
            // to notify.
            if (!record.isOwnedByCurrentThread()) {
                throw new IllegalMonitorStateException("Receiver is not locked by the current thread.");
            }
        } else {
            super.notify(obj, notifyAll);
        }
    }

    @Override
    protected JavaMonitor getOrCreateMonitorFromObject(Object obj, boolean createIfNotExisting, int monitorOffset, MonitorInflationCause cause) {
        // The loop retries until the CAS installs the new monitor or another thread's monitor is
        // found.
        while (true) {
            Object oldRecord = BarrieredAccess.readObject(obj, monitorOffset);
            if (oldRecord instanceof JavaMonitor) {
                return (JavaMonitor) oldRecord;

            } else if (createIfNotExisting) {
                /* A thin lock record is inflated into a monitor held by the same thread. */
                long start = JfrTicks.elapsedTicks();
                // The inflated monitor keeps the record's owner and depth; a null field yields a
                // fresh, unheld monitor.
                JavaMonitor oldState = oldRecord != null
                                ? SpinningMonitor.inflate((LockRecord) oldRecord)
                                : newMonitorLock();
                // If the CAS fails the allocated monitor is dropped and the field is read again.
                if (Unsafe.getUnsafe().compareAndSetReference(obj, monitorOffset, oldRecord, oldState)) {
                    JavaMonitorInflateEvent.emit(obj, start, cause);
                    return oldState;
                }

            } else {
                return null;
            }
        }
    }

    @Override
    protected JavaMonitor newMonitorLock() {
        return new SpinningMonitor();
    }
}
