// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.compiler.enterprise;

import jdk.graal.compiler.phases.PhaseSuite;
import jdk.graal.compiler.phases.tiers.MidTierContext;

import jdk.graal.compiler.options.OptionKey;

import jdk.graal.compiler.nodes.loop.LoopPolicies;
import jdk.graal.compiler.options.OptionValues;

/**
 * This stub adds no phases, so applying it as a PhaseSuite leaves a graph unchanged.
 */
public class EnterpriseMidTier extends PhaseSuite<MidTierContext> {
    public static class Options {
        public static final jdk.graal.compiler.options.OptionKey<Boolean> EnterpriseLockElimination = new jdk.graal.compiler.options.OptionKey<>(true);
        public static final jdk.graal.compiler.options.OptionKey<Boolean> NonCountedStripMining = new jdk.graal.compiler.options.OptionKey<>(true);
        public static final jdk.graal.compiler.options.OptionKey<Boolean> CountedStripMining = new jdk.graal.compiler.options.OptionKey<>(true);
        public static final jdk.graal.compiler.options.OptionKey<Boolean> InfeasiblePathCorrelation = new jdk.graal.compiler.options.OptionKey<>(true);
        public static final OptionKey<Boolean> SerialWriteBarrierElimination = new OptionKey<>(false);
        public static final jdk.graal.compiler.options.OptionKey<Boolean> OptExactArithmetic = new jdk.graal.compiler.options.OptionKey<>(true);
        public static final jdk.graal.compiler.options.OptionKey<Boolean> OptWriteBarrierElimination = new jdk.graal.compiler.options.OptionKey<>(true);
        public static final jdk.graal.compiler.options.OptionKey<Boolean> OptimisticAliasingAnalysis = new jdk.graal.compiler.options.OptionKey<>(true);
        public static final jdk.graal.compiler.options.OptionKey<Boolean> StripMineCountedLoops = new jdk.graal.compiler.options.OptionKey<>(true);
        public static final jdk.graal.compiler.options.OptionKey<Boolean> StripMineNonCountedLoops = new jdk.graal.compiler.options.OptionKey<>(true);
    }

    /**
     * Returns null here, not loop policies.
     */
    public LoopPolicies createLoopPolicies(OptionValues arg0) {
        return null;
    }
}
