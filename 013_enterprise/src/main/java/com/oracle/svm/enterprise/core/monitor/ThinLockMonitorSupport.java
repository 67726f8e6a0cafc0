/*
 * Object locking where an object's monitor field holds nothing, a per-thread ThinLockRecord, or an
 * InflatedJavaMonitor. Entering tries a compare-and-set that installs the current thread's record,
 * or its child record when the thread locks again. When that fails, the superclass path runs,
 * which reaches getOrCreateMonitorFromObject to inflate a thin record or create a fresh monitor.
 * Exiting swaps the parent record back in, again falling back to the superclass.
 * slowPathMonitorExit is a foreign-call entry that takes a status code. The lock queries and
 * notify check for a thin record first.
 */
package com.oracle.svm.enterprise.core.monitor;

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

import jdk.internal.misc.Unsafe;

import jdk.graal.compiler.api.directives.GraalDirectives;
import jdk.graal.compiler.nodes.PiNode;
import jdk.graal.compiler.nodes.SnippetAnchorNode;
import jdk.graal.compiler.replacements.ReplacementsUtil;
import jdk.graal.compiler.word.BarrieredAccess;

/**
 * Monitor support with a thin-lock fast path.
 *
 * The monitor field of an object is either empty, holds an inflated monitor (an
 * {@link InflatedJavaMonitor}), or holds a thin lock, implemented by a {@link ThinLockRecord}.
 *
 * There is one {@link ThinLockRecord} per thread and level of recursion; recursive locking moves
 * the monitor field to the child record, and exiting moves it back to the parent record.
 */
public final class ThinLockMonitorSupport extends MultiThreadedMonitorSupport {
    @Override
    @RestrictHeapAccess(access = RestrictHeapAccess.Access.UNRESTRICTED, reason = "The monitor snippet slow path is uninterruptible to avoid stack overflow errors being thrown. " +
                    "Now the yellow zone is enabled and we are no longer uninterruptible, and allocation is allowed again too")
    public void monitorEnter(Object obj, MonitorInflationCause cause) {
        obj = replaceObject(obj);
        // The 0.01 probability marks the superclass path as rare; allowCreation is true here, so
        // records may be allocated on this path.
        if (probability(0.010000000000000009, !tryFastEnter(obj, getMonitorOffset(obj), true))) {
            super.monitorEnter(obj, cause);
        }
    }

    /**
     * Offset 0 means the object has no monitor field, so the result is false. Example: a field
     * holding this thread's level-1 record R1 is swapped to R1's child R2 with recursion count 2;
     * an empty field gets the thread's level-1 record. A record owned by another thread leaves
     * helper null.
     */
    @AlwaysInline("monitor fast path")
    static boolean tryFastEnter(Object obj, int offset, boolean allowCreation) {
        if (probability(0.99, offset != 0)) {
            Object witness = BarrieredAccess.readObject(obj, offset);
            // With thin locking off, the field is treated as empty or as an inflated monitor.
            if (!ThinLockOptions.UseThinLocking.getValue()) {
                return tryEnterInflated(witness);
            }
            ThinLockRecord helper = null;
            if (probability(0.6, witness == null)) {
                helper = ThinLockRecord.forCurrentThread(allowCreation);
            } else if (probability(0.6, witness instanceof ThinLockRecord)) {
                ThinLockRecord inflighHelper = (ThinLockRecord) witness;
                if (probability(0.6, inflighHelper.isHeldByCurrentThread())) {
                    helper = inflighHelper.getOrCreateChild(allowCreation);
                }
            }
            // helper stays null when creation is not allowed and no record exists, when the
            // maximum recursion is reached, or when another thread owns the record. A thin record
            // then fails, and any other non-null witness is an inflated monitor.
            if (!probability(0.99, helper != null)) {
                return !(witness instanceof ThinLockRecord) && tryEnterInflated(witness);
            }
            // The expected value is the exact witness read above, so a concurrent lock or
            // inflation makes this fail rather than overwrite the field.
            if (Unsafe.getUnsafe().compareAndSetObject(obj, offset, witness, helper)) {
                return true;
            }
        }
        return false;
    }

