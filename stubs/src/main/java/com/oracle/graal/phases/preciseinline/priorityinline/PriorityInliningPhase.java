// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.phases.preciseinline.priorityinline;

import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.phases.tiers.HighTierContext;

public class PriorityInliningPhase extends BasePhase<HighTierContext> {
    public static class Options {
        public static final jdk.graal.compiler.options.OptionKey<Integer> MaximumMethodSize = new jdk.graal.compiler.options.OptionKey<>(3000);
        public static final jdk.graal.compiler.options.OptionKey<Integer> TrivialMethodSize = new jdk.graal.compiler.options.OptionKey<>(200);
        public static final jdk.graal.compiler.options.OptionKey<Integer> MaximumGraphGrowth = new jdk.graal.compiler.options.OptionKey<>(1000);
        public static final jdk.graal.compiler.options.OptionKey<Integer> MaximumInliningDepth = new jdk.graal.compiler.options.OptionKey<>(60);
        public static final jdk.graal.compiler.options.OptionKey<Integer> InliningRounds = new jdk.graal.compiler.options.OptionKey<>(3);
        public static final jdk.graal.compiler.options.OptionKey<Boolean> UseExploration = new jdk.graal.compiler.options.OptionKey<>(true);
        /** Whether priority inlining decides alone, without the context sensitivity of the profiles. */
        public static final jdk.graal.compiler.options.OptionKey<Boolean> PriorityInliningOverridesContextSensitivity = new jdk.graal.compiler.options.OptionKey<>(true);
        public static final jdk.graal.compiler.options.OptionKey<Boolean> BaseTargetSpending = new jdk.graal.compiler.options.OptionKey<>(true);
        public static final jdk.graal.compiler.options.OptionKey<Boolean> CompilerNodePenaltyCoefficient = new jdk.graal.compiler.options.OptionKey<>(true);
        public static final jdk.graal.compiler.options.OptionKey<Boolean> CutoffCodeSizePenaltyCoefficient = new jdk.graal.compiler.options.OptionKey<>(true);
        public static final jdk.graal.compiler.options.OptionKey<Boolean> ExpansionInertiaBaseValue = new jdk.graal.compiler.options.OptionKey<>(true);
        public static final jdk.graal.compiler.options.OptionKey<Boolean> LargeChildrenCountPenaltyCoefficient = new jdk.graal.compiler.options.OptionKey<>(true);
        public static final jdk.graal.compiler.options.OptionKey<Boolean> MaxPolymorphicDispatches = new jdk.graal.compiler.options.OptionKey<>(true);
        public static final jdk.graal.compiler.options.OptionKey<Boolean> MinPolymorphicDispatchProbability = new jdk.graal.compiler.options.OptionKey<>(true);
        public static final jdk.graal.compiler.options.OptionKey<Boolean> RelativeBenefitInliningCoefficient = new jdk.graal.compiler.options.OptionKey<>(true);
        public static final jdk.graal.compiler.options.OptionKey<Boolean> SmallRootIrPenaltyCoefficient = new jdk.graal.compiler.options.OptionKey<>(true);
        public static final jdk.graal.compiler.options.OptionKey<Boolean> TypicalGraphSize = new jdk.graal.compiler.options.OptionKey<>(true);
        public static final jdk.graal.compiler.options.OptionKey<Boolean> TypicalGraphSizeInvokeBonus = new jdk.graal.compiler.options.OptionKey<>(true);
        public static final jdk.graal.compiler.options.OptionKey<Boolean> UsePriorityInlining = new jdk.graal.compiler.options.OptionKey<>(true);
}
}
