// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.compiler.enterprise.phases;

import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.nodes.spi.CoreProviders;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.phases.tiers.MidTierContext;

public class EnterpriseSafepointInsertionPhase extends BasePhase<CoreProviders> {

    protected void run(StructuredGraph graph, MidTierContext context) {
    }
}
