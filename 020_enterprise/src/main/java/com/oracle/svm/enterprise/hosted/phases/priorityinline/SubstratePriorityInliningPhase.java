package com.oracle.svm.enterprise.hosted.phases.priorityinline;

import com.oracle.graal.phases.preciseinline.priorityinline.InliningPolicy;
import com.oracle.graal.phases.preciseinline.priorityinline.PriorityInliningPhase;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.hosted.meta.HostedUniverse;

import jdk.graal.compiler.options.EnumOptionKey;
import jdk.graal.compiler.options.OptionKey;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.OptimisticOptimizations;
import jdk.graal.compiler.phases.PhaseSuite;
import jdk.graal.compiler.phases.common.CanonicalizerPhase;
import jdk.graal.compiler.phases.tiers.HighTierContext;

/**
 * Priority inlining of hosted compilations: the compiler's priority inliner, given what it needs
 * to build the graphs of callees in the image (the runtime configuration, the hosted universe and
 * the high tier that prepares callee graphs), the policy that resolves call targets and the PGO
 * profiles, if any. Context-aware inlining copies the phase with the policy of its hot contexts.
 */
public class SubstratePriorityInliningPhase extends PriorityInliningPhase {

    public static class PriorityInliningOptions {
        public static final OptionKey<Boolean> DevirtualizeHotCallees = new OptionKey<>(false);
        public static final OptionKey<Double> IPEACutoffMaterializationWeight = new OptionKey<>(0.5);
        public static final OptionKey<Integer> IPEAFrequency = new OptionKey<>(1);
        public static final OptionKey<Integer> IPEAMaterializationBoostConstant = new OptionKey<>(2);
        public static final OptionKey<Integer> IPEAMaxForce = new OptionKey<>(1);
        public static final OptionKey<Integer> IPEAStatisticsHistogramBuckets = new OptionKey<>(10);
        public static final OptionKey<Integer> IPEAVirtualEscapeBoostSingle = new OptionKey<>(1);
        public static final OptionKey<Integer> SizeForIPEAFrequencyDecrease = new OptionKey<>(5000);
        /**
         * None turns tracking off; Summary and Histogram both count as enabled.
         */
        public static final EnumOptionKey<StatisticsTracking> TrackIPEAStatistics = new EnumOptionKey<>(StatisticsTracking.None);
        public static final OptionKey<Boolean> UseIPEA = new OptionKey<>(true);
    }

    /** How much of the interprocedural escape analysis is recorded. */
    public enum StatisticsTracking {
        None,
        Summary,
        Histogram;

        /**
         * Every value but None enables tracking, so code that checks isEnabled treats Summary and
         * Histogram alike.
         */
        public boolean isEnabled() {
            return this != None;
        }
    }

    /**
     * All final and set only by the private constructor, which both public constructors go
     * through.
     */
    private final CanonicalizerPhase canonicalizer;
    private final OptionValues options;
    private final RuntimeConfiguration runtimeConfiguration;
    private final OptimisticOptimizations optimisticOptimizations;
    private final HostedUniverse universe;
    private final PhaseSuite<HighTierContext> highTier;
    private final InliningPolicy policy;
    private final PGOProfilesLookup profiles;

    /**
     * The phase of regular compilations, which resolves call targets with the default policy;
     * {@code profiles} is null without PGO.
     */
    public SubstratePriorityInliningPhase(CanonicalizerPhase canonicalizer, OptionValues options, RuntimeConfiguration runtimeConfiguration, OptimisticOptimizations optimisticOptimizations,
                    HostedUniverse universe, PhaseSuite<HighTierContext> highTier, PGOProfilesLookup profiles) {
        // No policy is given here. The policy field stays null for phases of regular compilations.
        this(canonicalizer, options, runtimeConfiguration, optimisticOptimizations, universe, highTier, null, profiles);
    }

    /** The phase {@code base} with another policy and other profiles. */
    public SubstratePriorityInliningPhase(SubstratePriorityInliningPhase base, InliningPolicy policy, PGOProfilesLookup profiles) {
        // The copy shares base's canonicalizer, options, runtime configuration, universe and high
        // tier, so callee graphs are built the same way. Only the policy and the profiles differ,
        // and profiles may be null.
        this(base.canonicalizer, base.options, base.runtimeConfiguration, base.optimisticOptimizations, base.universe, base.highTier, policy, profiles);
    }

    private SubstratePriorityInliningPhase(CanonicalizerPhase canonicalizer, OptionValues options, RuntimeConfiguration runtimeConfiguration, OptimisticOptimizations optimisticOptimizations,
                    HostedUniverse universe, PhaseSuite<HighTierContext> highTier, InliningPolicy policy, PGOProfilesLookup profiles) {
        this.canonicalizer = canonicalizer;
        this.options = options;
        this.runtimeConfiguration = runtimeConfiguration;
        this.optimisticOptimizations = optimisticOptimizations;
        this.universe = universe;
        this.highTier = highTier;
        this.policy = policy;
        this.profiles = profiles;
    }
}
