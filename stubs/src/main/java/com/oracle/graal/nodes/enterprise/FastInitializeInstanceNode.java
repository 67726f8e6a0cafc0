// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.nodes.enterprise;

import jdk.graal.compiler.nodes.StructuredGraph;

public class FastInitializeInstanceNode {

    public Object getType() {
        return null;
    }

    public StructuredGraph graph() {
        return null;
    }

    public Object getMemory() {
        return null;
    }
}
