// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.extended;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.calc.FloatingNode;

import jdk.vm.ci.meta.MetaAccessProvider;

public class LoadHubNode extends FloatingNode {
    protected LoadHubNode(NodeClass<? extends LoadHubNode> c, Stamp stamp) {
        super(c, stamp);
    }


    /**
     * Gives null here; the compiler's version gives a node.
     */
    public static jdk.graal.compiler.nodes.ValueNode create(Object arg0, Object arg1, MetaAccessProvider arg2, Object arg3) {
        return null;
    }
}
