// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.nodes.enterprise;

import java.util.EnumSet;

import jdk.vm.ci.amd64.AMD64;

/** Turns a codepoint index of a String into the index of its first byte. */
public final class StringCodepointIndexToByteIndexNode {
    private StringCodepointIndexToByteIndexNode() {
    }

    /** The CPU features the node's code needs at least: the x86-64 baseline. */
    public static EnumSet<AMD64.CPUFeature> getMinimumFeatures() {
        return EnumSet.of(AMD64.CPUFeature.SSE, AMD64.CPUFeature.SSE2);
    }
}
