// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.virtual;

import jdk.graal.compiler.graph.NodeClass;

/** A virtual object that is still virtual at the frame state, with the values of its entries. */
public class VirtualObjectState extends EscapeObjectState {
    public static final NodeClass<VirtualObjectState> TYPE = NodeClass.create(VirtualObjectState.class);

    public VirtualObjectState(VirtualObjectNode object) {
        super(TYPE, object);
    }
}
