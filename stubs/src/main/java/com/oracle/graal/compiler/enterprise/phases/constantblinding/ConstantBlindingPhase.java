// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.compiler.enterprise.phases.constantblinding;

import jdk.graal.compiler.options.OptionKey;

public class ConstantBlindingPhase {
    public static class Options {
        public static final OptionKey<Boolean> UseDefaultConstantBlinding = new OptionKey<>(false);
    }
}
