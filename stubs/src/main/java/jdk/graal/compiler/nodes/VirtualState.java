// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.graph.Node;
/** State that describes values for deoptimization. */
public abstract class VirtualState extends Node {
    protected VirtualState(NodeClass<? extends VirtualState> c) {
        super(c);
    }
}
