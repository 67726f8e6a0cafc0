// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.calc.FloatingNode;

/** A value as it leaves a loop, at the loop's exit. */
public abstract class ProxyNode extends FloatingNode {
    protected final LoopExitNode loopExit;

    protected ProxyNode(NodeClass<? extends ProxyNode> c, Stamp stamp, LoopExitNode proxyPoint) {
        super(c, stamp);
        this.loopExit = proxyPoint;
    }

    public LoopExitNode proxyPoint() {
        return loopExit;
    }
}
