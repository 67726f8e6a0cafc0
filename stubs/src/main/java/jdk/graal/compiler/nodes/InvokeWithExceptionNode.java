// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;

public class InvokeWithExceptionNode extends ControlSplitNode {
    protected InvokeWithExceptionNode(NodeClass<? extends InvokeWithExceptionNode> c, Stamp stamp) {
        super(c, stamp);
    }


    public Object stateAfter() {
        return null;
    }


    public Object next() {
        return null;
    }

    public Object exceptionEdge() {
        return null;
    }
}
