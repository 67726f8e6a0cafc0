// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.memory;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.AbstractStateSplit;

/** A write of memory. */
public class WriteNode extends AbstractStateSplit {
    protected WriteNode(NodeClass<? extends WriteNode> c, Stamp stamp) {
        super(c, stamp);
    }
}
