// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.loop.phases;

import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.nodes.spi.CoreProviders;

import jdk.graal.compiler.options.OptionKey;

public class LoopSafepointEliminationPhase extends BasePhase<CoreProviders> {
    public static class Options {
        /** Whether safepoints are taken out of loops whose trip count is bounded. */
        public static final OptionKey<Boolean> RemoveLoopSafepoints = new OptionKey<>(true);
    }
}
