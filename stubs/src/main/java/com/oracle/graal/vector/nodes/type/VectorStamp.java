// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.vector.nodes.type;

import jdk.graal.compiler.core.common.type.Stamp;

public class VectorStamp {
    public VectorStamp(Stamp arg0) {
    }


    public Object getElementStamp() {
        return null;
    }
}
