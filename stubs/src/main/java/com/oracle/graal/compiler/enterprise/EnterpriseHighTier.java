// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.compiler.enterprise;

/**
 * This stub holds only the option keys, with defaults it fixes itself; no code here reads any of
 * them.
 */
public class EnterpriseHighTier {

    public static class Options {
        public static final jdk.graal.compiler.options.OptionKey<Boolean> LoopBoundOptimization = new jdk.graal.compiler.options.OptionKey<>(true);
        public static final jdk.graal.compiler.options.OptionKey<Boolean> EnterpriseGVN = new jdk.graal.compiler.options.OptionKey<>(true);
        public static final jdk.graal.compiler.options.OptionKey<Boolean> EnterpriseReadElimination = new jdk.graal.compiler.options.OptionKey<>(true);
        public static final jdk.graal.compiler.options.OptionKey<Boolean> EarlyExpandCheckCast = new jdk.graal.compiler.options.OptionKey<>(true);
        public static final jdk.graal.compiler.options.OptionKey<Boolean> EnterpriseEarlyInversionGVN = new jdk.graal.compiler.options.OptionKey<>(true);
        public static final jdk.graal.compiler.options.OptionKey<Boolean> EnterpriseExactIVOpt = new jdk.graal.compiler.options.OptionKey<>(true);
        public static final jdk.graal.compiler.options.OptionKey<Boolean> FullUnrollAsPEACleanup = new jdk.graal.compiler.options.OptionKey<>(true);
        public static final jdk.graal.compiler.options.OptionKey<Boolean> LoopBoundOptimizationPhase = new jdk.graal.compiler.options.OptionKey<>(true);
        public static final jdk.graal.compiler.options.OptionKey<Boolean> OptDuplication = new jdk.graal.compiler.options.OptionKey<>(true);
        public static final jdk.graal.compiler.options.OptionKey<Boolean> OptPullThroughPhi = new jdk.graal.compiler.options.OptionKey<>(true);
        /** How often partial escape analysis runs over a graph. */
        public static final jdk.graal.compiler.options.OptionKey<Integer> EnterpriseEAIterations = new jdk.graal.compiler.options.OptionKey<>(1);
    }
}
