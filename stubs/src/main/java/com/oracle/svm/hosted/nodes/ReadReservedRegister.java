// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.nodes;

import jdk.graal.compiler.nodes.StructuredGraph;

public class ReadReservedRegister {

    public static Object createReadHeapBaseNode(StructuredGraph arg0) {
        return null;
    }
}
