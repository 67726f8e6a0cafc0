// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.nodes;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;

public class SubstrateCompressionNode {

    /**
     * Gives null here, not an uncompressed value.
     */
    public static ValueNode uncompress(StructuredGraph arg0, ValueNode arg1, Object arg2) {
        return null;
    }
}
