package com.oracle.svm.enterprise.core.monitor;

import static jdk.graal.compiler.api.directives.GraalDirectives.inIntrinsic;
import static jdk.graal.compiler.nodes.SnippetAnchorNode.anchor;
import static jdk.graal.compiler.nodes.extended.BranchProbabilityNode.probability;
import static jdk.graal.compiler.replacements.ReplacementsUtil.dynamicAssert;
import static org.graalvm.word.impl.BarrieredAccess.readObject;

import com.oracle.svm.core.jfr.JfrTicks;
import com.oracle.svm.core.jfr.events.JavaMonitorInflateEvent;
import com.oracle.svm.core.monitor.JavaMonitor;
import com.oracle.svm.core.monitor.MonitorInflationCause;
import com.oracle.svm.core.monitor.MultiThreadedMonitorSupport;
import com.oracle.svm.core.snippets.SubstrateForeignCallTarget;
import com.oracle.svm.core.stack.StackOverflowCheck;
import com.oracle.svm.shared.AlwaysInline;
import com.oracle.svm.shared.Uninterruptible;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonLayeredInstallationKind;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;
import com.oracle.svm.shared.util.VMError;

import jdk.graal.compiler.nodes.PiNode;
import jdk.internal.misc.Unsafe;

@SingletonTraits(access = BuiltinTraits.AllAccess.class, layeredCallbacks = BuiltinTraits.SingleLayer.class, layeredInstallationKind = SingletonLayeredInstallationKind.InitialLayerOnly.class)
public final class EnterpriseMonitorSupport extends MultiThreadedMonitorSupport {

    protected void monitorEnterImpl(Object obj, MonitorInflationCause cause) {
        // The fast path runs first and the inflated monitor is only fetched or created when it
        // fails. Here allocation is allowed, so a missing root or next thin lock is created rather
        // than forcing the slow path.
        if (probability(0.010000000000000009, !tryThinLockOrInflatedMonitorEnter(obj, getMonitorOffset(obj), true))) {
            JavaMonitor lockObject = getOrCreateMonitor(obj, cause);
            lockObject.monitorEnter(obj);
        }
    }

    /**
     * Try to acquire a thin lock or an inflated monitor when entering the monitor.
     *
     * Returns {@code true} if successful, or {@code false} if we have to take the slow path.
     */
    @AlwaysInline("monitor fast path")
    static boolean tryThinLockOrInflatedMonitorEnter(Object obj, int monitorOffset, boolean allowAllocation) {
        // An offset of 0 means the object has no monitor field, so only the slow path can lock it.
        if (probability(0.99, monitorOffset != 0)) {
            Object existingMonitor = readObject(obj, monitorOffset);

            // Without thin locking the field can only hold null or an inflated monitor, so only
            // the inflated fast path applies.
            if (!(Boolean) ThinLockOptions.UseThinLocking.getValue()) {
                return tryFastMonitorEnter(existingMonitor);
            }

            Object newMonitor = null;
            if (probability(0.6, existingMonitor == null)) {
                // No other thread accessed the monitor lock yet -> create a thin lock
                newMonitor = ThinLock.getOrCreateRoot(allowAllocation);
            } else if (probability(0.6, existingMonitor instanceof ThinLock)) {
                // Some thread holds a thin lock on the monitor
                ThinLock existingThinLock = (ThinLock) existingMonitor;
                // A thin lock held by another thread is never replaced here; newMonitor stays null
                // and the slow path is taken instead.
                if (probability(0.6, existingThinLock.isLockedByCurrentThread())) {
                    // Current thread holds the existing thin lock -> recursive enter allowed
                    newMonitor = existingThinLock.getOrCreateNext(allowAllocation);
                }
            }

            // No thin lock was obtained: allocation was refused, the recursion limit was reached,
            // another thread owns the lock, or the field holds an inflated monitor.
            if (!probability(0.99, newMonitor != null)) {
                return !(existingMonitor instanceof ThinLock) && tryFastMonitorEnter(existingMonitor);
            }

            // Try to put the new lock in the field
            if (Unsafe.getUnsafe().compareAndSetReference(obj, monitorOffset, existingMonitor, newMonitor)) {
                return true;
            }
        }
        return false;
    }

