// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.replacements.nodes;

import jdk.graal.compiler.nodes.FixedNode;

public class BasicArrayCopyNode {

    public Object getSource() {
        return null;
    }

    public Object getSourcePosition() {
        return null;
    }

    public Object getDestination() {
        return null;
    }

    public Object getDestinationPosition() {
        return null;
    }

    public Object getLength() {
        return null;
    }

    public Object getElementKind() {
        return null;
    }

    public Object stateDuring() {
        return null;
    }

    public Object stateAfter() {
        return null;
    }

    public boolean hasSideEffect() {
        return false;
    }

    public FixedNode replaceWithNonThrowing() {
        return null;
    }
}
