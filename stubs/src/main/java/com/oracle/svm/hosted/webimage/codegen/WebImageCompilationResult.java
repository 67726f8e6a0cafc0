// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.webimage.codegen;

import jdk.graal.compiler.nodes.StructuredGraph;

/** The result of compiling one method, with the graph it was made from. */
public class WebImageCompilationResult {
    private final StructuredGraph graph;

    public WebImageCompilationResult(StructuredGraph graph) {
        this.graph = graph;
    }

    public StructuredGraph getGraph() {
        return graph;
    }
}
