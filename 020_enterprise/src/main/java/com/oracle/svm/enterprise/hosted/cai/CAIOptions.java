package com.oracle.svm.enterprise.hosted.cai;

import com.oracle.svm.core.option.HostedOptionKey;

/**
 * Options of context-aware inlining: which methods count as hot or cold, and the inlining budget
 * of hot compilations.
 */
public final class CAIOptions {
    /** Compiles hot calling contexts with context-aware inlining; PGO switches it on. */
    public static final HostedOptionKey<Boolean> ContextAwareInlining = new HostedOptionKey<>(false);

    /** The share of the total time a calling context must take to count as hot. */
    public static final HostedOptionKey<Double> CAIHotContextsRatio = new HostedOptionKey<>(0.05);

    /** A method not in the prefix tree with at most this many calls is cold. */
    public static final HostedOptionKey<Integer> CAIColdCodeMaxInvocations = new HostedOptionKey<>(0);

    /**
     * Defaults: aggressive cold-code optimizations off, hot-code optimizations on, callee printing
     * off.
     */
    public static final HostedOptionKey<Boolean> CAIAggressiveColdCodeOptimizations = new HostedOptionKey<>(false);

    public static final HostedOptionKey<Boolean> CAIHotCodeOptimizations = new HostedOptionKey<>(true);

    public static final HostedOptionKey<Boolean> CAIPrintCallees = new HostedOptionKey<>(false);

    /** Hot compilations use the HotCompilation* values below for priority inlining. */
    public static final HostedOptionKey<Boolean> UseHotCompilationOptions = new HostedOptionKey<>(true);

    /**
     * All four penalty coefficients default to 0.0, so these penalties add nothing unless set.
     */
    public static final HostedOptionKey<Double> HotCompilationSmallRootIrPenaltyCoefficient = new HostedOptionKey<>(0.0);
    public static final HostedOptionKey<Double> HotCompilationLargeChildrenCountPenaltyCoefficient = new HostedOptionKey<>(0.0);
    public static final HostedOptionKey<Double> HotCompilationCompilerNodePenaltyCoefficient = new HostedOptionKey<>(0.0);
    public static final HostedOptionKey<Double> HotCompilationCutoffCodeSizePenaltyCoefficient = new HostedOptionKey<>(0.0);
    /**
     * A small coefficient: 0.0002 equals 2 in 10,000.
     */
    public static final HostedOptionKey<Double> HotCompilationRelativeBenefitInliningCoefficient = new HostedOptionKey<>(0.0002);
    public static final HostedOptionKey<Double> HotCompilationMinPolymorphicDispatchProbability = new HostedOptionKey<>(0.09);
    /**
     * 60 * 72 = 4320.
     */
    public static final HostedOptionKey<Integer> HotCompilationTypicalGraphSize = new HostedOptionKey<>(60 * 72);
    public static final HostedOptionKey<Integer> HotCompilationTypicalGraphSizeInvokeBonus = new HostedOptionKey<>(20);
    public static final HostedOptionKey<Integer> HotCompilationExpansionInertiaBaseValue = new HostedOptionKey<>(550);
    public static final HostedOptionKey<Integer> HotCompilationBaseTargetSpending = new HostedOptionKey<>(300);
    /**
     * Integer caps and budgets; unlike the coefficients above, none of them defaults to zero.
     */
    public static final HostedOptionKey<Integer> HotCompilationMaxPolymorphicDispatches = new HostedOptionKey<>(3);

    /**
     * Holds only option keys; never instantiated.
     */
    private CAIOptions() {
    }
}
