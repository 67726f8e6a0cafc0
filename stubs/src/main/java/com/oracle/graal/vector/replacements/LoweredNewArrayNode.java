// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.vector.replacements;

/** A new array that the vector lowering made; it is lowered as a plain new array. */
public class LoweredNewArrayNode extends jdk.graal.compiler.nodes.java.NewArrayNode {
    protected LoweredNewArrayNode(jdk.graal.compiler.graph.NodeClass<? extends LoweredNewArrayNode> c, jdk.graal.compiler.core.common.type.Stamp stamp) {
        super(c, stamp);
    }
}
