// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.vector.replacements;

import jdk.graal.compiler.nodes.Invoke;
import jdk.graal.compiler.nodes.ValueNode;

public class CopyOfNode {

    public Object getElementKind() {
        return null;
    }

    public Object getFrom() {
        return null;
    }

    public Object getSourceLength() {
        return null;
    }

    public Object getNewLength() {
        return null;
    }

    public Object getSource() {
        return null;
    }

    public ValueNode getNewObjectArrayType() {
        return null;
    }

    public Invoke replaceWithInvoke() {
        return null;
    }
}
