package com.oracle.svm.enterprise.core.monitor;

import com.oracle.svm.core.jfr.HasJfrSupport;
import com.oracle.svm.core.jfr.SubstrateJVM;
import com.oracle.svm.core.monitor.JavaMonitor;
import com.oracle.svm.enterprise.core.annotate.ReflectivelyAccessed;

import jdk.graal.compiler.api.directives.GraalDirectives;
import jdk.graal.compiler.nodes.PauseNode;
import jdk.graal.compiler.nodes.extended.BranchProbabilityNode;
import jdk.graal.compiler.replacements.ReplacementsUtil;
import jdk.internal.misc.Unsafe;

/**
 * Java monitor with adaptive spinning before blocking and fast paths for monitor enter and exit
 * that are used from compiled code.
 */
@SuppressWarnings("restricted")
final class EnterpriseJavaMonitor extends JavaMonitor {
    private static final Unsafe U = Unsafe.getUnsafe();

    /**
     * Pre-spin iterations for acquiring ownership.
     */
    private static final int PRE_SPIN = 10;

    /**
     * Adaptive spin count. While spinning, one of the following happens:
     * <ul>
     * <li>We successfully acquire the lock (successful spin).</li>
     * <li>The observed owner changes from one thread to another (failed spin).</li>
     * <li>We exceed {@linkplain #spinDuration} iterations (failed spin).</li>
     * </ul>
     * <p>
     * A successful spin increases the next spin duration, an unsuccessful one decreases it.
     */
    private static final int SPIN_LIMIT = 5000;
    private static final int SPIN_POVERTY = 1000;
    private static final int SPIN_BONUS = 100;
    private static final int SPIN_PENALTY = 200;
    /**
     * Raw field offset for spinDuration, so it can be read and written with opaque Unsafe accesses
     * from several spinning threads without locking.
     */
    private static final long SPIN_DURATION = U.objectFieldOffset(EnterpriseJavaMonitor.class, "spinDuration");

    @ReflectivelyAccessed private int spinDuration;

    EnterpriseJavaMonitor() {
        // New monitors start at the maximum spin budget; successes raise it only while it is below
        // SPIN_LIMIT, and failures lower it by SPIN_PENALTY down to zero.
        spinDuration = SPIN_LIMIT;
    }

    /**
     * Fast-path monitor enter for the current thread: acquires the monitor if it is unlocked, or
     * increments the acquisition count if the current thread already owns it. Bails out if the
     * monitor is owned by another thread or if the acquisition count would overflow.
     *
     * @return whether successful
     */
    boolean tryFastMonitorEnter() {
        long current = getCurrentThreadIdentity();
        long c = getState();
        if (BranchProbabilityNode.probability(BranchProbabilityNode.FREQUENT_PROBABILITY, c == 0)) {
            // A single CAS from 0 makes the current thread the owner; acquisitions is not written
            // here because the last exit leaves it at 1.
            if (BranchProbabilityNode.probability(BranchProbabilityNode.FREQUENT_PROBABILITY, compareAndSetState(0, current))) {
                if (GraalDirectives.inIntrinsic()) {
                    ReplacementsUtil.dynamicAssert(acquisitions == 1, "acquisitions must have been reset to 1 on last exit");
                } else {
                    assert acquisitions == 1;
                }
                return true;
            }
        } else if (BranchProbabilityNode.probability(0.4, c == current)) {
            int r = acquisitions + 1;
            // The count is an int, so a recursion depth past Integer.MAX_VALUE wraps negative;
            // report failure and leave the count unchanged.
            if (BranchProbabilityNode.probability(BranchProbabilityNode.EXTREMELY_SLOW_PATH_PROBABILITY, r < 0)) { // overflow
                return false;
            }
            acquisitions = r;
            return true;
        }
        return false;
    }

    /**
     * Fast-path monitor exit for balanced monitor use by the owning thread: releases the monitor
     * on the last exit, otherwise decrements the acquisition count.
     *
     * @return {@link FastMonitorExitStatus SUCCESS or MUST_SIGNAL_SUCCESSOR}
     */
    int tryFastBalancedMonitorExit() {
        // Only checked dynamically; the fast exit writes state and acquisitions without a CAS,
        // which relies on the current thread being the owner.
        ReplacementsUtil.dynamicAssert(getState() == getCurrentThreadIdentity(), "compiler must enforce balanced monitor use");
        // acquisitions stays at 1 when the monitor is freed, which is what the fast enter asserts
        // after its CAS.
        boolean free = acquisitions == 1;
        if (BranchProbabilityNode.probability(BranchProbabilityNode.FREQUENT_PROBABILITY, free)) {
            setState(0);
        } else {
            acquisitions--;
        }
        // A successor needs signalling only when this exit actually released the monitor; a
        // recursive exit keeps ownership.
        return free && hasReleaseSuccessor() ? FastMonitorExitStatus.MUST_SIGNAL_SUCCESSOR : FastMonitorExitStatus.SUCCESS;
    }

    void signalSuccessor() {
        signalReleaseSuccessor();
    }