    @AlwaysInline("monitor fast path")
    private static boolean tryEnterInflated(Object inflatedMonitor) {
        // A null witness means there is no inflated monitor to enter.
        if (probability(0.99, inflatedMonitor != null)) {
            if (GraalDirectives.inIntrinsic()) {
                ReplacementsUtil.dynamicAssert(inflatedMonitor instanceof InflatedJavaMonitor, "expecting inflated monitor");
            } else {
                assert inflatedMonitor instanceof InflatedJavaMonitor;
            }
            // piCast gives the compiler the narrowed type without emitting a checked cast, so
            // correctness rests on the assertion above.
            InflatedJavaMonitor inflated = PiNode.piCast(inflatedMonitor, InflatedJavaMonitor.class, false, true, SnippetAnchorNode.anchor());
            return inflated.tryEnter();
        }
        return false;
    }

    @Override
    @RestrictHeapAccess(access = RestrictHeapAccess.Access.UNRESTRICTED, reason = "The monitor snippet slow path is uninterruptible to avoid stack overflow errors being thrown. " +
                    "Now the yellow zone is enabled and we are no longer uninterruptible, and allocation is allowed again too")
    public void monitorExit(Object obj, MonitorInflationCause cause) {
        if (!ThinLockOptions.UseThinLocking.getValue()) {
            super.monitorExit(obj, cause);
            return;
        }

        /* The monitor field is read from the replaced object. */
        obj = replaceObject(obj);

        // -1 means the fast path failed and 0 means it succeeded, matching the codes handled by
        // handleExitStatus; any non-zero value goes to the superclass.
        int status = -1;
        int offset = getMonitorOffset(obj);
        if (probability(0.99, offset != 0)) {
            Object witness = BarrieredAccess.readObject(obj, offset);
            if (probability(0.99, tryFastExit(obj, offset, witness))) {
                status = 0;
            }
        }
        if (probability(0.010000000000000009, status != 0)) {
            super.monitorExit(obj, cause);
        }
    }

    /**
     * Succeeds only if the witness is a thin record held by the current thread and the
     * compare-and-set still sees it. Example: R2 is replaced by R1, and R1 by its null parent,
     * which empties the field. An inflated witness returns false.
     */
    @AlwaysInline("monitor fast path")
    static boolean tryFastExit(Object obj, int offset, Object witness) {
        if (ThinLockOptions.UseThinLocking.getValue()) {
            if (probability(0.6, witness instanceof ThinLockRecord)) {
                /*
                 * Exiting a thin lock puts the parent record back into the monitor field, using the
                 * already loaded witness.
                 */
                ThinLockRecord fastLock = (ThinLockRecord) witness;
                ThinLockRecord parent = fastLock.getParent();
                // The ownership check keeps a thread from releasing a thin lock it does not hold.
                if (fastLock.isHeldByCurrentThread() && Unsafe.getUnsafe().compareAndSetObject(obj, offset, witness, parent)) {
                    return true;
                }
            }
        }
        return false;
    }

    @AlwaysInline("monitor fast path")
    static int getInflatedRecursionCount(Object obj) {
        ReplacementsUtil.dynamicAssert(obj instanceof InflatedJavaMonitor, "expecting inflated monitor");
        InflatedJavaMonitor inflated = PiNode.piCast(obj, InflatedJavaMonitor.class, false, true, SnippetAnchorNode.anchor());
        return inflated.getRecursionCount();
    }

    @SubstrateForeignCallTarget(stubCallingConvention = false)
    @Uninterruptible(reason = "Avoid stack overflow error before yellow zone has been activated", calleeMustBe = false)
    private static void slowPathMonitorExit(Object obj, int status) {
        // The yellow zone is opened before any work and closed again in finally, on both normal
        // and exceptional exit.
        StackOverflowCheck.singleton().makeYellowZoneAvailable();
        try {
            ((ThinLockMonitorSupport) singleton()).handleExitStatus(obj, status);
        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is passed through unchanged, while every other throwable becomes a
            // fatal VM error.
            throw e;
        } catch (Throwable t) {
            /* Any other exception is unexpected here. */
            throw VMError.shouldNotReachHere("Unexpected exception in MonitorSupport.monitorExit", t);
        } finally {
            StackOverflowCheck.singleton().protectYellowZone();
        }
    }

