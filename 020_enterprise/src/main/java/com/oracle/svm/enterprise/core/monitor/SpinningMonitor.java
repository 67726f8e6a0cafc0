package com.oracle.svm.enterprise.core.monitor;

import static jdk.graal.compiler.nodes.extended.BranchProbabilityNode.EXTREMELY_SLOW_PATH_PROBABILITY;
import static jdk.graal.compiler.nodes.extended.BranchProbabilityNode.FREQUENT_PROBABILITY;
import static jdk.graal.compiler.nodes.extended.BranchProbabilityNode.NOT_FREQUENT_PROBABILITY;
import static jdk.graal.compiler.nodes.extended.BranchProbabilityNode.NOT_LIKELY_PROBABILITY;
import static jdk.graal.compiler.nodes.extended.BranchProbabilityNode.SLOW_PATH_PROBABILITY;
import static jdk.graal.compiler.nodes.extended.BranchProbabilityNode.probability;

import com.oracle.svm.core.jfr.SubstrateJVM;
import com.oracle.svm.core.monitor.JavaMonitor;
import com.oracle.svm.enterprise.core.annotate.Contended;

import jdk.graal.compiler.api.directives.GraalDirectives;
import jdk.graal.compiler.nodes.PauseNode;
import jdk.graal.compiler.replacements.ReplacementsUtil;
import jdk.internal.misc.Unsafe;

/**
 * A monitor that, when a plain acquisition attempt fails, spins on the lock state for a while
 * before giving up. The spin duration adapts: it grows after a spin that acquired the lock and
 * shrinks after a spin that ran out.
 */
final class SpinningMonitor extends JavaMonitor {
    /**
     * Plain acquisition attempts made before the adaptive spin; with the loop counter starting at
     * spinRetries + 1, exactly 10 tryAcquire calls run.
     */
    private static final int spinRetries = 10;
    /**
     * The spin duration never grows past this bound: tuning up stops once the stored value reaches
     * 5000, so the largest stored value is 5000 - 1 + 100 = 5099.
     */
    private static final int maxSpinDuration = 5_000;
    /**
     * A successful spin first lifts a duration below this floor to 1000, so a decayed duration of
     * 0 comes back as 1100 after one success.
     */
    private static final int minSpinDuration = 1_000;
    private static final int spinPadding = 100;
    /**
     * Each spin that runs out subtracts this much, clamped at zero; from 5000, 25 failed spins in
     * a row reach 0 and disable spinning.
     */
    private static final int spinDecay = 200;

    private static final Unsafe unsafe = Unsafe.getUnsafe();
    /**
     * Field offset resolved once, so the spin duration can be read and written opaquely without a
     * volatile field.
     */
    private static final long spinDurationOffset = unsafe.objectFieldOffset(SpinningMonitor.class, "spinDuration");

    /** Accessed with opaque reads and writes through {@link #spinDurationOffset}. */
    @Contended private int spinDuration = maxSpinDuration;

    /** Attempts to acquire this monitor's lock from fast-path monitorEnter */
    boolean tryEnterFast() {
        // The state holds 0 when free and the owner's thread identity when held, so one read tells
        // free, own-recursive and foreign apart.
        final var threadIdentity = getCurrentThreadIdentity();
        final long state = getState();
        if (probability(FREQUENT_PROBABILITY, state == 0)) {
            if (probability(FREQUENT_PROBABILITY, compareAndSetState(0, threadIdentity))) {
                if (GraalDirectives.inIntrinsic()) {
                    // Inside an intrinsic a Java assert cannot be used, so the same check is
                    // expressed as a dynamic assert.
                    ReplacementsUtil.dynamicAssert(acquisitions == 1, "acquisitions must have been reset to 1 on last exit");
                } else {
                    assert acquisitions == 1;
                }
                return true;
            }
        } else if (probability(NOT_LIKELY_PROBABILITY, state == threadIdentity)) {
            // Recursive enter
            final int recursions = acquisitions + 1;

            // Recursion count overflow: leave it to the slow path
            if (probability(EXTREMELY_SLOW_PATH_PROBABILITY, recursions < 0)) {
                // A negative count means acquisitions + 1 overflowed past Integer.MAX_VALUE; the
                // count is left unchanged.
                return false;
            }

            // Only the owner reaches this branch, so a plain write of the count is enough.
            acquisitions = recursions;
            return true;
        }
        return false;
    }

    /**
     * Status codes shared with the monitorexit snippet and the slow-path exit. Note that
     * trySpinAcquire returns ERROR when it has acquired the lock.
     */
    interface SpinResult {
        int ERROR = -1;
        int IDLE = 0;
        int SUCCESS = 1;
    }

    /** Releases this monitor. Must be called by the currently owning thread! */
    int releaseFast() {
        // Only the owner may release; the compiler's balanced-monitor guarantee is what makes the
        // check below hold.
        ReplacementsUtil.dynamicAssert(getState() == getCurrentThreadIdentity(), "compiler must enforce balanced monitor use");

        // Read before clearing the state, because another thread may take the lock as soon as it
        // is 0.
        final boolean lastHold = acquisitions == 1;
        if (probability(FREQUENT_PROBABILITY, lastHold)) {
            setState(0);
        } else {
            // Recursive exit
            acquisitions--;
        }

        // A successor is woken only when the lock was really freed; a recursive exit always
        // reports IDLE.
        return lastHold && hasReleaseSuccessor() ? SpinResult.SUCCESS : SpinResult.IDLE;
    }

