// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.phases.tiers;

import jdk.graal.compiler.nodes.spi.LoopsDataProvider;

import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.nodes.spi.CoreProvidersDelegate;

/** The providers a phase of this tier runs with. */
public class MidTierContext extends CoreProvidersDelegate {
    public MidTierContext(CoreProviders providers) {
        super(providers);
    }

    /**
     * Null here; the compiler's gives the loops data provider.
     */
    public LoopsDataProvider getLoopsDataProvider() {
        return null;
    }
}
