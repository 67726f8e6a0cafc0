/*
 * Implements the inflated monitor used by the thin-lock scheme. The inherited state is 0 when the
 * monitor is free and otherwise holds the owning thread's identity, and acquisitions counts
 * recursive entries. ThinLockMonitorSupport and the monitor snippets call tryAcquireFast and
 * releaseFast inline, while tryLock falls back to adaptive spinning in trySpinAcquire. The spin
 * length lives in spinDuration, which every thread contending on the same monitor shares through
 * opaque Unsafe accesses; successful spins lengthen it and exhausted spins shorten it.
 * fromThinLock builds an already-owned monitor from a thin-lock record when a lock is inflated.
 */
package com.oracle.svm.enterprise.core.monitor;

import static jdk.graal.compiler.api.directives.GraalDirectives.inIntrinsic;
import static jdk.graal.compiler.nodes.PauseNode.pause;
import static jdk.graal.compiler.nodes.extended.BranchProbabilityNode.EXTREMELY_SLOW_PATH_PROBABILITY;
import static jdk.graal.compiler.nodes.extended.BranchProbabilityNode.FREQUENT_PROBABILITY;
import static jdk.graal.compiler.nodes.extended.BranchProbabilityNode.NOT_FREQUENT_PROBABILITY;
import static jdk.graal.compiler.nodes.extended.BranchProbabilityNode.SLOW_PATH_PROBABILITY;
import static jdk.graal.compiler.nodes.extended.BranchProbabilityNode.probability;
import static jdk.graal.compiler.replacements.ReplacementsUtil.dynamicAssert;

import com.oracle.svm.core.jfr.SubstrateJVM;
import com.oracle.svm.core.monitor.JavaMonitor;
import com.oracle.svm.enterprise.core.annotate.UnsafeAccessed;

import jdk.internal.misc.Unsafe;

final class LightweightMonitor extends JavaMonitor {

    /**
     * Result codes passed from the release and spin paths to their callers. NOT_ACQUIRED (0) means
     * nothing more to do, and ACQUIRED (-1) tells the exit path that the fast path did not
     * release, so the regular exit must run. trySpinAcquire also returns ACQUIRED to report
     * success. RELEASE_SUCCESSOR (1) means the lock was freed and a waiting successor must be
     * woken.
     */
    interface StatusCodes {

        int ACQUIRED = -1;

        int NOT_ACQUIRED = 0;
        int RELEASE_SUCCESSOR = 1;
    }

    /**
     * Tuning for trySpinAcquire. It makes SPIN_TRIES + 1 direct attempts, then a busy loop of
     * spinDuration iterations. A success raises spinDuration to at least MIN_SPIN_DURATION plus
     * SPIN_PADDING, but only while it is below MAX_SPIN_DURATION; for example 4800 becomes 4900,
     * and 5000 stays unchanged. An exhausted loop lowers it by SPIN_DECAY with a floor of 0, so
     * 5000 becomes 4800.
     */
    private static final int SPIN_TRIES = 10;
    private static final int MAX_SPIN_DURATION = 5000;
    private static final int MIN_SPIN_DURATION = 1000;
    private static final int SPIN_PADDING = 100;
    private static final int SPIN_DECAY = 200;

    private static final Unsafe UNSAFE = Unsafe.getUnsafe();
    /**
     * Offset for the opaque accessors below; the name string must match the spinDuration field
     * exactly.
     */
    private static final long SPIN_DURATION_OFFSET = UNSAFE.objectFieldOffset(LightweightMonitor.class, "spinDuration");

    /**
     * An adaptive measure for how many times the lock will be busy spinned before using more
     * expensive primitives to effectively wait.
     */
    @UnsafeAccessed private int spinDuration = MAX_SPIN_DURATION;

    /**
     * Succeeds by a CAS of the state from 0 to the current thread's identity, or by incrementing
     * acquisitions when the current thread already owns the monitor. Returns false when another
     * thread holds it, when the CAS loses a race, or when the count would overflow. Callers then
     * take slower paths, since this method never spins or blocks.
     */
    boolean tryAcquireFast() {
        long current = getCurrentThreadIdentity();
        long state = getState();
        if (probability(FREQUENT_PROBABILITY, state == 0L)) {
            if (probability(FREQUENT_PROBABILITY, compareAndSetState(0L, current))) {
                if (inIntrinsic()) {
                    // A free monitor must carry acquisitions == 1, because releaseFast clears the
                    // state on the last release without decrementing. The check takes the snippet
                    // form when this code is inlined into a snippet.
                    dynamicAssert(acquisitions == 1, "acquisitions must have been reset to 1 on last exit");
                } else {
                    assert acquisitions == 1;
                }
                return true;
            }
        } else if (probability(0.4, state == current)) {
            int newAcquisitions = acquisitions + 1;
            // At Integer.MAX_VALUE the increment wraps negative. The count is then left untouched,
            // and false sends the caller to the slow path.
            if (probability(EXTREMELY_SLOW_PATH_PROBABILITY, newAcquisitions < 0)) {
                return false;
            }
            acquisitions = newAcquisitions;
            return true;
        }
        return false;
    }

