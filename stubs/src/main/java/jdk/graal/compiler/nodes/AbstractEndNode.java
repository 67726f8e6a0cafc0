// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;

public abstract class AbstractEndNode extends FixedNode {
    protected AbstractEndNode(NodeClass<? extends AbstractEndNode> c, Stamp stamp) {
        super(c, stamp);
    }


    /**
     * Null here; the compiler's gives the merge this end enters.
     */
    public AbstractMergeNode merge() {
        return null;
    }
}
