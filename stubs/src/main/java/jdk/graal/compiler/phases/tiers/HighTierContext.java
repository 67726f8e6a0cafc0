// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.phases.tiers;

import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.nodes.spi.CoreProvidersDelegate;
import jdk.graal.compiler.phases.PhaseSuite;

/** The providers a phase of the high tier runs with, with the suite that builds graphs. */
public class HighTierContext extends CoreProvidersDelegate {
    private final PhaseSuite<HighTierContext> graphBuilderSuite;
    /**
     * No getter reads these here; the compiler's context gives both back.
     */
    private final Object optimisticOptimizations;

    public HighTierContext(CoreProviders providers, PhaseSuite<HighTierContext> graphBuilderSuite, Object optimisticOptimizations) {
        super(providers);
        this.graphBuilderSuite = graphBuilderSuite;
        this.optimisticOptimizations = optimisticOptimizations;
    }
}
