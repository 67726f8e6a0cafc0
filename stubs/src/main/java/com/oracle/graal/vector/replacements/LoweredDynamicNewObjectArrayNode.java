// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.vector.replacements;

/** A dynamic new array that the vector lowering made; it is lowered as a plain one. */
public class LoweredDynamicNewObjectArrayNode extends jdk.graal.compiler.nodes.java.DynamicNewArrayNode {
    protected LoweredDynamicNewObjectArrayNode(jdk.graal.compiler.graph.NodeClass<? extends LoweredDynamicNewObjectArrayNode> c, jdk.graal.compiler.core.common.type.Stamp stamp) {
        super(c, stamp);
    }
}
