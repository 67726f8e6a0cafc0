// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.vector.phases;

import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.nodes.spi.CoreProviders;

import jdk.graal.compiler.options.OptionKey;

public class LoopVectorizationPhase extends BasePhase<CoreProviders> {
    public static class Options {
        public static final OptionKey<Boolean> LoopVectorization = new OptionKey<>(false);
        public static final jdk.graal.compiler.options.OptionKey<Boolean> VectorizeLoops = new jdk.graal.compiler.options.OptionKey<>(true);
        public static final jdk.graal.compiler.options.OptionKey<Boolean> VectorizeDeopts = new jdk.graal.compiler.options.OptionKey<>(true);
}
}
