/*
 * Inserts safepoint polls into Substrate graphs. Graphs that need no safepoint check are left
 * untouched. Other graphs get polls at method exits first, and then the inherited general
 * insertion pass runs.
 */
package com.oracle.svm.enterprise.hosted.phases;

import com.oracle.graal.compiler.enterprise.phases.EnterpriseSafepointInsertionPhase;
import com.oracle.svm.core.graal.phases.SubstrateSafepointInsertionPhase;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.phases.tiers.MidTierContext;

public class SubstrateEnterpriseSafepointInsertionPhase extends EnterpriseSafepointInsertionPhase {
    @Override
    protected void run(StructuredGraph graph, MidTierContext context) {
        // This early return also skips super.run, so such graphs get no safepoints from the
        // general pass either.
        if (!SubstrateSafepointInsertionPhase.needsSafepointCheck(graph)) {
            return;
        }

        /* If necessary, add safepoint polling at method exits. */
        SubstrateSafepointInsertionPhase.insertMethodEndSafepoints(graph, context);

        /* Run a more general safepoint insertion pass. */
        super.run(graph, context);
    }
}
