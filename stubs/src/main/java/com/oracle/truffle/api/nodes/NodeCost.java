// Stand-in for the language framework's API: only the members this project calls.
package com.oracle.truffle.api.nodes;

/** How specialized a node is. */
public enum NodeCost {
    NONE,
    UNINITIALIZED,
    MONOMORPHIC,
    POLYMORPHIC,
    MEGAMORPHIC
}
