// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.nodes.enterprise;

/** Reads the id of the processor the thread runs on; the obfuscated name is the compiler's. */
public final class i {
    private i() {
    }

    public static int getProcID() {
        return ProcIdNode.getProcID();
    }
}
