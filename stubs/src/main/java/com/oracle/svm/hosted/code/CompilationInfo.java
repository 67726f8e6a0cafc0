// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.code;

import com.oracle.svm.hosted.meta.HostedMethod;

import jdk.graal.compiler.core.common.CompilationIdentifier;
import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.EncodedGraph;
import jdk.graal.compiler.nodes.GraphDecoder;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.options.OptionValues;

/** What the compile queue keeps of a method: the graph it compiles, in encoded form. */
public class CompilationInfo {
    protected final HostedMethod method;
    private CompilationGraph compilationGraph;

    public CompilationInfo(HostedMethod method) {
        this.method = method;
    }

    public CompilationGraph getCompilationGraph() {
        return compilationGraph;
    }

    /** Keeps the graph as the method's compilation graph; the byte encoding is the compiler's, so the nodes stand as its objects. */
    public void encodeGraph(StructuredGraph graph) {
        Object[] nodes = graph.getNodes().snapshot().toArray();
        compilationGraph = new CompilationGraph(new EncodedGraph(new byte[0], 0, nodes, new NodeClass<?>[0], graph.getAssumptions(), null, false, false));
    }

    /** A new graph of the method, decoded from its compilation graph. */
    public StructuredGraph createGraph(DebugContext debug, OptionValues options, CompilationIdentifier compilationId, boolean decode) {
        StructuredGraph graph = new StructuredGraph.Builder(options, debug).method(method).compilationId(compilationId).build();
        if (decode && compilationGraph != null) {
            new GraphDecoder(null, graph).decode(compilationGraph.getEncodedGraph());
        }
        return graph;
    }
}
