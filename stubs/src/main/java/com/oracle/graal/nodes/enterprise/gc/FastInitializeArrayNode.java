// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.nodes.enterprise.gc;

import jdk.graal.compiler.nodes.StructuredGraph;

public class FastInitializeArrayNode {

    public Object getType() {
        return null;
    }

    public StructuredGraph graph() {
        return null;
    }

    public Object getMemory() {
        return null;
    }

    public int getLength() {
        return 0;
    }
}
