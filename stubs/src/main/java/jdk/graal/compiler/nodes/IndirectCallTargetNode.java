// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

/** The target of a call through a computed address. */
public class IndirectCallTargetNode extends CallTargetNode {

    protected IndirectCallTargetNode(jdk.graal.compiler.graph.NodeClass<? extends IndirectCallTargetNode> c, jdk.graal.compiler.core.common.type.Stamp stamp) {
        super(c, stamp);
    }
}
