// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

/** Compresses or uncompresses a reference. */
public abstract class CompressionNode extends jdk.graal.compiler.nodes.calc.UnaryNode {
    protected CompressionNode(jdk.graal.compiler.graph.NodeClass<? extends CompressionNode> c, jdk.graal.compiler.core.common.type.Stamp stamp, ValueNode value) {
        super(c, stamp, value);
    }
}
