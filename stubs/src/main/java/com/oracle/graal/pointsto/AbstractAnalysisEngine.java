// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto;

import jdk.vm.ci.code.BytecodePosition;

public class AbstractAnalysisEngine {
    /** The bytecode position the node stands for, from its source position. */
    public static BytecodePosition sourcePosition(jdk.graal.compiler.graph.Node node) {
        // Gives null when the node has no source position in this stub, unlike the real engine,
        // which makes a synthetic one.
        return node.getNodeSourcePosition();
    }
}
