// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.infrastructure;

import com.oracle.graal.pointsto.meta.HostedProviders;

import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.vm.ci.meta.ResolvedJavaMethod;

/** A method that builds its own graph in place of parsing bytecode. */
public interface GraphProvider {
    /**
     * Has no constants in this stub; the builder's enum names the purposes a graph is built for.
     */
    enum Purpose {
    }

    StructuredGraph buildGraph(DebugContext debug, ResolvedJavaMethod method, HostedProviders providers, Purpose purpose);
}
