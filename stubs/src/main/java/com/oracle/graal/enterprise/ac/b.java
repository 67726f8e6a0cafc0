// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.enterprise.ac;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.options.OptionValues;

/** The path context of one graph. */
public class b {
    private final GraphHolder graphHolder;
    private final OptionValues options;
    private long numPaths;

    public b(StructuredGraph graph, OptionValues options) {
        this.graphHolder = new GraphHolder(graph);
        this.options = options;
    }

    public GraphHolder ed() {
        return graphHolder;
    }

    public PathCount eb() {
        return () -> numPaths;
    }

    public OptionValues getOptions() {
        return options;
    }

    public static final class GraphHolder {
        public final StructuredGraph graph;

        GraphHolder(StructuredGraph graph) {
            this.graph = graph;
        }
    }

    /** The number of paths of the graph. */
    public interface PathCount {
        long eg();
    }
}
