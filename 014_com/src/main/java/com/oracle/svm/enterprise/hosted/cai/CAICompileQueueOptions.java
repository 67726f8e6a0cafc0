/*
 * Declares build-time option keys as static constants, each HostedOptionKey carrying the default
 * shown until the image build is given another value. The keys fall into switches and ratios for
 * classifying compilation units, printing switches, and numeric tuning values of hot compilations;
 * the class only holds them and cannot be instantiated.
 */
package com.oracle.svm.enterprise.hosted.cai;

import com.oracle.svm.core.option.HostedOptionKey;

/**
 * Options of the context-aware compile queue: which compilation units are hot, regular or cold,
 * how each is optimized, what is printed, and the priority-inlining budget of hot compilations.
 * The help texts are in {@link CAICompileQueueOptions_OptionDescriptors}.
 */
public final class CAICompileQueueOptions {
    /**
     * Off unless the build switches it on.
     */
    public static final HostedOptionKey<Boolean> ContextAwareInlining = new HostedOptionKey<>(false);
    /**
     * 0.05 is a fraction, so the default share is 5 percent.
     */
    public static final HostedOptionKey<Double> CAIHotContextsRatio = new HostedOptionKey<>(0.05);
    /** Replaced by {@link #CAIRegularCompilationCoverage}. */
    public static final HostedOptionKey<Integer> CAIColdCodeMaxInvocations = new HostedOptionKey<>(0);
    /** The share of the combined counts that regular compilations cover; the rest is cold. */
    public static final HostedOptionKey<Double> CAIRegularCompilationCoverage = new HostedOptionKey<>(1.0);
    /**
     * The three cold-code switches default to false, while the two after them default to true.
     */
    public static final HostedOptionKey<Boolean> CAIAggressiveColdCodeOptimizations = new HostedOptionKey<>(false);
    public static final HostedOptionKey<Boolean> CAIOptimizeLoopsInColdCode = new HostedOptionKey<>(false);
    public static final HostedOptionKey<Boolean> CAIPartialEscapeAnalyzeColdCode = new HostedOptionKey<>(false);
    public static final HostedOptionKey<Boolean> CAIAggressivelyOptimizeHot = new HostedOptionKey<>(true);
    public static final HostedOptionKey<Boolean> CAIApplyProfilesWhileExpanding = new HostedOptionKey<>(true);
    /** 0 switches the bonus off. */
    public static final HostedOptionKey<Integer> CAIHotBonusWhileExpanding = new HostedOptionKey<>(0);
    /** 0 switches the bonus off. */
    public static final HostedOptionKey<Integer> CAIHotBonusWhileInlining = new HostedOptionKey<>(0);

    /**
     * All printing is off by default; the filter key is a String whose default is null.
     */
    public static final HostedOptionKey<Boolean> CAIPrintCallees = new HostedOptionKey<>(false);
    public static final HostedOptionKey<Boolean> CAIPrintColdMethods = new HostedOptionKey<>(false);
    public static final HostedOptionKey<String> CAIPrintColdMethodsFilter = new HostedOptionKey<>(null);
    public static final HostedOptionKey<Boolean> CAIPrintTemperatureDetails = new HostedOptionKey<>(false);
    public static final HostedOptionKey<Boolean> CAIPrintTemperatureSummary = new HostedOptionKey<>(false);

    /**
     * Defaults here: base target spending 300 and expansion inertia base value 550; the four
     * penalty coefficients start at 0.0.
     */
    public static final HostedOptionKey<Integer> HotCompilationBaseTargetSpending = new HostedOptionKey<>(300);
    public static final HostedOptionKey<Double> HotCompilationCompilerNodePenaltyCoefficient = new HostedOptionKey<>(0.0);
    public static final HostedOptionKey<Double> HotCompilationCutoffCodeSizePenaltyCoefficient = new HostedOptionKey<>(0.0);
    public static final HostedOptionKey<Integer> HotCompilationExpansionInertiaBaseValue = new HostedOptionKey<>(550);
    public static final HostedOptionKey<Double> HotCompilationLargeChildrenCountPenaltyCoefficient = new HostedOptionKey<>(0.0);
    /**
     * At most 3 polymorphic dispatches by default, with a minimum dispatch probability of 0.09,
     * i.e. 9 percent.
     */
    public static final HostedOptionKey<Integer> HotCompilationMaxPolymorphicDispatches = new HostedOptionKey<>(3);
    public static final HostedOptionKey<Double> HotCompilationMinPolymorphicDispatchProbability = new HostedOptionKey<>(0.09);
    /**
     * 0.0002 equals 2 in 10,000.
     */
    public static final HostedOptionKey<Double> HotCompilationRelativeBenefitInliningCoefficient = new HostedOptionKey<>(0.0002);
    public static final HostedOptionKey<Double> HotCompilationSmallRootIrPenaltyCoefficient = new HostedOptionKey<>(0.0);
    /**
     * 60 * 72 evaluates to 4320; the invoke bonus on the next line defaults to 20.
     */
    public static final HostedOptionKey<Integer> HotCompilationTypicalGraphSize = new HostedOptionKey<>(60 * 72);
    public static final HostedOptionKey<Integer> HotCompilationTypicalGraphSizeInvokeBonus = new HostedOptionKey<>(20);

    /**
     * Private so no instance can be made; the keys are read through the class.
     */
    private CAICompileQueueOptions() {
    }
}
