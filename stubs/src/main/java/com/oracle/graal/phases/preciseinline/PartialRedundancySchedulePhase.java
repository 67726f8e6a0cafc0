// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.phases.preciseinline;

import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.nodes.spi.CoreProviders;

public class PartialRedundancySchedulePhase extends BasePhase<CoreProviders> {

    public static class Options {
        public static final jdk.graal.compiler.options.OptionKey<Boolean> PartialRedundancyScheduling = new jdk.graal.compiler.options.OptionKey<>(true);
    }
}