    void wakeSuccessor() {
        signalReleaseSuccessor();
    }

    /**
     * {@inheritDoc}
     * <p>
     * Falls back to a brief spin when the plain attempt fails.
     */
    @Override
    protected boolean tryLock() {
        // ERROR from trySpinAcquire means the spin took the lock, so it counts as success here.
        return super.tryLock() || trySpinAcquire(1, getCurrentThreadIdentity()) == SpinResult.ERROR;
    }

    /**
     * Returns the number of spin attempts to make; currently always one.
     */
    @SuppressWarnings("unused")
    protected int getSpinAttempts(int recursions) {
        return 1;
    }

    /**
     * Tries a limited number of plain acquisition attempts and then spins on the lock state for
     * the current spin duration. The spin gives up early when the lock was seen free but could
     * not be taken, or when its owner changed.
     *
     * @return {@link SpinResult#ERROR} if the lock was acquired, else {@link SpinResult#IDLE}
     */
    protected int trySpinAcquire(int recursions, long threadIdentity) {
        // Each failed plain attempt is followed by a pause before the next one.
        for (int attempts = spinRetries + 1;; PauseNode.pause()) {
            if (0 > --attempts) {
                // Plain attempts exhausted, continue with the adaptive spin
                break;
            } else {
                if (probability(NOT_FREQUENT_PROBABILITY, tryAcquire(threadIdentity))) {
                    // The duration is shared by all threads spinning on this monitor and updated
                    // without CAS, so concurrent tunings may overwrite each other.
                    int tuneUp = loadSpinDuration();
                    if (tuneUp < maxSpinDuration) {
                        if (tuneUp < minSpinDuration) {
                            tuneUp = minSpinDuration;
                        }
                        tuneUp += spinPadding;
                        storeSpinDuration(tuneUp);
                    }
                    // Acquisition success done
                    return SpinResult.ERROR;
                }
            }
        }

        int spinAttempts = loadSpinDuration();
        // A duration of 0, reached after repeated failed spins, skips spinning.
        if (spinAttempts <= 0) {
            return SpinResult.IDLE;
        }

        // 0 doubles as "no owner seen yet", so the first observed owner is not treated as a
        // change.
        long prevState = 0L;
        for (;;) {
            if (0 > --spinAttempts) {
                // Spin ran out
                break;
            }

            // Pause only once every 256 iterations
            if ((spinAttempts & 0xFF) == 0) {
                PauseNode.pause();
            }

            final long state = getState();
            // The lock was seen free; a single take is tried and, if another thread wins, spinning
            // stops instead of competing further.
            if (probability(NOT_FREQUENT_PROBABILITY, state == 0)) {
                if (probability(FREQUENT_PROBABILITY, tryAcquire(threadIdentity))) {
                    int tuneUp = loadSpinDuration();
                    if (tuneUp < maxSpinDuration) {
                        if (tuneUp < minSpinDuration) {
                            tuneUp = minSpinDuration;
                        }
                        tuneUp += spinPadding;
                        storeSpinDuration(tuneUp);
                    }
                    // Acquisition success done
                    return SpinResult.ERROR;
                }
                // Contention
                return SpinResult.IDLE;
            } else if (probability(NOT_FREQUENT_PROBABILITY, state != prevState)) {
                // The owner changed while spinning
                if (probability(SLOW_PATH_PROBABILITY, prevState != 0)) {
                    // Only a change from one real owner to another ends the spin early; the first
                    // owner seen is just recorded.
                    return SpinResult.IDLE;
                }
            }

            prevState = state;
        }

        /*
         * The spin ran out without acquiring the lock: shorten the next spin.
         */
        int tuneDown = loadSpinDuration();
        // A duration already at 0 is left alone and not rewritten.
        if (0 < tuneDown) {
            tuneDown -= spinDecay;
            if (0 > tuneDown) {
                tuneDown = 0;
            }
            storeSpinDuration(tuneDown);
        }
        return SpinResult.IDLE;
    }

    private void storeSpinDuration(int newDuration) {
        // Opaque access keeps the int write atomic and coherent while imposing no ordering on
        // other memory accesses.
        unsafe.putIntOpaque(this, spinDurationOffset, newDuration);
    }

    private int loadSpinDuration() {
        return unsafe.getIntOpaque(this, spinDurationOffset);
    }

    /** Inflates a thin lock record into a monitor held by the record's owner at the same depth. */
    static JavaMonitor inflate(LockRecord seed) {
        // Only a record with at least one hold can be inflated, so the monitor starts out held.
        assert seed.getRecursionDepth() > 0;
        final long seedThreadIdentity = getThreadIdentity(seed.getOwner());
        final SpinningMonitor inflation = new SpinningMonitor();
        // The new monitor is owned by the record's thread, which may not be the thread doing the
        // inflation.
        inflation.setState(seedThreadIdentity);
        inflation.acquisitions = seed.getRecursionDepth();
        // Records the owner's thread id for later flight recorder events.
        inflation.latestJfrTid = SubstrateJVM.getThreadId(seed.getOwner());
        return inflation;
    }
}
