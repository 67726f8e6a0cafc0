// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.vector.replacements;

/** A dynamic new array that the vector lowering made; it is lowered as a plain one. */
public class LoweredDynamicNewUnknownArrayNode extends jdk.graal.compiler.nodes.java.DynamicNewArrayNode {
    protected LoweredDynamicNewUnknownArrayNode(jdk.graal.compiler.graph.NodeClass<? extends LoweredDynamicNewUnknownArrayNode> c, jdk.graal.compiler.core.common.type.Stamp stamp) {
        super(c, stamp);
    }
}
