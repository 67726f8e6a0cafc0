// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.code;

import jdk.graal.compiler.nodes.EncodedGraph;

/** The graph the compile queue keeps for a method. */
public class CompilationGraph {
    private final EncodedGraph encodedGraph;

    public CompilationGraph(EncodedGraph encodedGraph) {
        this.encodedGraph = encodedGraph;
    }

    public EncodedGraph getEncodedGraph() {
        return encodedGraph;
    }
}
