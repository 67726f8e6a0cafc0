// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.compiler.enterprise.phases;

import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.nodes.spi.CoreProviders;

public class LoopInversionPhase extends BasePhase<CoreProviders> {

    public static class Options {
        public static final jdk.graal.compiler.options.OptionKey<Boolean> LoopInversion = new jdk.graal.compiler.options.OptionKey<>(true);
    }
}
