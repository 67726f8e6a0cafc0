// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.nodes.enterprise;

/** Reads the id of the processor the thread runs on; only a built image can. */
public final class ProcIdNode {
    private ProcIdNode() {
    }

    public static int getProcID() {
        throw new UnsupportedOperationException("the processor id is read only in a built image");
    }
}
