// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.graphbuilderconf;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.vm.ci.meta.MetaAccessProvider;

/** What builds a graph: the graph, its meta access, and how a node is added to it. */
public interface GraphBuilderTool {

    /** Adds the node to the graph and gives it back. */
    <T extends Node> T append(T node);

    StructuredGraph getGraph();

    MetaAccessProvider getMetaAccess();
}