    @AlwaysInline("monitor fast path")
    private static boolean tryFastMonitorEnter(Object existingMonitor) {
        // A null field means no monitor exists yet, and one cannot be created on this path.
        if (probability(0.99, existingMonitor != null)) {
            if (inIntrinsic()) {
                dynamicAssert(existingMonitor instanceof EnterpriseJavaMonitor, "expecting inflated monitor");
            } else {
                assert existingMonitor instanceof EnterpriseJavaMonitor;
            }
            // The cast is unchecked once past the asserts, so the field must hold an
            // EnterpriseJavaMonitor whenever it is neither null nor a ThinLock.
            EnterpriseJavaMonitor inflatedMonitor = (EnterpriseJavaMonitor) PiNode.piCast(existingMonitor, EnterpriseJavaMonitor.class, false, true, anchor());
            return inflatedMonitor.tryFastMonitorEnter();
        }
        return false;
    }

    protected void monitorExitImpl(Object unreplacedObject, MonitorInflationCause cause) {
        if (!(Boolean) ThinLockOptions.UseThinLocking.getValue()) {
            JavaMonitor lockObject = getOrCreateMonitor(unreplacedObject, cause);
            lockObject.monitorExit();
            return;
        }

        // The thin-lock path works on the replaced object, but the slow path below is still given
        // the unreplaced one, as in monitorEnterImpl.
        Object obj = replaceObject(unreplacedObject);
        // -1 means the thin-lock exit did not happen; only 0 skips the inflated monitor exit.
        int status = -1;
        int monitorOffset = getMonitorOffset(obj);
        if (probability(0.99, monitorOffset != 0)) {
            Object existingMonitor = readObject(obj, monitorOffset);
            if (probability(0.99, thinLockMonitorExit(obj, monitorOffset, existingMonitor))) {
                status = 0;
            }
        }

        if (probability(0.010000000000000009, status != 0)) {
            JavaMonitor lockObject = getOrCreateMonitor(unreplacedObject, cause);
            lockObject.monitorExit();
        }
    }

