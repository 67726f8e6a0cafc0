// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.compiler.enterprise.phases.constantblinding;

import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.nodes.spi.CoreProviders;

import jdk.graal.compiler.options.OptionKey;

public class ConstantBlindingPhase extends BasePhase<CoreProviders> {
    public static class Options {
        public static final OptionKey<Boolean> UseDefaultConstantBlinding = new OptionKey<>(false);
    }
}
