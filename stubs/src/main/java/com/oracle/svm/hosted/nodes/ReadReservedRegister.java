// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.nodes;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;

public class ReadReservedRegister {

    /** The node that reads the heap base register; only compiled code has it. */
    public static ValueNode createReadHeapBaseNode(StructuredGraph arg0) {
        // Throws for any graph, where the builder's method returns a node.
        throw new UnsupportedOperationException("the heap base register exists only in compiled code");
    }

    /** The node that reads the current isolate thread's register; only compiled code has it. */
    public static ValueNode createReadIsolateThreadNode(StructuredGraph graph) {
        throw new UnsupportedOperationException("the isolate thread register exists only in compiled code");
    }
}
