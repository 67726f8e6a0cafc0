package com.oracle.svm.enterprise.gc.g1;

import com.oracle.svm.core.jvmstat.PerfLong;
import com.oracle.svm.core.jvmstat.PerfStringVariable;

/**
 * The jvmstat counters of the G1 collector. The native collector finds these fields through the
 * offsets that {@code G1LayoutFeatureSupport} records and updates the values they point to, so a
 * field renamed here must be renamed in that feature's field list too.
 */
public final class G1PerfData {
    /**
     * Package-private and not final, and left unset by this class; the native side reaches the
     * objects through recorded offsets, so names and types here must match that list.
     */
    G1TLABPerfData tlab;
    G1GCPolicyPerfData gcPolicy;
    G1GCCausesPerfData gcCauses;
    G1CollectorPerfData[] collectors;
    G1GenerationPerfData[] generations;
    G1AgeTablePerfData ageTable;
    G1CpuTimePerfData cpuTime;

    public static final class G1TLABPerfData {
        PerfLong allocThreads;
        PerfLong fills;
        PerfLong maxFills;
        PerfLong alloc;
        PerfLong gcWaste;
        PerfLong maxGcWaste;
        PerfLong refillWaste;
        PerfLong maxRefillWaste;
        PerfLong slowAlloc;
        PerfLong maxSlowAlloc;
    }

    public static final class G1GCPolicyPerfData {
        PerfLong desiredSurvivorSize;
        PerfLong gcTimeLimitExceeded;
        PerfLong maxTenuringThreshold;
        PerfLong tenuringThreshold;
    }

    public static final class G1GCCausesPerfData {
        /**
         * Text values rather than counters, hence PerfStringVariable.
         */
        PerfStringVariable cause;
        PerfStringVariable lastCause;
    }

    public static final class G1CollectorPerfData {
        PerfLong invocations;
        PerfLong lastEntryTime;
        PerfLong lastExitTime;
        PerfLong time;
    }

    /**
     * Not held by G1PerfData itself; reached only through G1GenerationPerfData.spaces.
     */
    public static final class G1SpacePerfData {
        PerfLong capacity;
        PerfLong initCapacity;
        PerfLong maxCapacity;
        PerfLong used;
    }

    public static final class G1GenerationPerfData {
        PerfLong capacity;
        PerfLong maxCapacity;
        PerfLong minCapacity;
        G1SpacePerfData[] spaces;
    }

    public static final class G1AgeTablePerfData {
        PerfLong[] table;
    }

    public static final class G1CpuTimePerfData {
        PerfLong gcTotal;
        PerfLong gcParallelWorkers;
        PerfLong gcConcMark;
        PerfLong gcConcRefine;
        PerfLong gcService;
    }
}