    /**
     * Precondition: the current thread owns the monitor. The last release (acquisitions == 1)
     * clears the state and keeps acquisitions at 1 for the next owner, while deeper releases only
     * decrement. Returns RELEASE_SUCCESSOR only when the monitor became free and
     * hasReleaseSuccessor is true, and the caller must then call wakeReleaseSuccessor; otherwise
     * it returns NOT_ACQUIRED.
     */
    int releaseFast() {
        dynamicAssert(getState() == getCurrentThreadIdentity(), "compiler must enforce balanced monitor use");
        boolean acquiredOnce = acquisitions == 1;
        if (probability(FREQUENT_PROBABILITY, acquiredOnce)) {
            setState(0L);
        } else {
            acquisitions--;
        }
        if (acquiredOnce && hasReleaseSuccessor()) {
            return StatusCodes.RELEASE_SUCCESSOR;
        } else {
            return StatusCodes.NOT_ACQUIRED;
        }
    }

    /**
     * Called by the exit slow path after releaseFast returned RELEASE_SUCCESSOR.
     */
    void wakeReleaseSuccessor() {
        signalReleaseSuccessor();
    }

    /**
     * Spinning starts only after the inherited non-blocking attempt has failed.
     */
    @Override
    protected boolean tryLock() {
        if (super.tryLock()) {
            return true;
        }
        // Makes a single bounded spin attempt for the current thread.
        return trySpinAcquire(1, getCurrentThreadIdentity()) == StatusCodes.ACQUIRED;
    }

    protected int getSpinAttempts(int maxSpinAttempts) {
        return 1;
    }

    /**
     * Spins in two stages. First it makes up to SPIN_TRIES + 1 direct tryAcquire calls separated
     * by pause. Then a loop of spinDuration iterations mostly only reads the state, calling
     * tryAcquire only when it reads 0. Returns ACQUIRED on success and NOT_ACQUIRED otherwise.
     */
    protected int trySpinAcquire(int maxSpinAttempts, long current) {
        // Try to acquire the lock immediately a few times
        for (int c = 0; c <= SPIN_TRIES; ++c) {
            if (probability(NOT_FREQUENT_PROBABILITY, tryAcquire(current))) {
                int spins = getSpinDuration();
                if (spins < MAX_SPIN_DURATION) { // avoid overflow
                    if (spins < MIN_SPIN_DURATION) {
                        spins = MIN_SPIN_DURATION;
                    }
                    setSpinDuration(spins + SPIN_PADDING);
                }
                return StatusCodes.ACQUIRED;
            } else {
                pause();
            }
        }

        int spins = getSpinDuration();
        // Once spinDuration has decayed to 0, the busy loop is skipped and the duration is not
        // adjusted further.
        if (spins > 0) {
            // Busy spin for up to the current spin duration
            long oldState = 0L;
            while (--spins >= 0) {
                // Pauses only when the low 8 bits of the remaining count are zero. Starting from
                // 5000, that is at 4864, 4608 and so on, down to 0.
                if ((spins & 0xFF) == 0) {
                    pause();
                }
                long newState = getState();
                // Seeing the lock free earns exactly one tryAcquire. Losing that race returns at
                // once without decaying spinDuration.
                if (probability(NOT_FREQUENT_PROBABILITY, newState == 0L)) {
                    if (probability(FREQUENT_PROBABILITY, tryAcquire(current))) {
                        spins =getSpinDuration();
                        if (spins < MAX_SPIN_DURATION) { // avoid overflow
                            if (spins < MIN_SPIN_DURATION) {
                                spins = MIN_SPIN_DURATION;
                            }
                            setSpinDuration(spins + SPIN_PADDING);
                        }
                        return StatusCodes.ACQUIRED;
                    } else {
                        return StatusCodes.NOT_ACQUIRED;
                    }
                } else if (probability(NOT_FREQUENT_PROBABILITY, newState != oldState) && probability(SLOW_PATH_PROBABILITY, oldState != 0L)) {
                    return StatusCodes.NOT_ACQUIRED;
                }
                oldState = newState;
            }
        } else {
            return StatusCodes.NOT_ACQUIRED;
        }
        // Reached only when the whole busy loop ran out. For example, 5000 becomes 4800 and 150
        // becomes 0.
        spins = getSpinDuration();
        if (spins > 0) {
            if ((spins -= SPIN_DECAY) < 0) {
                spins = 0;
            }
            setSpinDuration(spins);
        }
        return StatusCodes.NOT_ACQUIRED;
    }

    /**
     * Opaque mode makes each read and write atomic and not elided, with no ordering against other
     * memory accesses; the value only steers spinning.
     */
    private void setSpinDuration(int value) {
        UNSAFE.putIntOpaque(this, SPIN_DURATION_OFFSET, value);
    }

    private int getSpinDuration() {
        return UNSAFE.getIntOpaque(this, SPIN_DURATION_OFFSET);
    }

    /**
     * The new monitor starts already owned: its state holds the record owner's identity, its
     * acquisitions equals the record's recursion count, and its JFR thread id is the owner's. The
     * owner can therefore keep releasing it normally. The caller must publish the monitor into the
     * object's monitor slot.
     */
    static JavaMonitor fromThinLock(ThinLockRecord record) {
        assert record.getRecursionCount() > 0;
        long ownerId = getThreadIdentity(record.getOwnerThread());
        LightweightMonitor newMonitor = new LightweightMonitor();
        newMonitor.setState(ownerId);
        newMonitor.acquisitions = record.getRecursionCount();
        newMonitor.latestJfrTid = SubstrateJVM.getThreadId(record.getOwnerThread());
        return newMonitor;
    }
}