    @RestrictHeapAccess(access = RestrictHeapAccess.Access.UNRESTRICTED, reason = "The monitor snippet slow path is uninterruptible to avoid stack overflow errors being thrown. " +
                    "Now the yellow zone is enabled and we are no longer uninterruptible, and allocation is allowed again too")
    private void handleExitStatus(Object obj, int status) {
        // Status 1 requires the monitor field to hold an InflatedJavaMonitor; the cast fails
        // otherwise.
        if (status == 1) {
            InflatedJavaMonitor inflatedMonitor = (InflatedJavaMonitor) BarrieredAccess.readObject(obj, getMonitorOffset(obj));
            inflatedMonitor.exit();
        } else if (status == -1) {
            /* The monitorexit fast-path failed, let the full monitorexit handle this. */
            monitorExit(obj, MonitorInflationCause.VM_INTERNAL);
        } else {
            // Only 1 and -1 are accepted; any other code is a fatal error.
            throw VMError.shouldNotReachHere("Invalid status code from monitorexit fast-path: " + status);
        }
    }

    /**
     * Returns null when there is no monitor field, when the field is empty, or when it holds an
     * inflated monitor.
     */
    private static ThinLockRecord getLockRecord(Object obj) {
        /* Need to replace the object, when reading the object on our own. */
        obj = replaceObject(obj);
        int offset = getMonitorOffset(obj);
        if (offset != 0) {
            Object witness = BarrieredAccess.readObject(obj, offset);
            if (witness instanceof ThinLockRecord) {
                return (ThinLockRecord) witness;
            }
        }
        return null;
    }

    @Override
    public boolean isLockedByCurrentThread(Object obj) {
        ThinLockRecord helper = getLockRecord(obj);
        if (helper != null) {
            // A thin record answers the question directly, because its owner is the thread holding
            // the lock.
            return helper.isHeldByCurrentThread();
        }
        return super.isLockedByCurrentThread(obj);
    }

    @Override
    public boolean isLockedByAnyThread(Object obj) {
        // A record stays in the field only while some recursion level is held, because exiting
        // level 1 writes null.
        return getLockRecord(obj) != null || super.isLockedByAnyThread(obj);
    }

    @Override
    public void notify(Object obj, boolean notifyAll) {
        ThinLockRecord helper = getLockRecord(obj);
        if (helper != null) {
            // This mirrors Object.notify, which throws when the caller does not hold the monitor.
            if (!helper.isHeldByCurrentThread()) {
                throw new IllegalMonitorStateException("Receiver is not locked by the current thread.");
            }
            // nothing to notify while the object is thin-locked
        } else {
            super.notify(obj, notifyAll);
        }
    }

    protected JavaMonitor getOrCreateMonitorFromObject(Object obj, boolean createIfNotExisting, int monitorOffset, MonitorInflationCause cause) {
        /* Retry loop until the monitor field holds a monitor. */
        while (true) {
            // The field is reread on every pass, because another thread may change it between
            // passes.
            Object monitorField = BarrieredAccess.readObject(obj, monitorOffset);
            if (monitorField instanceof JavaMonitor) {
                return (JavaMonitor) monitorField;
            }
            // Without creation, a thin-locked or unlocked object reports no monitor.
            if (!createIfNotExisting) {
                return null;
            }

            // The start time is taken before the monitor is built, so the inflate event covers
            // construction and publication.
            long startTicks = JfrTicks.elapsedTicks();
            JavaMonitor newMonitor;
            if (monitorField == null) {
                newMonitor = newMonitorLock();
            } else {
                // Any value that is neither a JavaMonitor nor null is assumed to be a thin record;
                // inflate builds the monitor from that record.
                newMonitor = InflatedJavaMonitor.inflate((ThinLockRecord) monitorField);
            }

            /* Publish the monitor by writing it back to the monitorField. */
            if (Unsafe.getUnsafe().compareAndSetObject(obj, monitorOffset, monitorField, newMonitor)) {
                // Only the thread that wins the compare-and-set emits the event. A loser discards
                // its monitor; for example, if the owner has meanwhile exited from R2 to R1, the
                // next pass inflates from R1.
                JavaMonitorInflateEvent.emit(obj, startTicks, cause);

                /* We succeeded initializing the monitor lock. */
                return newMonitor;
            }
            /* Another thread changed the monitor field in the meantime, so read it again. */
        }
    }

    protected JavaMonitor newMonitorLock() {
        // New monitors are InflatedJavaMonitor instances, which matches the cast in
        // tryEnterInflated and handleExitStatus.
        return new InflatedJavaMonitor();
    }
}
