// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.vector.nodes.type;

import jdk.graal.compiler.core.common.type.Stamp;

public class VectorStamp {
    private final Stamp elementStamp;

    public VectorStamp(Stamp arg0) {
        this.elementStamp = arg0;
    }


    public Stamp getElementStamp() {
        return elementStamp;
    }
}