    @Override
    protected boolean tryLock() {
        if (super.tryLock()) {
            return true;
        }
        // Spinning reports a successful acquisition as USE_SLOW_PATH, so that value is what means
        // locked here.
        return trySpinAcquire(1, getCurrentThreadIdentity()) == FastMonitorExitStatus.USE_SLOW_PATH;
    }

    protected int getSpinAttempts(int parks) {
        return 1;
    }

    /**
     * Returns USE_SLOW_PATH when the lock was acquired, and SUCCESS when spinning gave up without
     * it; the spins parameter is not read.
     */
    protected int trySpinAcquire(int spins, long arg) {
        int abort = 0;
        // PRE_SPIN + 1 with a pre-decrement gives 11 tries, for ctr values 10 down to 0.
        int ctr = PRE_SPIN + 1;
        while (--ctr >= 0) {
            if (BranchProbabilityNode.probability(BranchProbabilityNode.NOT_FREQUENT_PROBABILITY, tryAcquire(arg))) {
                int x = getSpinDuration();
                if (x < SPIN_LIMIT) {
                    // A budget below SPIN_POVERTY is raised to it before the bonus, so one success
                    // lifts a budget of 0 to 1100.
                    if (x < SPIN_POVERTY) {
                        x = SPIN_POVERTY;
                    }
                    setSpinDuration(x + SPIN_BONUS);
                }
                return FastMonitorExitStatus.USE_SLOW_PATH;
            }
            PauseNode.pause();
        }

        // A budget of zero skips adaptive spinning entirely, so a monitor that keeps failing stops
        // spinning until a pre-spin success raises it again.
        ctr = getSpinDuration();
        if (ctr <= 0) {
            return FastMonitorExitStatus.SUCCESS;
        }

        long prv = 0;
        while (--ctr >= 0) {
            // Pause only once every 256 iterations, when the low 8 bits of ctr are zero, to keep
            // the owner polling frequent.
            if ((ctr & 0xff) == 0) {
                PauseNode.pause();
            }

            long owner = getState();
            if (BranchProbabilityNode.probability(BranchProbabilityNode.NOT_FREQUENT_PROBABILITY, owner == 0)) {
                if (BranchProbabilityNode.probability(BranchProbabilityNode.FREQUENT_PROBABILITY, tryAcquire(arg))) {
                    int x = getSpinDuration();
                    if (x < SPIN_LIMIT) {
                        if (x < SPIN_POVERTY) {
                            x = SPIN_POVERTY;
                        }
                        setSpinDuration(x + SPIN_BONUS);
                    }
                    return FastMonitorExitStatus.USE_SLOW_PATH;
                }
                // The owner was seen released but another thread won the race, so give up without
                // changing the budget.
                return  FastMonitorExitStatus.SUCCESS;
            }

            // Abort once ownership has passed from one thread to another; the first observed
            // owner, with prv still 0, does not count as a change.
            if (BranchProbabilityNode.probability(BranchProbabilityNode.NOT_FREQUENT_PROBABILITY, owner != prv) &&
                            BranchProbabilityNode.probability(BranchProbabilityNode.SLOW_PATH_PROBABILITY, prv != 0)) {
                return FastMonitorExitStatus.SUCCESS; // Different thread - abort
            }

            prv = owner;
        }

        // Only exhausting the whole budget is penalized; for example 5000 becomes 4800, and 150 is
        // clamped to 0.
        int x = getSpinDuration();
        if (x > 0) {
            x -= SPIN_PENALTY;
            if (x < 0) {
                x = 0;
            }
            setSpinDuration(x);
        }

        return FastMonitorExitStatus.SUCCESS;
    }

    private void setSpinDuration(int value) {
        // Opaque access gives an atomic int write without ordering; the budget is only a
        // heuristic, so lost updates between racing threads are tolerated.
        U.putIntOpaque(this, SPIN_DURATION, value);
    }

    private int getSpinDuration() {
        return U.getIntOpaque(this, SPIN_DURATION);
    }

    /**
     * Creates an inflated monitor that takes over the owner and the recursion depth of the given
     * thin lock.
     */
    static JavaMonitor newInflatedMonitorForThinLock(ThinLock thinLock) {
        // A thin lock being inflated must be held, so its depth is at least 1 and becomes the
        // inflated monitor's acquisition count.
        assert thinLock.getRecursionDepth() > 0;
        long thread = EnterpriseJavaMonitor.getThreadIdentity(thinLock.getLockingJavaThread());
        EnterpriseJavaMonitor result = new EnterpriseJavaMonitor();
        // Ownership is set directly to the thin lock's holder instead of through a CAS, because
        // the new monitor is not yet visible to other threads.
        result.setState(thread);
        result.acquisitions = thinLock.getRecursionDepth();
        if (HasJfrSupport.get()) {
            result.latestJfrTid = SubstrateJVM.getThreadId(thinLock.getLockingJavaThread());
        }
        return result;
    }

    /**
     * Status codes shared by the fast exit, spinning and the exit snippet; any value other than
     * SUCCESS makes the snippet take the slow-path exit.
     */
    interface FastMonitorExitStatus {
        int USE_SLOW_PATH = -1;
        int SUCCESS = 0;
        int MUST_SIGNAL_SUCCESSOR = 1;
    }
}
