// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.java;

/** A new array whose element type is known only when the code runs. */
public class DynamicNewArrayNode extends AbstractNewArrayNode {
    protected DynamicNewArrayNode(jdk.graal.compiler.graph.NodeClass<? extends DynamicNewArrayNode> c, jdk.graal.compiler.core.common.type.Stamp stamp) {
        super(c, stamp);
    }
}
