// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.amd64;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.memory.MemoryAccess;

/** Tells which uses of an address the memory masking has to confine to the heap. */
public interface AMD64MemoryMaskingAddressUsagePolicy {
    /** Whether the use may take the address as it is; none may by default. */
    default boolean canUseUnmaskedAddress(Node address, Node usage) {
        return false;
    }

    /** Whether the use might reach outside the heap through the address: every memory access. */
    default boolean mightNeedMaskedAddress(Node address, Node usage) {
        return usage instanceof MemoryAccess;
    }
}
