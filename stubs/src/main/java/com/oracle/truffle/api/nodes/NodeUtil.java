// Stand-in for the language framework's API: only the members this project calls.
package com.oracle.truffle.api.nodes;

/** Helpers for node trees. */
public final class NodeUtil {

    private NodeUtil() {
    }

    /** Checks that an inlined node does not hold itself deeper than the given depth. */
    public static boolean assertRecursion(Object node, int maxDepth) {
        return maxDepth >= 0 && node != null;
    }
}
