// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.nodes;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;

public class ReadReservedRegister {

    public static Object createReadHeapBaseNode(StructuredGraph arg0) {
        return null;
    }

    /** The node that reads the current isolate thread's register; only compiled code has it. */
    public static ValueNode createReadIsolateThreadNode(StructuredGraph graph) {
        throw new UnsupportedOperationException("the isolate thread register exists only in compiled code");
    }
}
