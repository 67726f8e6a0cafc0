// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.vector.phases;

import jdk.graal.compiler.options.OptionKey;

public class LoopVectorizationPhase {
    public static class Options {
        public static final OptionKey<Boolean> LoopVectorization = new OptionKey<>(false);
    }
}
