// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.compiler.enterprise;

public class EnterpriseLowTier {

    public static class Options {
        public static final jdk.graal.compiler.options.OptionKey<Boolean> PropagateEquality = new jdk.graal.compiler.options.OptionKey<>(true);
        public static final jdk.graal.compiler.options.OptionKey<Boolean> BreakChainedPhis = new jdk.graal.compiler.options.OptionKey<>(true);
        public static final jdk.graal.compiler.options.OptionKey<Boolean> MinifyInvertedPhis = new jdk.graal.compiler.options.OptionKey<>(true);
    }
}
