// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.virtual;

import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.VirtualState;

/** The state of a virtual object at a frame state: still virtual, or materialized into a value. */
public abstract class EscapeObjectState extends VirtualState {
    private final VirtualObjectNode object;

    protected EscapeObjectState(NodeClass<? extends EscapeObjectState> c, VirtualObjectNode object) {
        super(c);
        this.object = object;
    }

    public VirtualObjectNode object() {
        return object;
    }
}
