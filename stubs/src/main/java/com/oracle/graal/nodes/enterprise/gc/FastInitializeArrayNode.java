// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.nodes.enterprise.gc;

public class FastInitializeArrayNode {

    public Object getType() {
        return null;
    }

    public Object graph() {
        return null;
    }

    public Object getMemory() {
        return null;
    }

    public Object getLength() {
        return null;
    }
}