    /**
     * Tries to release the lock of the current thread from a thin lock. If the current thread does
     * not hold a thin lock, then this method returns {@code false}, indicating to take the slow
     * path.
     */
    @AlwaysInline("monitor fast path")
    static boolean thinLockMonitorExit(Object obj, int monitorOffset, Object existingMonitor) {
        if ((Boolean) ThinLockOptions.UseThinLocking.getValue() && probability(0.6, existingMonitor instanceof ThinLock)) {
            ThinLock existingThinLock = (ThinLock) existingMonitor;
            if (probability(0.6, existingThinLock.isLockedByCurrentThread())) {
                Object newMonitor = existingThinLock.getPrevious();
                // Exiting stores the previous chain link; for the root, previous is null, so the
                // field goes back to empty. A failed CAS means the lock was inflated meanwhile.
                if (Unsafe.getUnsafe().compareAndSetReference(obj, monitorOffset, existingMonitor, newMonitor)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Try to release the inflated monitor for the currently executing thread. Returns 0 on
     * success; for any other value, {@link #slowPathMonitorExit} must be called with that status
     * in a way that prevents stack overflow errors.
     */
    @AlwaysInline("monitor fast path")
    static int tryFastBalancedMonitorExit(Object existingMonitor) {
        // Only valid once the caller has established that the field holds an inflated monitor.
        dynamicAssert(existingMonitor instanceof EnterpriseJavaMonitor, "expecting inflated monitor");
        EnterpriseJavaMonitor inflatedMonitor = (EnterpriseJavaMonitor) PiNode.piCast(existingMonitor, EnterpriseJavaMonitor.class, false, true, anchor());
        return inflatedMonitor.tryFastBalancedMonitorExit();
    }

    /**
     * Performs the monitor exit actions that need the yellow zone to be safely executed: signaling
     * the successor thread of a contended inflated monitor, or the full exit via
     * {@link #monitorExitImpl}.
     */
    @SubstrateForeignCallTarget(stubCallingConvention = false)
    @Uninterruptible(reason = "Avoid stack overflow error before yellow zone has been activated", calleeMustBe = false)
    private static void slowPathMonitorExit(Object obj, int status) {
        // The yellow zone is opened before any call that could overflow the stack and is always
        // closed again in finally.
        StackOverflowCheck.singleton().makeYellowZoneAvailable();
        try {
            ((EnterpriseMonitorSupport) singleton()).slowPathMonitorExit0(obj, status);
        } catch (OutOfMemoryError ex) {
            // Out-of-memory is passed through; any other throwable during exit is treated as a VM
            // error.
            throw ex;
        } catch (Throwable ex) {
            throw VMError.shouldNotReachHere("Unexpected exception in MonitorSupport.monitorExit", ex);
        } finally {
            StackOverflowCheck.singleton().protectYellowZone();
        }
    }

    private void slowPathMonitorExit0(Object obj, int status) {
        // Status 1 means the fast exit released a contended monitor and only the successor still
        // needs signaling; -1 means a full exit.
        if (status == 1) {
            Object existingMonitor = readObject(obj, getMonitorOffset(obj));
            ((EnterpriseJavaMonitor) existingMonitor).signalSuccessor();
        } else if (status == -1) {
            monitorExitImpl(obj, MonitorInflationCause.VM_INTERNAL);
        } else {
            throw VMError.shouldNotReachHere("Invalid status code from monitorexit fast-path: " + status);
        }
    }

    private static ThinLock getExistingThinLock(Object unreplacedObject) {
        Object obj = replaceObject(unreplacedObject);
        int monitorOffset = getMonitorOffset(obj);
        if (monitorOffset != 0) {
            Object monitor = readObject(obj, monitorOffset);
            if (monitor instanceof ThinLock) {
                return (ThinLock) monitor;
            }
        }
        return null;
    }

    @Override
    public boolean isLockedByCurrentThread(Object obj) {
        ThinLock thinLock = getExistingThinLock(obj);
        if (thinLock != null) {
            return thinLock.isLockedByCurrentThread();
        }
        return super.isLockedByCurrentThread(obj);
    }

    @Override
    public boolean isLockedByAnyThread(Object obj) {
        // A ThinLock in the field always has an owner, because exit removes the last link.
        return getExistingThinLock(obj) != null || super.isLockedByAnyThread(obj);
    }

    @Override
    protected void notifyImpl(Object obj, boolean notifyAll) {
        ThinLock thinLock = getExistingThinLock(obj);
        if (thinLock != null) {
            // With a thin lock there can be no waiters, so once ownership is checked, notify has
            // nothing to do.
            if (!thinLock.isLockedByCurrentThread()) {
                throw new IllegalMonitorStateException("Receiver is not locked by the current thread.");
            }
        } else {
            super.notifyImpl(obj, notifyAll);
        }
    }

    protected JavaMonitor getOrCreateMonitorFromObject(Object obj, boolean createIfNotExisting, int monitorOffset, MonitorInflationCause cause) {
        long startTicks;
        JavaMonitor newMonitor;
        Object existingMonitor;
        // Repeat until the CAS succeeds, because the field can change while a monitor is being
        // allocated.
        do {
            existingMonitor = readObject(obj, monitorOffset);
            if (existingMonitor instanceof JavaMonitor) {
                return (JavaMonitor) existingMonitor;
            }
            if (!createIfNotExisting) {
                return null;
            }
            startTicks = JfrTicks.elapsedTicks();
            /*
             * Create a new monitor and try to put it in the field. Allocating the monitor can take
             * a long time and the monitor lock can be acquired by some other thread in the
             * meantime. Therefore, we have to do a compare-and-set in a loop until we are
             * successful and have seen a JavaMonitor instance.
             */
            if (existingMonitor == null) {
                newMonitor = newMonitorLock();
            } else {
                // Anything in the field that is neither null nor a JavaMonitor is taken to be a
                // ThinLock. Inflation carries its owner and recursion depth over.
                ThinLock existingThinLock = (ThinLock) existingMonitor;
                newMonitor = EnterpriseJavaMonitor.newInflatedMonitorForThinLock(existingThinLock);
            }
        } while (!Unsafe.getUnsafe().compareAndSetReference(obj, monitorOffset, existingMonitor, newMonitor));
        // The event is emitted only for the monitor this thread installed; returning an existing
        // one emits nothing.
        JavaMonitorInflateEvent.emit(obj, startTicks, cause);
        return newMonitor;
    }

    protected JavaMonitor newMonitorLock() {
        return new EnterpriseJavaMonitor();
    }
}
