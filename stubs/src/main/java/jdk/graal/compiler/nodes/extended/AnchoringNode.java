// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.extended;

import jdk.graal.compiler.nodes.ValueNode;

/** A node that floating nodes can be anchored to. */
public interface AnchoringNode {
    ValueNode asNode();
}
