// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.snippets;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.spi.LoweringTool;

/** Lowers the nodes of one class. */
public interface NodeLoweringProvider<T extends Node> {
    void lower(T node, LoweringTool tool);
}
