// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.enterprise.ab;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import com.oracle.graal.enterprise.ac.b;
import com.oracle.graal.enterprise.ac.c;
import com.oracle.graal.enterprise.ac.f;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.phases.BasePhase;

/** The phase that numbers the paths of a graph and hands each graph's context to its collector. */
public abstract class e extends BasePhase<CoreProviders> {
    protected final f<Long> sourceIds;
    protected final ConcurrentHashMap<Long, g> graphs;

    protected e(f<Long> sourceIds, ConcurrentHashMap<Long, g> graphs) {
        this.sourceIds = sourceIds;
        this.graphs = graphs;
    }

    /** The collector that visits the context of each graph. */
    protected abstract i.e dC();

    /** Enumerates the paths of a context. */
    protected PathEnumerator dD() {
        return ctx -> List.of();
    }

    /** The paths of a graph, each as its blocks in order. */
    public interface PathEnumerator {
        Iterable<List<c>> c(b ctx);
    }

    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {
        dC().a(new b(graph, graph.getOptions()));
    }
}
