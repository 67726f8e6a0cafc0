// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.phases.pathspec.collection;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.options.OptionValues;

/** A region of a graph whose paths are profiled; the obfuscated name is the compiler's. */
public class b {
    /** The graph of the region. */
    public static final class Graph {
        public final StructuredGraph graph;

        public Graph(StructuredGraph graph) {
            this.graph = graph;
        }
    }

    /** The paths of the region. */
    public static final class Paths {
        private final long count;

        public Paths(long count) {
            this.count = count;
        }

        public long eE() {
            return count;
        }
    }

    private final Graph graph;
    private final Paths paths;
    private final OptionValues options;

    public b(Graph graph, Paths paths, OptionValues options) {
        this.graph = graph;
        this.paths = paths;
        this.options = options;
    }

    public Graph eB() {
        return graph;
    }

    public Paths ez() {
        return paths;
    }

    public OptionValues getOptions() {
        return options;
    }
}
