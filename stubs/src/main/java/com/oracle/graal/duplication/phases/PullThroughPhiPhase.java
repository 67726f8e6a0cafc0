// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.duplication.phases;

import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.nodes.spi.CoreProviders;

public class PullThroughPhiPhase extends BasePhase<CoreProviders> {

    public static class Options {
        /** How much the code may grow when an operation is pulled through a phi. */
        public static final jdk.graal.compiler.options.OptionKey<Double> PullThroughPhiCodeSizeIncrease = new jdk.graal.compiler.options.OptionKey<>(1.0);
    }
}
