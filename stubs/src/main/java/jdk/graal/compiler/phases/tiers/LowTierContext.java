// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.phases.tiers;

import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.nodes.spi.CoreProvidersDelegate;

/** The providers a phase of this tier runs with. */
public class LowTierContext extends CoreProvidersDelegate {
    public LowTierContext(CoreProviders providers) {
        super(providers);
    }
}
